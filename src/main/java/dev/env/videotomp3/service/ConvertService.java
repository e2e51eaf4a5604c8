/*
 * Runs one ffmpeg command per start and reports on it in two ways: broadcasts whose actions are
 * the ACTION_ constants, and, while RUN_IN_BG is set, a single status notification. onStart reads
 * the command, the media length in milliseconds and the source screen from the intent extras, then
 * hands the command to runCommand. The ffmpeg callbacks turn each "time=" output line into a
 * percentage through getDuration. The start callback must call prepareBGNotification before any
 * work* or update method touches the notification. Destroying the service broadcasts a
 * cancellation and kills any running ffmpeg process.
 */
package dev.env.videotomp3.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import dev.env.videotomp3.AppMain;
import dev.env.videotomp3.R;
import dev.env.videotomp3.activity.MainActivity;
import dev.env.videotomp3.activity.MixerActivity;

import java.io.File;
import java.io.IOException;

public class ConvertService extends Service {
    /**
     * Static title, read both when the notification is built and on every progress update, so a
     * value set during a run shows at the next update.
     */
    public static String PROGRESS_TITLE;

    /**
     * Each broadcast carries one of these as its action; only ACTION_UPDATE_PROGRESS also carries
     * an int "progress" extra.
     */
    public static final String ACTION_SHOW_DIALOG = "1";
    public static final String ACTION_UPDATE_PROGRESS = "2";
    public static final String ACTION_DISMISS_DIALOG = "3";
    public static final String ACTION_OPERATION_DONE = "4";
    public static final String ACTION_OPERATION_FAILED = "5";
    public static final String ACTION_OPERATION_CANCELLED="6";


    /**
     * Values of the "source" extra, which pick the activity the notification opens.
     */
    public static final int SOURCE_ACTIVITY_MAIN = 1;
    public static final int SOURCE_ACTIVITY_MIX = 2;
    /**
     * Every notify call uses this one id, so each progress update, result or cancellation replaces
     * the one before instead of stacking.
     */
    private final int BG_NOTE_ID = 101;
    /**
     * Static and read at each ffmpeg callback, not once per command, so switching it mid-run
     * decides whether later progress and the result reach the notification.
     */
    public static boolean RUN_IN_BG=false;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private PendingIntent contentIntent;

    private int CURRENT_SOURCE_ACTIVITY;

    private String[] cmdString;
    /**
     * Media length in milliseconds from the "duration" extra, default 0; the denominator of every
     * percentage.
     */
    private long totalTime;







    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("robin", "onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.v("robin", "onStart");
        // A service restarted by the system can be handed a null intent, and then no command runs;
        // a non-null intent must carry extras.
        if(intent!=null){
            Bundle bundle = intent.getExtras();
            CURRENT_SOURCE_ACTIVITY=bundle.getInt("source");
            cmdString = bundle.getStringArray("cmd");
            totalTime=bundle.getLong("duration",0);
            runCommand(cmdString);
        }else{
            Log.v("robin","intent is null");
        }

    }



