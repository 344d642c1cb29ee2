/*
 * Checks where CustomePopupWindow and its quick-action subclass place a popup, judged by the
 * animation style of the latest shown PopupWindow. anchorAt builds a fresh activity whose only row
 * sits a chosen distance from the top, with the anchor at the row's top. showQuickAction shows a
 * one-item quick action on that anchor. The drop-down test also requires a content view before
 * showing.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomePopupWindowTest {
    private View anchorAt(int top) {
        // Each call makes a new activity, so each placement is measured on its own screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        // The anchor sits at the top of its row, as a row's set button does; the row is placed.
        FrameLayout row = new FrameLayout(activity);
        View anchor = new View(activity);
        row.addView(anchor, new FrameLayout.LayoutParams(100, 40));
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(100, 40);
        // The top margin sets the room above the anchor: 300 is expected to leave room for the
        // popup, and 0 leaves none.
        place.topMargin = top;
        screen.addView(row, place);
        activity.setContentView(screen);
        // Idling lays the screen out, so the anchor has a position before a popup reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return anchor;
    }

    private static PopupWindow shown() {
        // Takes the popup the application recorded last, and it must still be showing.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window;
    }

    private static void showQuickAction(View anchor) {
        QuickActionActivity popup = new QuickActionActivity(anchor);
        popup.addActionItem(new ActionItem(anchor.getResources().getDrawable(R.drawable.ringtone)));
        popup.show();
    }

    @Test
    public void quickActionGoesAboveTheAnchorOrBelowWithoutRoom() {
        showQuickAction(anchorAt(300));
        // With room above, the centred pop-up animation is used.
        assertEquals(R.style.Animations_PopUpMenu_Center, shown().getAnimationStyle());
        showQuickAction(anchorAt(0));
        // At the top edge, the centred pop-down animation is used instead.
        assertEquals(R.style.Animations_PopDownMenu_Center, shown().getAnimationStyle());
    }

    @Test
    public void dropDownNeedsAContentView() {
        CustomePopupWindow popup = new CustomePopupWindow(anchorAt(0));
        try {
            // Showing with no content view must throw IllegalStateException; reaching the next
            // line means it did not.
            popup.showDropDown();
            throw new AssertionError("shown without a content view");
        } catch (IllegalStateException expected) {
        }
        popup.setContentView(R.layout.popup);
        popup.showDropDown();
        // A drop-down opens below the anchor with the left-aligned pop-down style.
        assertEquals(R.style.Animations_PopDownMenu_Left, shown().getAnimationStyle());
    }
}
