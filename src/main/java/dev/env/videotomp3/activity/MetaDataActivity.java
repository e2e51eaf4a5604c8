/*
 * Shows and edits the title, album, artist, genre and year of one audio file whose path arrives in
 * the "path" intent extra, and can attach a picked image as album art. onCreate stores that path
 * in outputFileString and calls getSong, which finds the file's MediaStore row by its DATA path,
 * fills the form and keeps the row's _ID and album_id. The choose button opens a picker whose
 * result sets meta_imgpath. The OK button runs addMetaData, which updates the MediaStore row,
 * rewrites the file's ID3 tags through writeId3Tags, replaces the album art row and requests a
 * rescan; the screen then closes after a delay. audio_id and album_id tie these steps together and
 * stay 0 if getSong found no row.
 */
package dev.env.videotomp3.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import dev.env.videotomp3.MediaChooserConstants;
import dev.env.videotomp3.MediaModel;
import dev.env.videotomp3.R;
import dev.env.videotomp3.async.ImageLoadAsync;
import dev.env.videotomp3.async.MediaAsync;
import dev.env.videotomp3.main.BaseWizard;
import dev.env.videotomp3.widget.CircleImageView;
import dev.env.videotomp3.widget.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class MetaDataActivity extends BaseWizard implements OnClickListener {

    TextView txt_image_name;
    ImageView thumb_video, btn_choose, btn_ok, btn_cancel;
    EditText et_title, et_album, et_artist, et_genre, et_year;
    CircleImageView thumb_video_top;
    /**
     * MediaStore ids of the loaded song, its last listed genre and its album, set by getSong; as
     * int fields they start at 0, so with no matching row addMetaData targets _id 0.
     */
    int audio_id, genre_id, album_id;
    SharedPreferences sp;
    /**
     * Output folder from the dest_folder_app preference, defaulting to VideoToMp3App under
     * external storage.
     */
    String path = "";
    /**
     * meta_imgpath is the picked artwork file; it is null until onActivityResult gets an image
     * with a url, and addMetaData only touches album art when it is set.
     */
    File src, dest, meta_imgpath;
    /**
     * Runs the delayed cancel of the loading dialog shown in onCreate.
     */
    private final Handler handlerNew = new Handler();
    private ArrayList<MediaModel> mCurrentSelectedImages = new ArrayList<MediaModel>();
    private Cursor genresCursor;
    private static String[] genresProjection = { MediaStore.Audio.Genres.NAME,
            MediaStore.Audio.Genres._ID };

    /**
     * Starts at 256; getSong overwrites it with its size-over-duration estimate.
     */
    int mp3_bitrate = 256;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_metadata);
        sp = PreferenceManager.getDefaultSharedPreferences(MetaDataActivity.this);
        path = sp.getString("dest_folder_app",Environment.getExternalStorageDirectory().toString()+"/VideoToMp3App");

        Bundle extras = getIntent().getExtras();
        // Without extras, outputFileString keeps whatever value it had, and getSong queries with
        // it as is.
        if (extras != null) {
            outputFileString = extras.getString("path");
            // The key argument here must match that used in the other activity
        }
        Log.v("outputFileString", outputFileString + "");
        Drawable drawable = getResources().getDrawable(R.drawable.top_bar);

        getSupportActionBar().setBackgroundDrawable(drawable);
        Utils.loadBannerAd(MetaDataActivity.this);
        
        txt_image_name = (TextView) findViewById(R.id.txt_image_name);
        thumb_video = (ImageView) findViewById(R.id.thumb_video);
        thumb_video_top = (CircleImageView) findViewById(R.id.thumb_video_top);
        btn_choose = (ImageView) findViewById(R.id.btn_choose);
        btn_ok = (ImageView) findViewById(R.id.btn_ok);
        btn_cancel = (ImageView) findViewById(R.id.btn_cancel);

        et_title = (EditText) findViewById(R.id.et_title);
        et_album = (EditText) findViewById(R.id.et_album);
        et_artist = (EditText) findViewById(R.id.et_artist);
        et_genre = (EditText) findViewById(R.id.et_genre);
        et_year = (EditText) findViewById(R.id.et_year);

        btn_choose.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        final MaterialDialog alertDialog = MediaChooserConstants.getMaterialDialog(MetaDataActivity.this);

        // Any failure showing the dialog is swallowed; the delayed cancel below still runs 2000 ms
        // later.
        try{
            alertDialog.show();
        }catch(Exception e){}
      
        handlerNew.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.cancel();
            }
        }, 2000);
        
        getSong(outputFileString);
    }

    public void getSong(String songPath) {
        // Exact match on the DATA column: only a row whose stored path equals songPath is found,
        // and the "*" projection returns every column.
        Cursor audioCursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"*"}, android.provider.MediaStore.Audio.Media.DATA
                        + " = ?", new String[]{String.valueOf(songPath)}, null);

        String song_path = "";
        // With no cursor or no matching row the form is left as laid out and the ids keep their
        // values.
        if (audioCursor != null)
        {
            if (audioCursor.moveToFirst())
            {
                song_path = audioCursor.getString(audioCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                String title = audioCursor.getString(audioCursor
                        .getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));

                String album = audioCursor.getString(audioCursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM));

                String artist = audioCursor.getString(audioCursor
                        .getColumnIndex(MediaStore.Audio.Media.ARTIST));

                String year = audioCursor.getString(audioCursor
                        .getColumnIndex(MediaStore.Audio.Media.YEAR));
                
                String duration = audioCursor.getString(audioCursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION));
                
                String size = audioCursor.getString(audioCursor
                        .getColumnIndex(MediaStore.Audio.Media.SIZE));
                
                audio_id = audioCursor.getInt(audioCursor.getColumnIndexOrThrow(android.provider.MediaStore.Audio.Media._ID));
                Log.v("size", size+" "+Double.parseDouble(checkNullNumber(duration))/1000);
                // Bytes per second divided by 100; e.g. 4,000,000 bytes over 125,000 ms is 32000
                // B/s, so 320. A size or duration that is null (not scanned yet) counts as 0, and a
                // zero gives a meaningless value here.
                int kbps=(int)(Double.parseDouble(checkNullNumber(size))/(Double.parseDouble(checkNullNumber(duration))/1000));
                kbps = kbps/100;
                Log.v("kbps", kbps+" "+String.valueOf(kbps));
                mp3_bitrate = kbps;
                Log.v("mp3_bitrate", mp3_bitrate+" id "+audio_id);
                
                album_id = audioCursor.getInt(audioCursor
                        .getColumnIndex("album_id"));
        
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    // Album art is addressed as albumart/<album_id>; Picasso scales it to 160x160
                    // and shows image_thumbnail when nothing loads.
                    Uri uri_image = ContentUris.withAppendedId(sArtworkUri, album_id);
                    thumb_video_top.setBackground(null);
                        Picasso.with(MetaDataActivity.this)
                                .load(uri_image.toString())
                                .resize(160, 160)
                                .error(R.drawable.image_thumbnail)
                                .into(thumb_video_top);
                        
                        // Genres are queried per audio id and the loop keeps only the last row:
                        // for Rock then Pop the field gets "Pop " with its trailing space, and
                        // genre_id gets Pop's id.
                        Uri uri = MediaStore.Audio.Genres.getContentUriForAudioId("external", audio_id);
                        
                        genresCursor = getContentResolver().query(
                                uri,
                                genresProjection, null, null, null);
                        
                        int genre_column_index = genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        
                        Log.v("genre_column_index", genre_column_index+" "+genresCursor.getCount());
                        
                        int genre_id_column_index = genresCursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                        
                        Log.v("genre_id_column_index", genre_id_column_index+" ");
                        
                        String genre = "";
                        if (genresCursor.moveToFirst()) {
                            do {
                              genre = genresCursor.getString(genre_column_index) +" ";
                              genre_id = genresCursor.getInt(genre_id_column_index);
                            } while (genresCursor.moveToNext());
                          }
                        genresCursor.close();
        
                        // checkNull turns a null column into "", so a field never shows the word
                        // null.
                        et_title.setText(checkNull(title) + "");
                        et_album.setText(checkNull(album) + "");
                        et_artist.setText(checkNull(artist) + "");
                        et_genre.setText(checkNull(genre) + "");
                        et_year.setText(checkNull(year) + "");
            }
            audioCursor.close();
        }
    }

    /**
     * Maps null to the empty string for form fields and tag values; any other string, empty
     * included, passes through unchanged.
     */
    public String checkNull(String value) {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    /**
     * Maps null to "0" so Double.parseDouble in the bitrate estimate gets a number, e.g. an
     * unscanned duration becomes 0.
     */
    public String checkNullNumber(String value) {
        if (value == null) {
            return "0";
        } else {
            return value;
        }
    }

    /**
     * Saves the form to the MediaStore row, the file's tags and the album art, then makes the
     * media database re-read the file; the ID3 write comes after the row update and before the
     * rescan requests.
     */
    public void addMetaData() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                checkNull(et_title.getText().toString()));
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                checkNull(et_title.getText().toString()));
        values.put(MediaStore.Audio.AudioColumns.ARTIST,
                checkNull(et_artist.getText().toString()));
        values.put(MediaStore.Audio.AudioColumns.ALBUM,
                checkNull(et_album.getText().toString()));
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
        String year = et_year.getText().toString();

        // The year column is set only for a value that is neither empty nor "0"; parseInt expects
        // the field to hold digits.
        if (!year.equals("0") && !year.equals("")) {
            values.put(MediaStore.Audio.AudioColumns.YEAR,
                    Integer.parseInt(year));
        }
        Log.v("appdebug",
                audio_id
                        + " addMetaData "
                        + year
                        + " "
                        + checkNull(et_artist.getText().toString())
                        );

        // Updates only the row found in getSong; if none was found, audio_id is still 0.
        String[] args = new String[] { String.valueOf(audio_id) };

        ContentResolver mCr = getContentResolver();
        mCr.update(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "_id=?",
                args);

        writeId3Tags();
        // Only with a picked image: the album's art row is deleted, then a row pointing at the
        // image path is inserted for the same album_id; deleted holds the count removed.
        if(meta_imgpath!=null){
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        ContentValues albumValues = new ContentValues();
        albumValues.put("album_id", album_id);
        albumValues.put("_data",meta_imgpath.toString());

        int deleted = MetaDataActivity.this.getContentResolver().delete(
                ContentUris.withAppendedId(sArtworkUri, album_id), null, null);

        Uri newuri = mCr.insert(sArtworkUri, albumValues);
        Log.v("appdebug",deleted+"uri res " + newuri + " newuri");
        }

        // Observers of the file's URI are notified both before and after the scan request.
        getContentResolver().notifyChange(
                Uri.fromFile(new File(outputFileString)), null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // use Media Scanner to scan single file. file variable is path to mp3 file of type File
        	Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        	File file = new File(outputFileString);
        	Uri contentUri = Uri.fromFile(file);
        	mediaScanIntent.setData(contentUri);
        	sendBroadcast(mediaScanIntent);
        } else {
          // older devices: trigger a rescan through the media mounted broadcast
         sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ outputFileString)));
        }
                getContentResolver().notifyChange(
                Uri.fromFile(new File(outputFileString)), null);

    }
 
    /**
     * Rewrites the ID3 tags in place from the form fields. If the read fails, the file is left as
     * it is. Errors are printed, not passed up; a failed write is also told to the user.
     */
    public void writeId3Tags() {
        File src = new File(outputFileString);
        MusicMetadataSet src_set = null;
        try {
            src_set = new MyID3().read(src);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (src_set == null) {
            Log.v("NULL", "NULL");
        } else {
            try {
                // Reading the existing artist and album only feeds the log; an error here does not
                // stop the write below.
                IMusicMetadata metadata = src_set.getSimplified();
                String artist = metadata.getArtist();
                String album = metadata.getAlbum();
                Log.v("artist", artist + "");
                Log.v("album", album + " ");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The new metadata comes only from the form fields; the picked image is not written
            // into the tags.
            MusicMetadata meta = new MusicMetadata("name");
            meta.setSongTitle(checkNull(et_title.getText().toString()));
            meta.setAlbum(checkNull(et_album.getText().toString()));
            meta.setArtist(checkNull(et_artist.getText().toString()));
            meta.setGenre(checkNull(et_genre.getText().toString()));
            meta.setYear(checkNull(et_year.getText().toString()));

            Log.v("NULL", "meta_imgpath " + meta_imgpath);

            try {
                // Writes meta into src, using the tag set read above.
                new MyID3().update(src, src_set, meta);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Toast.makeText(MetaDataActivity.this, "Tags not written", Toast.LENGTH_SHORT).show();
            } catch (ID3WriteException e) {
                e.printStackTrace();
                Toast.makeText(MetaDataActivity.this, "Tags not written", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(MetaDataActivity.this, "Tags not written", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_music is consumed here with no action; other items go to the base class.
        if (id == R.id.action_music) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are not checked; any result carrying a selectedImages list is
        // used.
        if (data == null){
           
        }else {
            ArrayList<MediaModel> selectedImages = data
            .getParcelableArrayListExtra("selectedImages");
            if (selectedImages == null){
                
            }else {
           
                mCurrentSelectedImages = data.getParcelableArrayListExtra("selectedImages");
                if(mCurrentSelectedImages.size()>0){
                 // Each entry with a url replaces meta_imgpath and starts its own thumbnail load,
                 // so the last such entry decides which art is saved.
                 for (MediaModel selImage : mCurrentSelectedImages) {
               
                String url = selImage.url;
                    Log.v("appdebug", selImage.url+" "+url);
                    if (url != null) {
                    meta_imgpath =
        					new File(url);
                    txt_image_name.setText("" + meta_imgpath.getName());
                    
                    DisplayMetrics displaymetrics = getResources()
                    .getDisplayMetrics();
            	     int mWidth = displaymetrics.widthPixels;
            	     android.widget.RelativeLayout.LayoutParams layoutParams = 
                 	        (android.widget.RelativeLayout.LayoutParams)thumb_video_top.getLayoutParams();
                 	// Changes the height and width to the specified *pixels*
                 	layoutParams.width = mWidth/3;
                 	layoutParams.height = mWidth/3;
            	     
                    ImageLoadAsync asyn = new ImageLoadAsync(MetaDataActivity.this,
                    thumb_video_top, mWidth/3,selImage);
                    thumb_video_top.setBackground(null);
                    // Loads the image on MediaAsync's thread pool into thumb_video_top at that
                    // size, off the main thread.
                    asyn.executeOnExecutor(MediaAsync.THREAD_POOL_EXECUTOR,url);

                    }

                 }
                } 
                
               }
               }
        }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose:
                // Sets the shared chooser flags to images only before opening the picker with
                // request code 1.
                MediaChooserConstants.showImage = true;
                MediaChooserConstants.showVideo = false;
                startActivityForResult(new Intent(MetaDataActivity.this,
                        BucketHomeFragmentActivity.class), 1);
                break;

            case R.id.btn_ok:
                File mp3file = new File(outputFileString);
                // Nothing is saved unless a file exists at outputFileString; otherwise a toast
                // says so.
                if (mp3file.exists()) {
                    addMetaData();
                    final MaterialDialog alertDialog = MediaChooserConstants.getMaterialDialog(MetaDataActivity.this);

                    try{alertDialog.show();}catch(Exception e){}
                  
                    // The dialog stays up for 3000 ms after the save, then the activity finishes.
                    handlerscan.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.cancel();
                            MetaDataActivity.this.finish();
                        }
                    }, 3000);
                    // dismissMetaPage is set right after the save, before the delayed finish runs.
                    dismissMetaPage = true;
                } else {
                    Toast.makeText(MetaDataActivity.this, "Mp3 Not Available ", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btn_cancel:
                finish();
                break;
        }

    }
    
    /**
     * Field initializers run when the activity is constructed, so handlerscan exists before any
     * click even though it is declared last.
     */
    private final Handler handlerscan = new Handler();
}
