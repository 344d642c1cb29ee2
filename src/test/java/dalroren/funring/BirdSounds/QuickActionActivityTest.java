/*
 * Drives the popup that the first row's set button opens and checks what each of its five items
 * leaves behind in files, settings and the providers. Before each test, start() gets a fresh page
 * and remembers the first row's sound file. openPopup() taps the button and returns the item
 * container, whose children the tests pick by index: 0 to 2 set ringtone, alarm and notification,
 * 3 picks a contact and 4 deletes. scan() adds a media row for the file, which the contact and
 * delete tests need before tapping an item.
 */
package dalroren.funring.BirdSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The set button's popup and each of its five items. */
@RunWith(RobolectricTestRunner.class)
public class QuickActionActivityTest {
    private MyMainActPage page;
    /**
     * The file behind the first row, made from the app's folder and the title that row shows; the
     * tests check its length, name and existence against it.
     */
    private File sound;

    /**
     * Runs before every test, so each test gets its own page and reads the first row anew.
     */
    @Before
    public void start() {
        this.page = App.start();
        this.sound = new File(App.folder(), App.text(App.row(this.page, 0), R.id.tv_ring_title));
    }

    /** Opens the popup of the first row, as a tap on its set button does. */
    private ViewGroup openPopup() {
        App.click(App.row(this.page, 0).findViewById(R.id.btn_set));
        // Robolectric's application shadow records the last popup shown, so the popup is reached
        // without the page handing it out.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The items are the children of the view with id tracks in the popup's layout.
        return (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
    }

    /** Adds the row that the phone's media scanner keeps for a file. */
    private Uri scan(Uri volume, File file) {
        ContentValues values = new ContentValues();
        // Only path and title are filled, and the file name is also used as the title; the
        // returned uri ends with the new row's id.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        return this.page.getContentResolver().insert(volume, values);
    }

    private static String column(Cursor cursor, String name) {
        // getColumnIndexOrThrow fails the test on a missing column instead of reading index -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    @Test
    public void setsTheSoundAsRingtoneAlarmAndNotification() {
        // The three arrays run in parallel: for i = 1 the copy must land in /Alarm/, TYPE_ALARM
        // must point at its row, and is_alarm must be "1" while the other two flags are "0".
        String[] folders = { "/Ringtone/", "/Alarm/", "/Notification/" };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM,
                RingtoneManager.TYPE_NOTIFICATION };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION };
        for (int i = 0; i < 3; i++) {
            // Opened again each round because a tap closes it, as checked at the end of the loop.
            ViewGroup items = openPopup();
            assertEquals(5, items.getChildCount());
            App.click(items.getChildAt(i));

            File copy = new File(App.folder() + folders[i] + this.sound.getName());
            // Equal length is the only check that the copy is complete; the bytes are not
            // compared.
            assertEquals(this.sound.length(), copy.length());
            // No media row is added here, so the row that this default uri reaches must have been
            // written by the item itself.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.page, types[i]);
            try (Cursor row = this.page.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(copy.getAbsolutePath(), column(row, MediaStore.MediaColumns.DATA));
                for (String flag : flags) {
                    // SQLite gives the integer flags back as "1" or "0"; the flag name is the
                    // failure message, so a failure names the column.
                    assertEquals(flag, flag.equals(flags[i]) ? "1" : "0", column(row, flag));
                }
            }
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .isShowing());
        }
    }

    @Test
    public void setsTheSoundAsAContactsRingtone() {
        ViewGroup items = openPopup();
        // The row must exist before the tap, because the picker's intent is expected to carry
        // exactly this uri.
        Uri media = scan(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.sound);
        String[] names = { "Ann", "Bob" };
        for (String name : names) {
            ContentValues contact = new ContentValues();
            contact.put(Contacts.DISPLAY_NAME, name);
            this.page.getContentResolver().insert(Contacts.CONTENT_URI, contact);
        }
        App.click(items.getChildAt(3));
        // Robolectric only records a started activity, so the intent is read back here and handed
        // to buildActivity.
        Intent pick = shadowOf(this.page).getNextStartedActivity();
        assertEquals(ListContactActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(media, pick.getData());

        ListContactActivity contacts = Robolectric.buildActivity(ListContactActivity.class, pick)
                .setup().get();
        assertEquals(2, contacts.getListView().getCount());
        // The sorted query below reads Ann first and Bob second, so the tap on position 1 is
        // expected to give only Bob the ringtone.
        shadowOf(contacts.getListView()).performItemClick(1);
        try (Cursor rows = this.page.getContentResolver().query(Contacts.CONTENT_URI, null, null,
                null, Contacts.DISPLAY_NAME)) {
            rows.moveToFirst();
            assertNull(column(rows, Contacts.CUSTOM_RINGTONE));
            rows.moveToNext();
            assertEquals(media.toString(), column(rows, Contacts.CUSTOM_RINGTONE));
        }
        // Picking a contact also closes the picker.
        assertTrue(contacts.isFinishing());
    }

    @Test
    public void deletesTheSoundAndItsMediaRow() {
        ViewGroup items = openPopup();
        // getContentUriForPath picks the internal or external volume from the path; the provider
        // has a table for both.
        Uri media = scan(MediaStore.Audio.Media.getContentUriForPath(this.sound.getPath()), this.sound);
        App.click(items.getChildAt(4));
        assertFalse(this.sound.exists());
        try (Cursor row = this.page.getContentResolver().query(media, null, null, null, null)) {
            assertEquals(0, row.getCount());
        }
        // Only one row is left, and it must show a different sound.
        assertEquals(1, App.list(this.page).getChildCount());
        assertFalse(this.sound.getName().equals(App.text(App.row(this.page, 0), R.id.tv_ring_title)));
    }
}
