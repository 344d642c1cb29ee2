/*
 * Checks the splash screen: that it copies four assets into the app's folder and then opens the
 * main page, that it leaves a folder alone once it holds any file, and that it swallows back. Each
 * test calls App.boot() before the activity is built.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void copiesTheSoundsThenOpensTheMainPage() throws Exception {
        App.boot();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The copy runs on its own thread: while it waits for the assets, the splash stays.
        synchronized (splash.getAssets()) {
            // Moves the main looper on by one second while the assets' lock is held, so the splash
            // must not finish during that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(splash.isFinishing());
        }
        // Runs only once the lock is released, so the copy can go on.
        Intent next = App.opened(splash);

        for (String name : new String[] { "tone_high.mp3", "tone_low.mp3", "list_icon_mp3.png",
                "list_icon_amr.png" }) {
            File copy = new File(App.folder(), name);
            try (java.io.InputStream asset = splash.getAssets().open(name)) {
                // Each of the sounds and both icons must equal its asset byte for byte.
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
        assertEquals(MyMainActPage.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void keepsAFolderThatHasFiles() throws Exception {
        App.boot();
        App.folder().mkdirs();
        File mine = new File(App.folder(), "tone_high.mp3");
        // Three bytes that match no asset, so an overwrite would show.
        Files.write(mine.toPath(), new byte[] { 1, 2, 3 });
        App.splash();
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(mine.toPath()));
        // tone_low.mp3 is missing, so the copy is skipped as a whole once one file exists, not
        // checked file by file.
        assertFalse(new File(App.folder(), "tone_low.mp3").exists());
    }

    @Test
    public void backDoesNothing() {
        App.boot();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // true means the key was handled, and no finish and no new activity follow.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }
}
