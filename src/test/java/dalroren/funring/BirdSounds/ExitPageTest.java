/*
 * Each test follows the real path: App.start, a back key on the main page, then an ExitPage built
 * from the intent that page started. It checks the dialog's rate text before pressing a button.
 * Positive quits and starts nothing. Negative starts a view of the store page and closes either
 * way, even when no activity can take that intent.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Back on the main page opens the exit page; no ad loads, so it asks to rate or quit. */
@RunWith(RobolectricTestRunner.class)
public class ExitPageTest {
    private ExitPage open() {
        MyMainActPage page = App.start();
        // onKeyDown is called directly, so only the page's own back handling is exercised.
        page.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back finishes the main page as it starts the exit page.
        assertTrue(page.isFinishing());
        ExitPage exit = Robolectric.buildActivity(ExitPage.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // The dialog is already up after setup, before any button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(exit.getString(R.string.txt_rate), shadowOf(dialog).getMessage().toString());
        return exit;
    }

    @Test
    public void quitCloses() {
        ExitPage exit = open();
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(exit.isFinishing());
        // Quit must start no other activity.
        assertNull(shadowOf(exit).getNextStartedActivity());
    }

    @Test
    public void rateOpensTheStorePageAndCloses() {
        ExitPage exit = open();
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // The store link carries the app's own package name.
        assertEquals("market://details?id=dalroren.funring.BirdSounds",
                shadowOf(exit).getNextStartedActivity().getData().toString());
        assertTrue(exit.isFinishing());
    }

    @Test
    public void rateWithNoStoreAppStillCloses() {
        ExitPage exit = open();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a phone without a store app. The page must still close.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(exit.isFinishing());
    }
}
