/*
 * Picks a contact and sets that contact's ringtone. onCreate queries every contact's id and
 * display name, sorted by name, and binds the names to a one-line list. A tap stores the starting
 * intent's data uri, as a string, in that contact's custom ringtone column, shows a toast and
 * closes the screen.
 */
package dalroren.funring.BirdSounds;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the phone's contacts by name. Picking one sets its ringtone to the sound whose media uri
 * came in the intent's data.
 */
public class ListContactActivity extends ListActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_contact_title);
        // The _ID column has to be in the projection because a cursor adapter keys its rows by it,
        // and that value is the id that onListItemClick receives.
        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
                Contacts.DISPLAY_NAME);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[] { Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0));
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        ContentValues values = new ContentValues();
        // The starting intent must carry a data uri, because its string form is the value written
        // for the contact.
        values.put(Contacts.CUSTOM_RINGTONE, getIntent().getData().toString());
        // id is the tapped row's contact _ID, so appending it to the contacts uri limits the
        // update to that one contact.
        getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values,
                null, null);
        Toast.makeText(this, R.string.success_contact_ringtone, Toast.LENGTH_SHORT).show();
        // One pick per visit: the screen closes straight after the update and toast.
        finish();
    }
}
