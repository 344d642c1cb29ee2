/*
 * Gets the main page through App.start(), prints the two texts of each row the list has laid out,
 * then draws the window's decor view into an ARGB bitmap of the same size and writes it as PNG.
 */
package dalroren.funring.BirdSounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the app from its splash, prints each row of the main page
 * and saves a picture of it to target/main-page.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MyMainActPage page = App.start();
        ListView list = App.list(page);
        // getChildCount counts only the row views the list has created, not every item of its
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row: " + ((TextView) row.findViewById(R.id.tv_ring_title)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_ring_info)).getText());
        }
        View screen = page.getWindow().getDecorView();
        // If the decor view has not been laid out, its size is 0 and createBitmap throws.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in native graphics mode.
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and a missing target folder makes the
        // stream throw.
        try (FileOutputStream out = new FileOutputStream("target/main-page.png")) {
            // The quality value has no effect for PNG, which is lossless.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
