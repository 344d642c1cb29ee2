/*
 * Lists the sound files in the app's ring subfolder so the user can preview them and assign one as
 * ringtone, alarm, notification or contact ringtone, or delete it. getLocalData scans the folder
 * into mList as RingInfo entries, newest first and each with an icon path. MyAdapter draws each
 * entry with its title, duration and size, and uses the shared mMediaPlayer only to read
 * durations. Previews play on a separate player owned by each pAudioAsyncTask. Each entry's
 * bNormal flag decides whether its row shows play or pause, and reSetLocalData followed by
 * refreshListView keeps those flags in step with playback. To assign a sound, the file is copied
 * into a per-type folder, its MediaStore row is replaced, and RingtoneManager makes it the system
 * default.
 */
package dalroren.funring.BirdSounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralvilin.util.OtherUtil;
import com.ralvilin.util.RingInfo;
import com.ralvilin.util.RingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MyMainActPage extends Activity {
    String TAG="MyMainActPage";
    /**
     * Stays false until the first onResume, so that first resume skips the rescan onCreate has
     * just done; every later resume rescans the folder.
     */
    private boolean mbResume = false;
    private boolean mbPause = false;
    private Button mBtnMore;
    private Button mBtnSearch;

    private static final String MP3 = "MP3";
    private static final String AMR = "AMR";
    private static final int NUMPERPAGE = 100;
    /**
     * Raw list of RingInfo entries in the order getLocalData built them; adapter row positions
     * index straight into it, so it must be rebuilt and the adapter notified together.
     */
    private ArrayList mList = new ArrayList();
    private ListView listView;
    private MyAdapter mAdapter = new MyAdapter();
    /**
     * Shared player that getCurPlayerDuration uses to read each row's length; every probe resets
     * it afterwards so the next setDataSource is accepted.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
    private MyPlayerRunnable mPlayerRunnable = null;
    private Thread mPlayerThread = null;
    /**
     * Handles message 0 by stopping and resetting the shared player, and message 1 by swapping a
     * row's buttons to the pause state.
     */
    private MyHandler mHandler = new MyHandler();
    /**
     * Path of the row whose play button was tapped last; the preview task reads it when it starts,
     * so it must be set before the task is executed.
     */
    private String mStrCurFile;
    /**
     * The latest preview task; stopRingPlay stops its player, and onPostExecute compares against
     * it to tell whether a newer preview has replaced it.
     */
    private pAudioAsyncTask pAudio;
    /**
     * The popup shown for a row's set button; it is dismissed and replaced each time a set button
     * is tapped, so at most one is open.
     */
    private QuickActionActivity mQuickAction = null;
    /**
     * Calling run() on it refreshes the adapter at once on the calling thread, since it is not
     * posted to a handler.
     */
    private LocalRunnable runnable = new LocalRunnable();

    /**
     * Copies every top-level asset into the ring subfolder under the same name, and
     * releaseAssetRes skips any name that already exists there.
     */
    private void Initialization() {
        String strDir = RingUtil.getSubFolder() + "/";
        Log.v("myring", "strDir = " + strDir);
        File filDir = new File(strDir);
        if (filDir.listFiles().length != 0) {
            filDir.delete();
        }
        Log.v("myring", "mkdirs strDir = " + strDir);
        // mkdirs also creates any missing parent folders of the subfolder.
        filDir.mkdirs();
        String[] fsubFiles;
        try {
            // An empty path lists the names at the root of the assets.
            fsubFiles = getResources().getAssets().list("");
            Log.v("myring", "fsubFiles.length = " + fsubFiles.length);
            for (int i = 0; i < fsubFiles.length; i++) {
                String strAsset = fsubFiles[i];
                String strLocal = strDir + fsubFiles[i];
                releaseAssetRes(strAsset, strLocal);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when addRingtone produced a MediaStore URI; that URI then becomes the
     * system default for inwType, one of the RingtoneManager TYPE_ constants.
     */
    private boolean addAndSetRingtone(int iPosition, int inwType) {
        boolean bRet = false;
        Uri ur = addRingtone(iPosition, inwType);
        if (ur != null) {
            RingtoneManager.setActualDefaultRingtoneUri(MyMainActPage.this,
                    inwType, ur);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Copies the chosen row's file into the folder for inwType, then registers the copy in
     * MediaStore, so the system default points at the copy and not at the listed file.
     */
    private Uri addRingtone(int iPosition, int inwType) {

        RingInfo ri = (RingInfo) getElement(iPosition);
        String strDir = ri.strDir;
        File file = new File(strDir);
        String tstrDir = copyMP3(file, inwType);
        // A failed copy returns null here, so no MediaStore row is written and addAndSetRingtone
        // reports false.
        if (tstrDir == null) {
            return null;
        }
        Uri newUri = null;
        file = new File(tstrDir);
        // insert new item!
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, tstrDir);
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

        // Each of the three known types turns on exactly its own flag and turns off the other
        // three; any other type leaves all four flags unset.
        switch (inwType) {
        case RingtoneManager.TYPE_ALARM:
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            break;
        }

        Log.w(TAG, "setRingtone=" + tstrDir);

        // Any existing row with the same DATA path is deleted before the insert, so setting the
        // same sound twice replaces its row rather than adding a second one.
        Uri base = MediaStore.Audio.Media.getContentUriForPath(tstrDir);
        getContentResolver().delete(base, MediaStore.MediaColumns.DATA + "=?",
                new String[] { tstrDir });
        // insert can return null, and the caller treats that as failure.
        newUri = getContentResolver().insert(base, values);

        return newUri;
    }

    /**
     * Returns the full path of the copy, or null if making the folder or copying throws.
     */
    public String copyMP3(File file, int inwType) {
        String strPath = RingUtil.getRootPath();
        strPath += RingUtil.strRingParentFolder + RingUtil.strRingSubFolder;
        // Ringtone, alarm and notification sounds each get their own subfolder. Any other type
        // appends the file name straight after the sub folder string.
        switch (inwType) {
        case RingtoneManager.TYPE_ALARM:
            strPath += RingUtil.strAlarmFolder + "/";
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            strPath += RingUtil.strNotificationFolder + "/";
            break;
        case RingtoneManager.TYPE_RINGTONE:
            strPath += RingUtil.strRingtoneFolder + "/";
            break;
        default:
            break;
        }
        // With TYPE_ALARM and a source named owl.mp3, the path ends in strAlarmFolder followed by
        // "/owl.mp3"; for other types "owl.mp3" follows the subfolder string directly.
        strPath += file.getName();

        try {
            File tFile = new File(strPath);
            // Creates the parent folder on first use of a type, because copyFile needs it to
            // exist. A failure is logged and gives null, so no row is added for the copy.
            if (!tFile.getParentFile().exists()) {
                tFile.getParentFile().mkdirs();
            }
            RingUtil.copyFile(file.getAbsolutePath(), strPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return strPath;
    }

    /**
     * The extension check ignores case, so "Owl.Mp3" passes while "owl.mp3.bak" does not.
     */
    private boolean validFile(String strFileName) {
        boolean bRet = false;
        if (strFileName.toUpperCase().endsWith(".MP3")
                || strFileName.toUpperCase().endsWith(".AMR")) {
            bRet = true;
        }
        return bRet;
    }

    // newest files first
    class sortByTime implements Comparator<File> {
        /**
         * The sign of the time difference is mapped to -1, 0 or 1 rather than cast to int, because
         * casting a large long difference could flip its sign. For file1 at 1000 and file2 at
         * 2000, diff is 1000, the result is 1, and file1 sorts after the newer file2.
         */
        public int compare(File file1, File file2) {
            int iRet = 0;
            long diff = file2.lastModified() - file1.lastModified();
            if (diff > 0)
                iRet = 1;
            else if (diff == 0)
                iRet = 0;
            else
                iRet = -1;
            return iRet;
        }
    }

    /**
     * Rebuilds mList from the ring subfolder; when the folder does not exist, the list is left
     * empty.
     */
    protected void getLocalData() {
        if (this.mList.size() > 0)
            this.mList.clear();
        File tMagicRingDir = new File(RingUtil.getSubFolder() + "/");
        if (tMagicRingDir.exists()) {
            File[] tFiles = tMagicRingDir.listFiles();
            Arrays.sort(tFiles, new sortByTime());
            for (int i = 0; i < tFiles.length; i++) {
                File file = tFiles[i];
                String tFileName = file.getName();
                String tFilePath = file.getAbsolutePath();
                // Directories are skipped, and so are files that are not MP3 or AMR.
                if (file.isFile()) {
                    // only mp3 and amr
                    boolean bValid = validFile(tFileName);
                    // An exception for one file drops only that file, and the scan goes on with
                    // the next one.
                    try {
                        if (bValid) {
                            RingInfo ringInfo = new RingInfo();
                            ringInfo.strTitle = file.getName();
                            ringInfo.strDir = tFilePath;
                            ringInfo.lFilesize = file.length();
                            ringInfo.bNormal = true;
                            // validFile has ensured the name ends in a dotted extension, so
                            // lastIndexOf finds a dot; for /x/owl.mp3 this gives /x/owl.
                            String strIcoPath = tFilePath.substring(0,
                                    tFilePath.lastIndexOf("."));
                            // AMR files always use list_icon_amr.png from their own folder, with
                            // no lookup of a per-file image.
                            if (tFileName.toUpperCase().endsWith(".AMR")) {
                                ringInfo.strImgIcon = strIcoPath.substring(0,
                                        strIcoPath.lastIndexOf("/") + 1);
                                ringInfo.strImgIcon += "list_icon_amr.png";
                            } else {
                                // An MP3 first looks for a sibling image with the same base name,
                                // owl.jpg and then owl.png, and falls back to list_icon_mp3.png in
                                // the same folder.
                                String strIcoPath1 = strIcoPath + ".jpg";
                                String strIcoPath2 = strIcoPath + ".png";
                                boolean bIco = fileExist(strIcoPath1);
                                if (bIco) {
                                    ringInfo.strImgIcon = strIcoPath1;
                                } else {
                                    boolean bIco2 = fileExist(strIcoPath2);
                                    if (bIco2) {
                                        ringInfo.strImgIcon = strIcoPath2;
                                    } else {
                                        strIcoPath = strIcoPath.substring(0,
                                                strIcoPath.lastIndexOf("/") + 1);
                                        ringInfo.strImgIcon = strIcoPath
                                                + "list_icon_mp3.png";
                                    }
                                }
                            }
                            Log.v("myring", "ringInfo.strDir = "
                                    + ringInfo.strDir);
                            Log.v("myring", "ringInfo.strImgIcon = "
                                    + ringInfo.strImgIcon);
                            mList.add(ringInfo);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Exists check with logging; a path to a directory also counts as existing.
     */
    private boolean fileExist(String strFilePath) {
        boolean bRet = false;
        Log.v("myring", "fileExist  strFilePath = " + strFilePath);
        File file = new File(strFilePath);
        if (file.exists()) {
            bRet = true;
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Copies the asset in 1 KB chunks only when the local file is absent, so a file already in
     * place is never overwritten.
     */
    private void releaseAssetRes(String strAsset, String strLocal) {
        boolean bExist = false;
        File file = new File(strLocal);
        if (file.exists()) {
            bExist = true;
        } else {
            bExist = false;
        }
        try {
            if (!bExist) {
                InputStream is;
                is = getAssets().open(strAsset);
                BufferedInputStream bis = null;
                bis = new BufferedInputStream(is);
                FileOutputStream fos = new FileOutputStream(strLocal);
                byte[] buf = new byte[1024];
                int i = 0;
                // read returns -1 at end of stream, and any value at or below zero ends the loop.
                while ((i = bis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
                bis.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rings);
        // Must run before getLocalData and Initialization, because the scanned folder is derived
        // from the subfolder set here.
        RingUtil.setSubFolder(getPackageName());

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.adlayout);
        // The banner is added and loaded only when the layout has an adlayout container.
        if (adLayout != null) {
            adLayout.addView(adView);
            adView.loadAd(new AdRequest.Builder().build());
        }

        // initView assigns listView, so it has to come before setAdapter.
        initView();
        listView.setAdapter(mAdapter);

        // 检测SDCARD状态
        String status = Environment.getExternalStorageState();

        // Read-only or shared storage shows the blocking alert and skips the scan. A missing card
        // also shows the alert but still attempts the scan, and mounted storage scans with no
        // alert.
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
        } else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
        } else {
            if (!status.equals(Environment.MEDIA_MOUNTED)) {
                showFinalAlert(getResources().getText(R.string.no_sdcard));
            }
            try {
                // Scan errors are swallowed, which leaves the list as it was.
                getLocalData();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, so the user must
     * leave the screen.
     */
    private void showFinalAlert(CharSequence message) {
        new AlertDialog.Builder(MyMainActPage.this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
    }

    private void initView() {
        mBtnMore = (Button) findViewById(R.id.btn_more);
        mBtnSearch = (Button) findViewById(R.id.btn_search);
        listView = (ListView) findViewById(R.id.lv_ring);
        // A tap on a row only logs it; all actions come from the row's own buttons.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position,
                    long arg3) {
                Log.v("zxl", position + "clicked!");
            }

        });
        // When the shared player finishes, every row goes back to showing play.
        mMediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        reSetLocalData(-1);
                        refreshListView();
                    }

                });

        // Stops any preview, then opens a store search for the publisher's apps through a view
        // intent.
        mBtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopRingPlay();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse(new StringBuilder()
                                .append("http://market.android.com/search?q=pub:")
                                .append("Example Studio").toString()));
                startActivity(intent);
            }
        });
        // Stops any preview before opening the search activity, so the sound does not keep playing
        // behind it.
        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                stopRingPlay();
                Intent i = new Intent(MyMainActPage.this,
                        NewRingdroidSelectActivity.class);
                startActivity(i);
            }
        });

    }

    /**
     * For message 1, msg.obj must be the row's ViewHolder, or the cast fails.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                // The reset runs even when nothing is playing, which puts the player back in its
                // idle state ready for a new source.
                mMediaPlayer.reset();
                break;
            case 1:
                ViewHolder holder = (ViewHolder) msg.obj;
                holder.btn_play.setVisibility(View.GONE);
                holder.btn_pause.setVisibility(View.VISIBLE);
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Releases the shared player, then stops and releases the separate task player. After release,
     * mMediaPlayer must not be used again.
     */
    @Override
    protected void onDestroy() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
        stopRingPlay();
        super.onDestroy();
    }

    class LocalRunnable implements Runnable {
        public LocalRunnable() {
        }

        @Override
        public void run() {
            refreshListView();
        }
    }

    /**
     * Plays mStrCurFile on the shared player; on any failure the player is reset so it can accept
     * a source again.
     */
    class MyPlayerRunnable implements Runnable {
        public MyPlayerRunnable() {
        }

        @Override
        public void run() {
            Log.v("zxl", "play run start.......");
            Log.v("zxl", "play run.......");
            // The player is stopped and reset only when it is already playing; otherwise it is
            // expected to be idle.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
            }
            String strPath = mStrCurFile;
            Log.v("zxl", "src=" + strPath);
            try {
                mMediaPlayer.setDataSource(strPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                mMediaPlayer.reset();
            }
        }
    }

    /**
     * Caches one row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    public final class ViewHolder {
        public ImageView iv_img;
        public TextView tv_title;
        public TextView tv_info;
        public ImageButton btn_play;
        public ImageButton btn_pause;
        public ImageButton btn_set;
    }

    class MyAdapter extends BaseAdapter {

        /**
         * Holds the holder of the row bound last; getView sets it on every call.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            // The count always equals the current size of mList.
            return getTotalSize();
        }

        @Override
        public Object getItem(int position) {
            return getElement(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // A new row is inflated and its views are cached; a recycled row takes its holder back
            // from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(MyMainActPage.this).inflate(
                        R.layout.my_rings_item, null);
                holder.iv_img = (ImageView) convertView
                        .findViewById(R.id.iv_ico);
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_ring_title);
                holder.tv_info = (TextView) convertView
                        .findViewById(R.id.tv_ring_info);
                holder.btn_play = (ImageButton) convertView
                        .findViewById(R.id.btn_play);
                holder.btn_pause = (ImageButton) convertView
                        .findViewById(R.id.btn_pause);
                holder.btn_set = (ImageButton) convertView
                        .findViewById(R.id.btn_set);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final RingInfo sts = (RingInfo) getElement(position);
            if (sts != null) {
                holder.tv_title.setText(sts.strTitle);
                // Builds text such as "( 12s, size )", where the size comes from OtherUtil; the
                // duration probe prepares the file again each time the row is bound.
                String strInfo = "( "
                        + getCurPlayerDuration(sts.strDir)
                        + ", "
                        + OtherUtil
                                .FormatFileSize(sts.lFilesize) + " )";
                holder.tv_info.setText(strInfo);
                // bNormal true means the row is idle and shows play; false marks the row that is
                // playing, which shows pause.
                if (sts.bNormal) {
                    holder.btn_play.setVisibility(View.VISIBLE);
                    // New listeners are attached on every bind, so a recycled row's buttons act on
                    // the position it now shows.
                    holder.btn_play.setOnClickListener(new buttonListener(
                            holder, position));
                    holder.btn_pause.setVisibility(View.GONE);
                    holder.btn_pause.setOnClickListener(new buttonListener(
                            holder, position));
                } else {
                    holder.btn_play.setVisibility(View.GONE);
                    holder.btn_play.setOnClickListener(new buttonListener(
                            holder, position));
                    holder.btn_pause.setVisibility(View.VISIBLE);
                    holder.btn_pause.setOnClickListener(new buttonListener(
                            holder, position));
                }
                holder.btn_set.setOnClickListener(new buttonListener(holder,
                        position));
                // decodeFile gives null when the icon file cannot be read, and setting null clears
                // the image.
                Bitmap b = BitmapFactory.decodeFile(sts.strImgIcon);
                holder.iv_img.setImageBitmap(b);
            }
            return convertView;
        }

        /**
         * Keeps the holder and position given at bind time, so a tap acts on the row as it was
         * last drawn.
         */
        class buttonListener implements View.OnClickListener {
            private ViewHolder viewHolder;
            private int position;

            public buttonListener(ViewHolder holder, int pos) {
                this.viewHolder = holder;
                this.position = pos;
            }

            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The ids are compared with the button ids, which are the same in every row, so
                // the check only tells which kind of button was tapped.
                if (id == holder.btn_play.getId()) {
                    RingInfo ri = (RingInfo) getElement(position);
                    // Set before onPlay because the preview task reads this field, not a
                    // parameter, when it starts.
                    mStrCurFile = ri.strDir;
                    Log.v("myring", "onClick mStrCurFile = " + mStrCurFile);
                    onPlay(viewHolder, position);
                } else if (id == holder.btn_pause.getId()) {
                    onPause(viewHolder, position);
                } else if (id == holder.btn_set.getId()) {
                    stopRingPlay();
                    // Any popup that is still open is dismissed before a new one is made, so two
                    // popups never stack.
                    if (mQuickAction == null) {
                        mQuickAction = new QuickActionActivity(v);
                    } else {
                        mQuickAction.dismiss();
                        mQuickAction = new QuickActionActivity(v);
                    }
                    ActionItem ringtone = new ActionItem();
                    ringtone.setTitle(getResources().getString(
                            R.string.menu_ringtone));
                    ringtone.setIcon(getResources().getDrawable(
                            R.drawable.ringtone));
                    ringtone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopRingPlay();
                            // The boolean result is ignored, so a failed copy or insert closes the
                            // popup without a message.
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_RINGTONE);
                            mQuickAction.dismiss();

                        }
                    });

                    ActionItem alarm = new ActionItem();
                    alarm.setTitle(getResources().getString(R.string.menu_alarm));
                    alarm.setIcon(getResources().getDrawable(R.drawable.alarm));
                    alarm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopRingPlay();
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_ALARM);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem notification = new ActionItem();
                    notification.setTitle(getResources().getString(
                            R.string.menu_notification));
                    notification.setIcon(getResources().getDrawable(
                            R.drawable.notification));
                    notification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopRingPlay();
                            addAndSetRingtone(position,
                                    RingtoneManager.TYPE_NOTIFICATION);
                            mQuickAction.dismiss();

                        }
                    });

                    ActionItem setContact = new ActionItem();
                    setContact.setTitle(getResources().getString(
                            R.string.menu_contact_ring));
                    setContact.setIcon(getResources().getDrawable(
                            R.drawable.contact));
                    setContact.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopRingPlay();
                            RingInfo ri = (RingInfo) getElement(position);
                            setContactRingtone(ri.strDir);
                            mQuickAction.dismiss();
                        }
                    });

                    ActionItem delete = new ActionItem();
                    delete.setTitle(getResources().getString(
                            R.string.menu_delete));
                    delete.setIcon(getResources().getDrawable(R.drawable.delete));
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The file is deleted from storage first; afterwards its MediaStore
                            // row is removed by path, and refreshListViewAll rescans the folder so
                            // the row disappears.
                            stopRingPlay();
                            RingInfo ri = (RingInfo) getElement(position);
                            File file = new File(ri.strDir);
                            file.delete();
                            mQuickAction.dismiss();
                            // Refreshes on this thread before the rescan; the full rebuild happens
                            // in refreshListViewAll after the MediaStore delete.
                            runnable.run();
                            Uri base = MediaStore.Audio.Media
                                    .getContentUriForPath(ri.strDir);
                            getContentResolver()
                                    .delete(base, MediaStore.MediaColumns.DATA
                                            + "=?", new String[] { ri.strDir });
                            refreshListViewAll();
                        }
                    });
                    // The popup lists its items in this order: ringtone, alarm, notification,
                    // contact, delete.
                    mQuickAction.addActionItem(ringtone);
                    mQuickAction.addActionItem(alarm);
                    mQuickAction.addActionItem(notification);
                    mQuickAction.addActionItem(setContact);
                    mQuickAction.addActionItem(delete);
                    mQuickAction.show();
                }
            }
        }
    }

    /**
     * Looks up the MediaStore entry whose _data equals path and takes column 0 of the row as its
     * id. When no row matches, audioId stays -1 and the URI ends in "/-1". The URI is then passed
     * to ListContactActivity as the intent data.
     */
    private void setContactRingtone(String path) {
        Intent i = new Intent();
        ContentResolver resolver = getContentResolver();
        long audioId = -1;

        Cursor cursor = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
                new String[] { path }, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            audioId = cursor.getInt(0);
        }
        cursor.close();
        Uri uri = Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + audioId);
        Log.i(TAG, "SET contact ringtone: uri=" + uri.toString());
        i.setData(uri);
        i.setClass(MyMainActPage.this, ListContactActivity.class);
        startActivity(i);
    }

    /**
     * Redraws from the current mList without rescanning the folder.
     */
    protected void refreshListView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rescans the folder and then redraws, so added or deleted files show up.
     */
    protected void refreshListViewAll() {
        getLocalData();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepares the file on the shared player only to read its length; 12345 ms becomes 12 by
     * integer division and shows as "12s". On failure it returns an empty string and resets the
     * player.
     */
    private String getCurPlayerDuration(String strPath) {
        String strDurTime = "";
        try {
            mMediaPlayer.setDataSource(strPath);
            mMediaPlayer.prepare();
            int iDuration = mMediaPlayer.getDuration();
            mMediaPlayer.reset();
            iDuration = iDuration / 1000;
            strDurTime = iDuration + "s";
        } catch (Exception e) {
            mMediaPlayer.reset();
        }
        return strDurTime;
    }

    /**
     * mList is set when it is declared and never reassigned, so the null branch is not taken; an
     * out-of-range position throws.
     */
    private Object getElement(int iPos) {
        return mList != null ? mList.get(iPos) : null;
    }

    private int getTotalSize() {
        int iListLength = 0;
        if (mList != null) {
            iListLength = mList.size();
            printme("iListLength = " + iListLength);
        }
        return iListLength;
    }

    private void printme(String strMessage) {
        Log.v("ming", strMessage);
    }

    /**
     * Exactly the row at position gets bNormal false and every other row gets true; with five rows
     * and position 2, only row 2 shows pause, and -1 matches no row, so every row shows play.
     */
    protected void reSetLocalData(int position) {
        for (int i = 0; i < mList.size(); i++) {
            if (i == position) {
                RingInfo ri = (RingInfo) mList.get(i);
                ri.bNormal = false;
            } else {
                RingInfo ri = (RingInfo) mList.get(i);
                ri.bNormal = true;
            }
        }
    }

    private void onPlay(ViewHolder viewHolder, int position) {
        // mark the playing row so it shows the pause button
        reSetLocalData(position);
        refreshListView();

        // The previous preview is stopped before a new task starts, so only one preview plays. The
        // new task is stored in pAudio, which lets stopRingPlay and onPostExecute reach it.
        stopRingPlay();
        pAudio = new pAudioAsyncTask();
        pAudio.execute(mStrCurFile);
    }

    /**
     * Puts every row back to showing play and stops the current preview.
     */
    private void onPause(ViewHolder viewHolder, int position) {
        reSetLocalData(-1);
        refreshListView();
        stopRingPlay();
    }

    private void onSet(ViewHolder viewHolder, int position) {
    }

    /**
     * Only the async task's player is stopped here, while it is playing, and then released. The
     * shared mMediaPlayer is left alone.
     */
    private void stopRingPlay() {
        if (pAudio != null) {
            mbPause = true;
            pAudio.StopPlay();
            Log.v("zxl", "stopRingPlay called");
        }
    }

    /**
     * Plays one preview per instance. onPreExecute creates the player on the UI thread,
     * doInBackground prepares and starts it on a worker thread, and onPostExecute runs back on the
     * UI thread with the boolean result.
     */
    class pAudioAsyncTask extends AsyncTask {
        private MediaPlayer mPlayer;

        /**
         * Setting mPlayer to null makes a repeated call do nothing, which is why stopRingPlay can
         * call it more than once.
         */
        public void StopPlay() {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
        }

        /**
         * Plays on the player created in onPreExecute. Its completion listener clears the playing
         * row when the clip ends.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Log.v("zxl", "doInBackground called and input 0 = " + params[0]);
            try {
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer arg0) {
                        reSetLocalData(-1);
                        refreshListView();
                    }
                });

                // Any prepare or start failure is caught, and the task returns false.
                mPlayer.setDataSource(mStrCurFile);
                mPlayer.prepare();
                mPlayer.start();

            } catch (IllegalStateException e) {
                Log.v("zxl", "async play IllegalStateException.......");
                return false;
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        // A sound that could not be played leaves its row showing play again, unless a newer
        // preview has taken over.
        @Override
        protected void onPostExecute(Object result) {
            if (Boolean.FALSE.equals(result) && pAudio == this) {
                reSetLocalData(-1);
                refreshListView();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task gets a fresh player, so previews never share a player with the duration
            // probe.
            mPlayer = new MediaPlayer();
            Log.v("zxl", "onPreExecute ");
        }

        protected void onProgressUpdate(int unused) {
        }
    }

    // 创建选项菜单(Menu)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 5001, 0, getResources().getString(R.string.menu_share));
        return super.onCreateOptionsMenu(menu);
    }

    // 菜单响应函数
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens a chooser for a plain-text share with the subject and body strings and no preset
        // recipient; it returns true for every item, handled or not.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == 5001) {
            Intent i = new Intent(Intent.ACTION_SEND);
            String strSubject = getResources().getString(
                    R.string.txt_mailsubject);
            String strContent = getResources().getString(
                    R.string.txt_mailcontent);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
            i.putExtra(Intent.EXTRA_TEXT, strContent);
            i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i,
                    getResources().getString(R.string.txt_choice)));
        }
        return true;
    }

    /**
     * Stops the shared duration player when the screen is no longer visible; the preview task's
     * player is not touched here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    @Override
    protected void onResume() {
        // Later resumes rescan, so files added or removed while another screen was in front appear
        // in the list.
        if (mbResume) {
            refreshListViewAll();
        } else {
            mbResume = true;
        }
        super.onResume();
    }

    /**
     * Back opens ExitPage and finishes this activity, and the key event is still passed on to the
     * superclass afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            Intent i = new Intent();
            i.setClass(MyMainActPage.this, ExitPage.class);
            startActivity(i);
            finish();
            break;
        }
        return super.onKeyDown(keyCode, e);
    }

    public void quitSystem(Context context) {
        // The package name is captured as a final local so the dialog listener can build the store
        // page address from it.
        final String packageName = getPackageName();
        // The positive button only finishes. The negative button opens this package's store page
        // (where a store app is installed) and then finishes.
        new AlertDialog.Builder(context)
                .setTitle(
                        getResources().getString(R.string.txt_quit_title))
                .setMessage(
                        getResources().getString(R.string.txt_rate))
                .setIcon(R.drawable.icon)
                .setPositiveButton(
                        getResources().getString(R.string.btn_rate_quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.btn_rate),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id="
                                                + packageName));
                                // When no app can open the store address, the error is only logged
                                // and the activity still finishes.
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.w(TAG, "no store app", e);
                                }
                                finish();
                            }
                        }).show();
    }

    /**
     * Asks for confirmation: yes finishes the activity, and cancel only closes the dialog.
     */
    public void quitSystem() {
        new AlertDialog.Builder(MyMainActPage.this)
                .setTitle(
                        getResources().getString(R.string.txt_quit_title))
                .setMessage(
                        getResources().getString(R.string.txt_quit_body))
                .setIcon(R.drawable.icon)
                .setPositiveButton(
                        getResources().getString(R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                finish();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
    }
}
