/*
 * Quick-action popup. The constructor inflates the popup layout once, keeps its track container
 * and sets the result as content view. Each addActionItem call inflates an action_item row into
 * that track, filled with the item's icon, title and click listener. show hands placement to the
 * parent's showLikeQuickAction.
 */
package dalroren.funring.BirdSounds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The quick-action popup: a row of ActionItems shown centred above the anchor, or below it when
 * there is no room above.
 */
public class QuickActionActivity extends CustomePopupWindow {
    private final LayoutInflater mInflater;
    private final ViewGroup mTrack;

    // The views are built here rather than in onCreate, which runs before these fields are set.
    public QuickActionActivity(View anchor) {
        super(anchor);
        this.mInflater = LayoutInflater.from(anchor.getContext());
        View root = this.mInflater.inflate(R.layout.popup, null);
        this.mTrack = (ViewGroup) root.findViewById(R.id.tracks);
        // A content view must be set before showing. The parent's showDropDown throws
        // IllegalStateException without one, as its test checks.
        setContentView(root);
    }

    public void addActionItem(ActionItem action) {
        // Passing the track as parent, with attach false, gives the row the track's layout params;
        // the row is attached by addView below.
        View item = this.mInflater.inflate(R.layout.action_item, this.mTrack, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageDrawable(action.getIcon());
        ((TextView) item.findViewById(R.id.title)).setText(action.getTitle());
        // The click runs the ActionItem's own listener. Nothing here dismisses the popup.
        item.setOnClickListener(action.getListener());
        this.mTrack.addView(item);
    }

    public void show() {
        showLikeQuickAction();
    }
}
