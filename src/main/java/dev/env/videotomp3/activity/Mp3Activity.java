/*
 * Lists audio files indexed by MediaStore whose path contains the configured destination folder,
 * and opens PopupActivity for a tapped row. A loadData AsyncTask builds a merged
 * external-plus-internal cursor off the UI thread through createCursor. Back on the UI thread it
 * sets count and lets videogrip turn each row into an mp3list with a readable size. The adapter
 * draws rows from mp3_list, and the click handler passes the chosen entry's id, name, size and
 * path to PopupActivity. When that activity returns a result code above 1, the whole list is
 * loaded again.
 */
package dev.env.videotomp3.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dev.env.videotomp3.R;
import dev.env.videotomp3.widget.DialogUtils;
import dev.env.videotomp3.widget.Utils;
import dev.env.videotomp3.widget.mp3list;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Mp3Activity extends ActionBarActivity {
    ListView lv;
    /**
     * Row count reported by the adapter; set on the UI thread from the loaded cursor, together with
     * the list that the rows show.
     */
    int count;
    DecimalFormat decimalFormat;
    /**
     * Rebuilt as a fresh list by videogrip on each load and null until the first load finishes;
     * list positions match cursor positions because both come from the same cursor.
     */
    List<mp3list> mp3_list;
    String updatedpath;
    /**
     * Held in a field so the client callbacks created in mediaScan can reach the connection to
     * scan and then disconnect.
     */
    MediaScannerConnection scanner;
    /**
     * Default shared preferences; createCursor reads the destination folder from the
     * dest_folder_app key, falling back to VideoToMp3App on external storage.
     */
    SharedPreferences sp;
    videoadapter adapter;
    /**
     * Projection for the internal volume; it matches EXTERNAL_COLUMNS except for the last entry,
     * which is the quoted content URI of that volume.
     */
    private static final String[] INTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    private static final String[] EXTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
    /**
     * Written by loadData on the worker thread and handed back to onPostExecute as the task
     * result.
     */
    volatile Cursor videocursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mp3);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        Drawable d = getResources().getDrawable(R.drawable.top_bar);
        getSupportActionBar().setBackgroundDrawable(d);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.loadBannerAd(this);
        lv = (ListView) findViewById(R.id.list);
        adapter = new videoadapter();
        // Locale.US keeps the decimal separator a dot, so the text that videogrip formats can be
        // parsed back with Double.valueOf; the #.## pattern keeps at most two decimals.
        decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes mp3_list directly; before the first load count is 0, so there is no
                // row to click.
                Log.i("listcount111", count + " size: " + mp3_list.size() + " " + mp3_list.get(pos).path);
                updatedpath = mp3_list.get(pos).path;
                // Request code 1; the result code that PopupActivity sets decides in
                // onActivityResult whether the list reloads. The image extra carries the
                // MediaStore _ID in string form.
                startActivityForResult(new Intent(Mp3Activity.this, PopupActivity.class)
                        .putExtra("image", mp3_list.get(pos).id)
                        .putExtra("title", mp3_list.get(pos).name)
                        .putExtra("size", mp3_list.get(pos).size)
                        .putExtra("path", mp3_list.get(pos).path), 1);
            }
        });
        new loadData().execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        String destPath = sp.getString("dest_folder_app", Environment.getExternalStorageDirectory().toString() + "/VideoToMp3App");
    }

    public void mediaScan(String path) {
        scanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanner.disconnect();
            }

            @Override
            public void onMediaScannerConnected() {
                scanner.scanFile(path, "audio/*");
            }
        });
        scanner.connect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PopupActivity returns 2 after a rename or metadata edit and 3 after a delete, while a
        // plain back press gives RESULT_CANCELED (0), so the list reloads only after those
        // actions.
        if (resultCode > 1){
            new loadData().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    Cursor createCursor() {
        Cursor c;
        String destPath = sp.getString("dest_folder_app", Environment.getExternalStorageDirectory().toString() + "/VideoToMp3App");
        ArrayList<String> singleStringList = new ArrayList<String>();
        // audio inside the destination folder, skipping espeak scratch files
        String selection = "(" + MediaStore.Audio.Media.DATA + " NOT LIKE ?) AND (" + MediaStore.Audio.AudioColumns.DATA + " LIKE ?)";
        // The two arguments fill the ? marks in order: first the excluded pattern, then the folder
        // wrapped in %. With dest_folder_app set to /sdcard/Music the second becomes
        // %/sdcard/Music%, which matches any path containing that text, subfolders included.
        singleStringList.add("%espeak-data/scratch%");
        singleStringList.add("%" + destPath + "%");
        String[] selectionArgs = singleStringList.toArray(new String[(singleStringList.size())]);
        // Both volumes take the same selection; MergeCursor yields all external rows first, then
        // the internal ones, each part sorted by TITLE_KEY on its own.
        c = new MergeCursor(new Cursor[]{getExternalAudioCursor(selection, selectionArgs), getInternalAudioCursor(selection, selectionArgs)});
        // Ties the merged cursor to the activity lifecycle, as managedQuery already does for its
        // two parts.
        startManagingCursor(c);
        return c;
    }

    private Cursor getInternalAudioCursor(String selection, String[] selectionArgs) {
        return managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
    }

    private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) {
        return managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS, selection, selectionArgs, MediaStore.Audio.Media.TITLE_KEY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class videoadapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Uses count from the cursor, not mp3_list.size(); onPostExecute sets both together.
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the row data is read from mp3_list by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call, so nothing carries over from a recycled view.
            View v = getLayoutInflater().inflate(R.layout.mp3_list, null);
            TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
            TextView tv_size = (TextView) v.findViewById(R.id.tv_size);
            // Rows stay blank while mp3_list is empty.
            if (mp3_list != null && mp3_list.size() > 0) {
                tv_size.setText(mp3_list.get(position).size);
                tv_name.setText(mp3_list.get(position).name);
            }

            return v;
        }
    }

    /**
     * Copies the title, path and _ID of each cursor row into a new mp3_list and formats its byte
     * size. It must run on the UI thread because it ends by resetting the list's adapter.
     */
    public void videogrip(Cursor videocursor) {
        mp3_list = new ArrayList<mp3list>();
        if (videocursor.moveToFirst()) {
            do {
                mp3list mp3 = new mp3list();
                String title = videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
                String size = videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));
                String filepath = videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                String artist = videocursor.getString(videocursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
                int album_id = videocursor.getInt(videocursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                int id = videocursor.getInt(videocursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                // The unit is picked by whole-unit integer division. 5,000,000 bytes gives 4882
                // KB, which is not under 1024, and 4 MB, which is, so it shows 5000000/1048576.0 =
                // 4.768..., rounded to 4.77MB. 1,536 bytes shows 1.5KB.
                long lg_size = Long.parseLong(size);
                double crt_size;
                if ((lg_size / 1024) < 1024) {
                    crt_size = (lg_size / 1024.0);
                    // Formatting and parsing back rounds to two decimals, but the Double is then
                    // printed again, so 2048 bytes shows as 2.0KB.
                    crt_size = Double.valueOf(decimalFormat.format(crt_size));
                    mp3.setSize(crt_size + "KB");
                } else if ((lg_size / (1024 * 1024)) < 1024) {
                    crt_size = lg_size / (1024.0 * 1024);
                    crt_size = Double.valueOf(decimalFormat.format(crt_size));
                    mp3.setSize(crt_size + "MB");
                } else {
                    crt_size = lg_size / (1024.0 * 1024 * 1024);
                    crt_size = Double.valueOf(decimalFormat.format(crt_size));
                    mp3.setSize(crt_size + "GB");
                }
                mp3.setName(title);
                mp3.setPath(filepath);
                // The id is kept as a string; PopupActivity parses it back with Integer.parseInt
                // for the ringtone update.
                mp3.setId(String.valueOf(id));
                mp3_list.add(mp3);
                Log.i("row ", title + " " + size + " " + filepath + " " + mp3_list.size() + " " + album_id + " " + artist);
            } while (videocursor.moveToNext());

        }
        lv.setAdapter(new videoadapter());
        adapter.notifyDataSetChanged();
    }

    /**
     * Loads the cursor off the UI thread, between showing and dismissing a progress dialog.
     */
    public class loadData extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showDialog(DialogUtils.DialogType.PROGRESS_DIALOG, Mp3Activity.this, getString(R.string.loading_mp3));
            super.onPreExecute();
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // createCursor runs here on the worker thread, so the two MediaStore queries do not
            // block the UI.
            videocursor = createCursor();
            try {
                // The catch only logs; a null cursor leaves count and the list as they were.
                Log.i("count", "" + videocursor.getCount());
            } catch (NullPointerException e) {
                Log.e("Error", e.getMessage());
            }
            return videocursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                // count is set before videogrip rebuilds mp3_list, and both happen on the UI
                // thread before the adapter is notified.
                count = result.getCount();
                videogrip(result);
            }
            // The dialog is dismissed whether or not a cursor came back.
            DialogUtils.dismissDialog(DialogUtils.DialogType.PROGRESS_DIALOG);
            super.onPostExecute(result);
        }
    }
}
