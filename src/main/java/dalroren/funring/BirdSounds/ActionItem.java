/*
 * Holds one menu action's icon, title and click listener. All three start null, only the icon can
 * be given to a constructor, and each setter replaces the stored value, which its getter returns
 * unchanged.
 */
package dalroren.funring.BirdSounds;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
    private Drawable mIcon;
    private View.OnClickListener mListener;
    private String mTitle;

    public ActionItem() {

    }

    public ActionItem(Drawable icon) {
        this.mIcon = icon;
    }

    public Drawable getIcon() {
        return this.mIcon;
    }

    public View.OnClickListener getListener() {
        return this.mListener;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setIcon(Drawable icon) {
        this.mIcon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
