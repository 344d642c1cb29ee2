/*
 * Inserts three audio rows into the media provider that App.boot registered, then opens the search
 * screen from the main page's search button. It checks that typing narrows the list by title
 * substring, that a tap makes the matching sound the default ringtone, and that clearing the box
 * lists every row again.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewRingdroidSelectActivityTest {
    @Test
    public void searchNarrowsThePhonesSoundsAndPicksTheRingtone() {
        MyMainActPage page = App.start();
        Uri[] sounds = new Uri[3];
        String[] titles = { "Blackbird", "Robin", "Song thrush" };
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, titles[i]);
            // Each insert returns the new row's uri, which is exactly what the pick below must
            // set.
            sounds[i] = page.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values);
        }
        App.click(page.findViewById(R.id.btn_search));
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(NewRingdroidSelectActivity.class.getName(),
                search.getComponent().getClassName());

        NewRingdroidSelectActivity select = Robolectric
                .buildActivity(NewRingdroidSelectActivity.class, search).setup().get();
        ListView list = select.getListView();
        EditText filter = (EditText) select.findViewById(R.id.search_filter);
        // With the box empty, all three inserted sounds are listed.
        assertEquals(3, list.getCount());
        filter.setText("bi");
        // "bi" occurs in Blackbird and Robin but not in Song thrush.
        assertEquals(2, list.getCount());
        filter.setText("thr");
        // "thr" leaves only Song thrush, at position 0.
        assertEquals(1, list.getCount());
        // The click passes that row's _ID, so the default ringtone must become the third inserted
        // uri.
        shadowOf(list).performItemClick(0);
        assertEquals(sounds[2], RingtoneManager.getActualDefaultRingtoneUri(select,
                RingtoneManager.TYPE_RINGTONE));
        filter.setText("");
        // An empty filter drops the selection altogether, so all three rows return.
        assertEquals(3, list.getCount());
    }
}
