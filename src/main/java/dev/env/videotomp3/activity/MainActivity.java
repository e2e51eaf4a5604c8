/*
 * Runs the video-to-MP3 flow. The user picks a video in BucketHomeFragmentActivity, and convert
 * builds an ffmpeg command and hands it to ConvertService with the video's duration. The screen
 * then follows the service only through broadcasts. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it keeps hearing them while the screen is paused. Some state is
 * shared through statics. PROGRESS_TITLE is set before the service starts and read when its
 * show-dialog broadcast arrives. RUN_IN_BG follows whether the screen is in front.
 * outputFileString stays set from the last convert until the success broadcast adds it to the
 * media store.
 */
package dev.env.videotomp3.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import dev.env.videotomp3.MediaChooserConstants;
import dev.env.videotomp3.MediaModel;
import dev.env.videotomp3.R;
import dev.env.videotomp3.helper.FileHelper;
import dev.env.videotomp3.helper.MarshMallowPermission;
import dev.env.videotomp3.main.BaseWizard;
import dev.env.videotomp3.service.ConvertService;
import dev.env.videotomp3.service.MusicService;

import java.io.File;
import java.util.ArrayList;

/**
 * The start screen: picks a video and converts it to MP3 through ConvertService, whose broadcasts
 * it hears for as long as it exists; opens the MP3 list and the equalizer.
 */
public class MainActivity extends BaseWizard implements View.OnClickListener {

    /**
     * Package-visible so tests can inspect it. Null until the service asks for the dialog, and set
     * back to null once it is dismissed. Progress updates that arrive while it is null are
     * dropped.
     */
    MaterialDialog progressDialog;

    private final BroadcastReceiver convertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConvertService.ACTION_SHOW_DIALOG.equals(action)) {
                showProgressDialog();
            } else if (ConvertService.ACTION_UPDATE_PROGRESS.equals(action)) {
                if (progressDialog != null) {
                    progressDialog.setProgress(intent.getIntExtra("progress", 0));
                }
            } else if (ConvertService.ACTION_DISMISS_DIALOG.equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else if (ConvertService.ACTION_OPERATION_DONE.equals(action)) {
                // Uses the path from the most recent convert call, since the broadcast carries no
                // file name.
                FileHelper.addMediaEntry(MainActivity.this, outputFileString);
                Toast.makeText(MainActivity.this, "MP3 created", Toast.LENGTH_SHORT).show();
            } else if (ConvertService.ACTION_OPERATION_FAILED.equals(action)) {
                Toast.makeText(MainActivity.this, "MP3 creation failed", Toast.LENGTH_SHORT).show();
            } else if (ConvertService.ACTION_OPERATION_CANCELLED.equals(action)) {
                Toast.makeText(MainActivity.this, "MP3 creation cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_select_video).setOnClickListener(this);
        findViewById(R.id.btn_my_mp3).setOnClickListener(this);
        findViewById(R.id.btn_equalizer).setOnClickListener(this);
        new MarshMallowPermission(this).commonPermissionForApp();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConvertService.ACTION_SHOW_DIALOG);
        filter.addAction(ConvertService.ACTION_UPDATE_PROGRESS);
        filter.addAction(ConvertService.ACTION_DISMISS_DIALOG);
        filter.addAction(ConvertService.ACTION_OPERATION_DONE);
        filter.addAction(ConvertService.ACTION_OPERATION_FAILED);
        filter.addAction(ConvertService.ACTION_OPERATION_CANCELLED);
        registerReceiver(convertReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A static on ConvertService that is false while this screen is in front. The tests show
        // the service reporting through its notification while the flag is true.
        ConvertService.RUN_IN_BG = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConvertService.RUN_IN_BG = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Unregistering in onPause instead would lose the
        // end-of-conversion broadcasts sent while the screen is behind.
        unregisterReceiver(convertReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_video:
                // Must be set before the chooser starts, because the chooser reads these flags in
                // its onCreate. Hiding images makes every row a video, so the result always comes
                // back under "selectedVideos".
                MediaChooserConstants.showImage = false;
                MediaChooserConstants.showVideo = true;
                startActivityForResult(new Intent(this, BucketHomeFragmentActivity.class), 1);
                break;
            case R.id.btn_my_mp3:
                startActivity(new Intent(this, Mp3Activity.class));
                break;
            case R.id.btn_equalizer:
                startService(new Intent(this, MusicService.class));
                startActivity(new Intent(this, EQActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Any OK result with data is read, and cancelling the
        // chooser returns here with nothing to do.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<MediaModel> videos = data.getParcelableArrayListExtra("selectedVideos");
        if (videos != null && videos.size() > 0) {
            // Only the first picked video is converted.
            convert(videos.get(0).url);
        }
    }

    /**
     * Writes the video's audio as an MP3 of the same name in the destination folder.
     */
    void convert(String videoPath) {
        // The folder comes from the "dest_folder_app" setting, which defaults to VideoToMp3App on
        // external storage. mkdirs is needed because ffmpeg will not create the output's parent
        // folder.
        File folder = new File(PreferenceManager.getDefaultSharedPreferences(this).getString("dest_folder_app",
                Environment.getExternalStorageDirectory().toString() + "/VideoToMp3App"));
        folder.mkdirs();
        String name = new File(videoPath).getName();
        // Strips the last extension only: "clip.mp4" becomes "clip" and "a.b.mp4" becomes "a.b".
        // For ".hidden" the dot is at index 0, so the name is kept whole.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        outputFileString = new File(folder, name + ".mp3").getAbsolutePath();
        // Set before starting the service, because showProgressDialog reads it only when the
        // service's show-dialog broadcast arrives.
        ConvertService.PROGRESS_TITLE = name + ".mp3";
        // "-y" overwrites an earlier MP3 of the same name, "-vn" drops the video stream, and the
        // audio is encoded at 256 kb/s. ffmpeg chooses the MP3 format from the ".mp3" extension.
        String[] cmd = {"-y", "-i", videoPath, "-vn", "-b:a", "256k", outputFileString};
        startService(new Intent(this, ConvertService.class)
                .putExtra("source", ConvertService.SOURCE_ACTIVITY_MAIN)
                .putExtra("cmd", cmd)
                .putExtra("duration", videoDuration(videoPath)));
    }

    /**
     * Reads the media store's duration, in milliseconds, for the row whose DATA equals the path.
     * It returns 0 when the video is not indexed or the query gives no cursor.
     */
    private long videoDuration(String videoPath) {
        long duration = 0;
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DURATION}, MediaStore.Video.Media.DATA + "=?",
                new String[]{videoPath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                duration = cursor.getLong(0);
            }
            cursor.close();
        }
        return duration;
    }

    private void showProgressDialog() {
        // A determinate bar from 0 to 100 that back and outside taps cannot close. The Cancel
        // button stops ConvertService, and the dialog is then cleared when the dismiss broadcast
        // arrives.
        progressDialog = new MaterialDialog.Builder(this)
                .title(ConvertService.PROGRESS_TITLE)
                .content("Converting to MP3")
                .progress(false, 100, true)
                .cancelable(false)
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        stopService(new Intent(MainActivity.this, ConvertService.class));
                    }
                })
                .show();
    }
}
