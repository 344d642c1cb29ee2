/*
 * Wraps an Android PopupWindow bound to an anchor view, shown either as a dropdown under the
 * anchor or centred across the screen above or below it. The constructor builds the window,
 * installs an outside-touch interceptor and then calls the onCreate hook. Content must be given
 * through setContentView before any show call. Each show path runs preShow, which calls the onShow
 * hook and applies background, size and touch settings before the window is displayed.
 */
package dalroren.funring.BirdSounds;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CustomePopupWindow {
    protected final View mAnchor;
    private Drawable mBackground;
    private View mRootView;
    protected final WindowManager mWindowManager;
    protected final PopupWindow mWindow;

    public CustomePopupWindow(View anchor) {
        // Null means preShow installs an empty BitmapDrawable instead, so the window is never
        // shown without a background.
        this.mBackground = null;
        this.mAnchor = anchor;
        this.mWindow = new PopupWindow(anchor.getContext());
        this.mWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // a touch outside the popup closes it
                if (event.getAction() != MotionEvent.ACTION_OUTSIDE) {
                    // Returning false leaves every other touch to the popup's normal handling.
                    return false;
                }
                CustomePopupWindow.this.mWindow.dismiss();
                // Returning true consumes the outside touch once the window is dismissed.
                return true;
            }
        });
        this.mWindowManager = (WindowManager) anchor.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        // The hook runs inside this constructor, so in a subclass it runs before that subclass's
        // own field initialisers and constructor body.
        onCreate();
    }

    public void dismiss() {
        this.mWindow.dismiss();
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    /**
     * The hook onShow runs before the background is read, so a subclass can call
     * setBackgroundDrawable there and still have it applied to this show.
     */
    protected void preShow() {
        if (this.mRootView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        onShow();
        if (this.mBackground == null) {
            this.mWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            this.mWindow.setBackgroundDrawable(this.mBackground);
        }
        // Full width and a height fitted to the content.
        this.mWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.mWindow.setTouchable(true);
        this.mWindow.setFocusable(true);
        this.mWindow.setOutsideTouchable(true);
        this.mWindow.setContentView(this.mRootView);
    }

    public void setBackgroundDrawable(Drawable background) {
        this.mBackground = background;
    }

    /**
     * Inflates with a null parent, so the root view gets no layout params from a parent, then
     * stores it through the View overload.
     */
    public void setContentView(int layoutResID) {
        setContentView(((LayoutInflater) this.mAnchor.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResID, null));
    }

    public void setContentView(View root) {
        this.mRootView = root;
        this.mWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.mWindow.setOnDismissListener(listener);
    }

    public void showDropDown() {
        showDropDown(0, 0);
    }

    /**
     * Offsets x and y are in pixels from the anchor's bottom-left corner; the animation style is
     * set after preShow and before the window is shown.
     */
    public void showDropDown(int x, int y) {
        preShow();
        this.mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
        this.mWindow.showAsDropDown(this.mAnchor, x, y);
    }

    public void showLikeQuickAction() {
        showLikeQuickAction(0, 0);
    }

    public void showLikeQuickAction(int dx, int dy) {
        preShow();
        this.mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
        int[] location = new int[2];
        this.mAnchor.getLocationOnScreen(location);
        // Anchor bounds in screen coordinates; only its top and bottom are used to place the
        // popup.
        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + this.mAnchor.getWidth(), location[1] + this.mAnchor.getHeight());
        this.mRootView.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
        this.mRootView.measure(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        int rootWidth = this.mRootView.getMeasuredWidth();
        int rootHeight = this.mRootView.getMeasuredHeight();
        int screenWidth = this.mWindowManager.getDefaultDisplay().getWidth();
        // Centres horizontally, e.g. screen width 1080 and root width 800 with dx 0 give xPos 140.
        int xPos = dx + ((screenWidth - rootWidth) / 2);
        // Places the popup's bottom at the anchor's top, e.g. anchor top 500 and root height 300
        // with dy 0 give yPos 200; with root height 600 the check below moves it to the anchor's
        // bottom.
        int yPos = (anchorRect.top - rootHeight) + dy;
        // Not enough room above the anchor on the screen: show the popup below it instead
        if (rootHeight > anchorRect.top) {
            this.mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Center);
            yPos = anchorRect.bottom + dy;
        }
        Log.e("zxl", "x=" + xPos + ", y=" + yPos);
        // With no gravity, xPos and yPos count from the screen's top-left corner.
        this.mWindow.showAtLocation(this.mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