    @Override
    public boolean stopService(Intent name) {
        Log.v("robin","convert service stopService");
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("robin","convert service onDestroy");
        // The cancelled notification is only shown in background mode, and only when
        // prepareBGNotification has built mBuilder, i.e. ffmpeg started for this service.
        if(RUN_IN_BG && mBuilder != null){
            workCancelled();
        }
        // Sent on every destroy, including after a successful run, so receivers hear "cancelled"
        // whenever the service stops.
        Intent in = new Intent();
        in.setAction(ACTION_OPERATION_CANCELLED);
        sendBroadcast(in);

        // Stops an ffmpeg process that is still running when the service is stopped early.
        AppMain.getInstance().getFFMPEG().killRunningProcesses();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    public void runCommand(String[] cmd) {
        Log.v("robin", "runCommand");
        try {
            // The outcome arrives through the handler's callbacks, not as a result of execute.
            AppMain.getInstance().getFFMPEG().execute(cmd, new ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.v("robin", "onStart");
                    Intent in = new Intent();
                    in.setAction(ACTION_SHOW_DIALOG);
                    sendBroadcast(in);
                    // Builds mBuilder and mNotifyManager before any progress or result arrives,
                    // because the later notification methods use them without a null check.
                    prepareBGNotification();
                }

                @Override
                public void onProgress(String msg) {
                    Log.v("robin", "msg:" + msg);
                    if (msg.contains("time=")) {
                        // Takes the text after the first "time=" up to the first space after the
                        // last one; for a status line such as "... time=00:01:00.00 bitrate=..."
                        // this is "00:01:00.00".
                        String timeStamp = msg.substring(msg.indexOf("time=") + 5, msg.indexOf(' ', msg.lastIndexOf("time=") + 1));
                        long completedTime = getDuration(timeStamp);
                        // Example: totalTime 120000 and completedTime 60000 give 0.5 * 100 = 50;
                        // the result is not clamped, so an output time past the stated duration
                        // yields more than 100.
                        int per = Math.round((float) (((double) completedTime / totalTime) * 100));
                        Intent in = new Intent();
                        in.setAction(ACTION_UPDATE_PROGRESS);
                        in.putExtra("progress", per);
                        sendBroadcast(in);
                        if(RUN_IN_BG){
                            updateBGNotification(per);
                        }
                    }
                }

                @Override
                public void onFailure(String msg) {
                    Log.v("robin", "onFailure");
                    Intent in = new Intent();
                    in.setAction(ACTION_OPERATION_FAILED);
                    sendBroadcast(in);
                    if(RUN_IN_BG){
                        workFailed();
                    }
                }

                @Override
                public void onSuccess(String msg) {
                    Log.v("robin", "onSuccess");
                    Intent in = new Intent();
                    in.setAction(ACTION_OPERATION_DONE);
                    sendBroadcast(in);

                    if(RUN_IN_BG){
                        workDoneNotification();
                    }
                }

                @Override
                public void onFinish() {
                    Log.v("robin", "onFinish");
                    Intent in = new Intent();
                    in.setAction(ACTION_DISMISS_DIALOG);
                    // Sent as a broadcast of its own, so the dialog closes whatever the result
                    // was.
                    sendBroadcast(in);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Log.v("robin", "error:" + e.toString());
            // This command does not run, and its activity hears that it failed; the service
            // stays for the command that does run.
            Intent in = new Intent();
            in.setAction(ACTION_OPERATION_FAILED);
            sendBroadcast(in);
        }
    }

    /**
     * Returns the container's duration metadata in milliseconds; parseLong throws if the key is
     * missing. The retriever is released either way.
     */
    public long getVideoLength(String path) throws IOException {
        long timeInMillisec = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(new File(path)));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Long.parseLong(time);
        } finally {
            retriever.release();
        }

        return timeInMillisec;
    }

    /**
     * Parses ffmpeg's "HH:MM:SS.cc" into milliseconds, e.g. "00:01:02.50" gives 62500, the
     * fraction being a decimal fraction of a second. Fewer than three fields returns the full
     * totalTime, i.e. 100%.
     */
    public long getDuration(String timeStamp) {
        long time = 0;
        String[] tokens = timeStamp.split(":");
        if (tokens.length < 3) {
            time = totalTime;
        } else {
            int hours = Integer.parseInt(tokens[0]);
            int minutes = Integer.parseInt(tokens[1]);
            String[] newTokens = tokens[2].split("\\.");
            int seconds = Integer.parseInt(newTokens[0]);
            // The digits after the dot are read as a decimal fraction, so "05.5" and "05.50" both
            // give 500 ms.
            int millisec = Math.round(Float.parseFloat("0." + newTokens[1]) * 1000);
            time = (hours * 60 * 60 * 1000L) + (minutes * 60 * 1000) + (seconds * 1000) + millisec;

        }
        return time;

    }


    /**
     * Only prepares the builder; nothing is posted until a progress update or a result calls
     * notify.
     */
    public void prepareBGNotification() {
        Log.v("robin", "showBGNotification");
        mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        // There is no default branch: for any other source value, contentIntent keeps its previous
        // value, which is null in a new service instance.
        switch (CURRENT_SOURCE_ACTIVITY) {
            case SOURCE_ACTIVITY_MAIN:
                contentIntent = PendingIntent.getActivity(this,
                        0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;

            case SOURCE_ACTIVITY_MIX:
                contentIntent = PendingIntent.getActivity(this,
                        0, new Intent(this, MixerActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                break;
        }

        mBuilder.setContentTitle(PROGRESS_TITLE)
                .setContentText("working...")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_launcher);

    }

    /**
     * setProgress(0, 0, false) removes the bar and leaves only the text; the two result methods
     * below do the same.
     */
    public void workFailed() {
        mBuilder.setContentText("MP3 creation failed")
                .setProgress(0, 0, false);
        mNotifyManager.notify(BG_NOTE_ID, mBuilder.build());
    }

    public void workCancelled(){
        mBuilder.setContentText("MP3 creation cancelled")
                .setProgress(0, 0, false);
        mNotifyManager.notify(BG_NOTE_ID, mBuilder.build());
    }
    public void workDoneNotification(){
        mBuilder.setContentText("MP3 created")
                .setProgress(0, 0, false);
        mNotifyManager.notify(BG_NOTE_ID, mBuilder.build());
    }

    public void updateBGNotification(int progress) {
        Log.v("robin", "updateBGNotification");
        mBuilder.setContentTitle(PROGRESS_TITLE);
        // A determinate bar out of 100; a value over 100 from onProgress is passed on unchanged.
        mBuilder.setProgress(100, progress, false);
        mNotifyManager.notify(BG_NOTE_ID, mBuilder.build());
    }







}
