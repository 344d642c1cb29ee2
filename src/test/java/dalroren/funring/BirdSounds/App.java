/*
 * Boots the app in Robolectric the way a phone would, and gives tests short ways to reach the main
 * page's list. start runs boot, then the splash, then decode on the sounds folder the splash
 * filled. It then builds MyMainActPage from the intent the splash started and keeps its controller
 * in main for comeBack. Most helpers idle the main looper, so posted work has run before a test
 * reads views.
 */
package dalroren.funring.BirdSounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvilin.util.RingUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

import phone.PhoneProvider;

/** Starts the app as the phone does: storage mounted, its providers in place, from the splash. */
final class App {
    private App() {
    }

    /** Mounts the card and registers the phone's media store and contacts provider. */
    static void boot() {
        // Storage is mounted first because RingUtil falls back to /data when it is not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One PhoneProvider class serves both the media and contacts authorities.
        Robolectric.setupContentProvider(PhoneProvider.class, "media");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
    }

    /** The sounds folder the app fills and lists. */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(),
                RingUtil.strRingParentFolder + "/dalroren.funring.BirdSounds");
    }

    /**
     * Tells the player each sound's length, as a phone's decoder would: the bundled tones are
     * 32 kbit/s, four bytes a millisecond.
     */
    static void decode(File dir) {
        for (File f : dir.listFiles()) {
            // At four bytes a millisecond, a 12288-byte file gives 3072 ms, which the page shows
            // as 3s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo((int) (f.length() / 4), 0));
        }
    }

    /** Runs the splash until it opens the main page, then opens that page. */
    static Intent splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moving the main looper clock on by a second runs anything the splash posted with a delay
        // up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return opened(splash);
    }

    /** Waits, up to 10 s, for the splash's copy on its own thread to open the main page. */
    static Intent opened(SplashActivity splash) {
        // 1000 polls of 10 ms cap the wait near 10 s. Each pass idles the looper so work posted
        // back from the copy thread can run.
        for (int i = 0; i < 1000 && !splash.isFinishing(); i++) {
            LockSupport.parkNanos(10000000L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null if the splash started nothing within the wait.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The main page that start() opened. */
    static ActivityController<MyMainActPage> main;

    static MyMainActPage start() {
        boot();
        Intent intent = splash();
        // decode has to follow the splash, because it lists the folder as the copy left it.
        decode(folder());
        // setup runs create, start and resume. The controller stays in main so comeBack can pause
        // and resume this same page.
        main = Robolectric.buildActivity(MyMainActPage.class, intent).setup();
        return main.get();
    }

    /** Leaves the main page and comes back to it. */
    static void comeBack() {
        // Tests call this after changing the folder and expect the resumed page to show the
        // change.
        main.pause().resume();
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(MyMainActPage page) {
        // Idling first lets pending list updates lay out before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) page.findViewById(R.id.lv_ring);
    }

    static View row(MyMainActPage page, int position) {
        // getChildAt counts only the children laid out on screen, so a position past them gives
        // null.
        return list(page).getChildAt(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
