/*
 * End-to-end tests of the main page under Robolectric. Each test starts the app through App.start,
 * so the sounds folder is copied and each sound's length is known to the player. They cover row
 * order and text, which files count as sounds and what icon each row gets, the storage-state
 * alerts, play and pause with the media player shadow, the more and share actions and both quit
 * dialogs. Changes made on disk reach the page through App.comeBack.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyMainActPageTest {
    /**
     * The folder the app falls back to without a card. It is removed after each test unless it was
     * already there.
     */
    private static final File NO_CARD_ROOT = new File("/data");
    /**
     * Set when JUnit builds the instance for each test, before the test runs, so it records the
     * state before the page could create /data.
     */
    private boolean noCardRootExisted = NO_CARD_ROOT.exists();

    // Without a card the page still loads from /data, as a phone does; a phone keeps apps out of
    // it, this machine does not.
    @After
    public void removeNoCardFolder() {
        if (!this.noCardRootExisted) {
            delete(NO_CARD_ROOT);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder. listFiles is
     * null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    @Test
    public void listsTheSoundsNewestFirst() {
        MyMainActPage page = App.start();
        // tone_low gets the later time, so newest-first puts it in row 0 even though it sorts
        // after tone_high by name.
        new File(App.folder(), "tone_high.mp3").setLastModified(1000000000000L);
        new File(App.folder(), "tone_low.mp3").setLastModified(1100000000000L);
        App.comeBack();

        assertEquals(2, App.list(page).getChildCount());
        assertEquals("tone_low.mp3", App.text(App.row(page, 0), R.id.tv_ring_title));
        // Row info is length then size: 12KB at four bytes a millisecond is 3072 ms, shown as 3s.
        assertEquals("( 3s, 12KB )", App.text(App.row(page, 0), R.id.tv_ring_info));
        assertEquals("tone_high.mp3", App.text(App.row(page, 1), R.id.tv_ring_title));
        // 8KB works out to 2048 ms, shown as 2s.
        assertEquals("( 2s, 8KB )", App.text(App.row(page, 1), R.id.tv_ring_info));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsOnlySoundsEachWithItsIcon() throws Exception {
        MyMainActPage page = App.start();
        // A .txt file must not be listed, while an upper-case .AMR file must count as a sound.
        new File(App.folder(), "notes.txt").createNewFile();
        new File(App.folder(), "call.AMR").createNewFile();
        Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.BLUE);
        // A png sharing a sound's base name must become that row's icon and must not be listed
        // itself.
        try (FileOutputStream out = new FileOutputStream(new File(App.folder(), "tone_high.png"))) {
            own.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        App.comeBack();

        // Three rows: the two mp3 sounds plus call.AMR.
        assertEquals(3, App.list(page).getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = App.row(page, i);
            String title = App.text(row, R.id.tv_ring_title);
            // The top-left pixel must be blue for tone_high, from its own png, and a fixed colour
            // for the .AMR row and for the other mp3.
            int expected = title.equals("call.AMR") ? Color.rgb(0xf9, 0xa8, 0x25)
                    : title.equals("tone_high.mp3") ? Color.BLUE : Color.rgb(0x5d, 0x40, 0x37);
            Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_ico))
                    .getDrawable()).getBitmap();
            assertEquals(title, expected, icon.getPixel(0, 0));
        }
    }

    @Test
    public void storageAlertsCloseThePage() {
        // Each non-writable storage state has its own message. Its alert must leave the page open
        // until OK is pressed, then close it.
        String[] states = { Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED,
                Environment.MEDIA_REMOVED };
        int[] messages = { R.string.sdcard_readonly, R.string.sdcard_shared, R.string.no_sdcard };
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            MyMainActPage page = Robolectric.buildActivity(MyMainActPage.class).setup().get();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(states[i], page.getString(messages[i]),
                    shadowOf(alert).getMessage().toString());
            assertFalse(page.isFinishing());
            App.click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(states[i], page.isFinishing());
        }
    }

    @Test
    public void playShowsPauseUntilTheSoundEnds() {
        // AsyncTask background work runs at once on the calling thread, so together with
        // App.click's idle the whole play path finishes inside the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every MediaPlayer shadow as it is created; the last one is the player just
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MyMainActPage page = App.start();
        // Row 0's file path, to compare with the data source the player was given.
        String path = new File(App.folder(), App.text(App.row(page, 0), R.id.tv_ring_title))
                .getAbsolutePath();

        App.click(App.row(page, 0).findViewById(R.id.btn_play));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // While a sound plays, its row swaps the play button for pause.
        assertEquals(View.VISIBLE, App.row(page, 0).findViewById(R.id.btn_pause).getVisibility());
        assertEquals(View.GONE, App.row(page, 0).findViewById(R.id.btn_play).getVisibility());

        App.click(App.row(page, 0).findViewById(R.id.btn_pause));
        // Pause stops the sound and releases each player that the preview made.
        for (ShadowMediaPlayer made : players.subList(1, players.size())) {
            assertEquals(ShadowMediaPlayer.State.END, made.getState());
        }
        assertEquals(View.VISIBLE, App.row(page, 0).findViewById(R.id.btn_play).getVisibility());

        // Playing another row switches that row to its pause button.
        App.click(App.row(page, 1).findViewById(R.id.btn_play));
        assertEquals(View.VISIBLE, App.row(page, 1).findViewById(R.id.btn_pause).getVisibility());
        // Four seconds passes the end of either sound (the longer is about 3 s), so completion
        // must reset every row to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, App.row(page, i).findViewById(R.id.btn_play).getVisibility());
            assertEquals(View.GONE, App.row(page, i).findViewById(R.id.btn_pause).getVisibility());
        }
    }

    @Test
    public void moreOpensThePublishersApps() {
        MyMainActPage page = App.start();
        // The more button must start a view intent on the store search for the publisher.
        App.click(page.findViewById(R.id.btn_more));
        Intent more = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://market.android.com/search?q=pub:Example Studio",
                more.getData().toString());
    }

    @Test
    public void shareOpensAChooser() {
        MyMainActPage page = App.start();
        // clickMenuItem must report the item as handled.
        assertTrue(shadowOf(page).clickMenuItem(5001));
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT; the subject and text come from string
        // resources.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(page.getString(R.string.txt_mailsubject),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(page.getString(R.string.txt_mailcontent),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void quitDialogYesClosesCancelStays() {
        MyMainActPage page = App.start();
        // The no-argument quitSystem asks to quit. Negative keeps the page and positive finishes
        // it.
        page.quitSystem();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.txt_quit_body), shadowOf(dialog).getMessage().toString());
        App.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(page.isFinishing());
        page.quitSystem();
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(page.isFinishing());
    }

    @Test
    public void rateOrQuitDialog() {
        MyMainActPage page = App.start();
        // The one-argument quitSystem shows the rate dialog instead. Its negative button opens the
        // store page and then finishes.
        page.quitSystem(page);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.txt_rate), shadowOf(dialog).getMessage().toString());
        App.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("market://details?id=dalroren.funring.BirdSounds",
                shadowOf(page).getNextStartedActivity().getData().toString());
        assertTrue(page.isFinishing());

        // A phone with no store app: rate still closes, and nothing crashes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.quitSystem(page);
        App.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(page.isFinishing());
    }
}
