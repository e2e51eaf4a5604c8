package dev.env.videotomp3;

import android.app.Application;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

/**
 * The application: holds the one FFmpeg that ConvertService runs its commands on, and loads the
 * library's binary at start.
 */
public class AppMain extends Application {

    private static AppMain instance;
    private FFmpeg ffmpeg;

    public static AppMain getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns null until the application's onCreate has run and
        // gives the same instance to every caller afterwards.
        instance = this;
        ffmpeg = FFmpeg.getInstance(this);
        try {
            // On a device the library does not support, this is only logged, and getFFMPEG still
            // returns the FFmpeg.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler());
        } catch (FFmpegNotSupportedException e) {
            Log.v("robin", "error:" + e.toString());
        }
    }

    public FFmpeg getFFMPEG() {
        return ffmpeg;
    }
}
