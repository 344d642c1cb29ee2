/*
 * Lets the user search the phone's sounds and make one the default ringtone. onCreate binds a
 * cursor over external audio titles to the list, starting with an empty filter. Each edit of the
 * search box runs query again with the new text and swaps that cursor in. A tap builds a media uri
 * from the row's id and sets it as the phone's default ringtone. The screen stays open afterwards,
 * so another sound can be picked.
 */
package dalroren.funring.BirdSounds;

import android.app.ListActivity;
import android.content.ContentUris;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the phone's sounds by title, narrowed as the search box is typed in. Picking one makes it
 * the default ringtone.
 */
public class NewRingdroidSelectActivity extends ListActivity {
    /**
     * Kept in a field so the text watcher can replace its cursor on every keystroke.
     */
    private SimpleCursorAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_select);
        this.adapter = new SimpleCursorAdapter(this, R.layout.media_select_row, query(""),
                new String[] { MediaStore.Audio.Media.TITLE }, new int[] { R.id.row_title }, 0);
        setListAdapter(this.adapter);
        ((EditText) findViewById(R.id.search_filter)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // changeCursor closes the previous cursor, so only the latest query's cursor stays
                // open.
                NewRingdroidSelectActivity.this.adapter.changeCursor(query(s.toString()));
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    // An empty filter lists every sound; otherwise the titles that contain it.
    private Cursor query(String filter) {
        // null selection and args mean no WHERE clause, so every external sound is returned.
        String selection = null;
        String[] args = null;
        if (filter.length() > 0) {
            // The filter is passed as a bound argument rather than pasted into the SQL, so a quote
            // in the typed text stays part of the value. A typed % or _ still acts as a LIKE
            // wildcard.
            selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
            // For filter "thr" the argument is "%thr%", which matches any title containing thr,
            // such as "Song thrush".
            args = new String[] { "%" + filter + "%" };
        }
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE },
                selection, args, MediaStore.Audio.Media.TITLE);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        // id is the audio row's _ID, so the uri names that exact sound in external media.
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
    }
}
