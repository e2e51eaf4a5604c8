package dev.env.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import dev.env.videotomp3.activity.BucketHomeFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: MP3s made with ffmpeg, waiting for the device's background work, broadcasts. */
public class OnDevice {

    /**
     * Runs the main looper's due messages one at a time until the condition holds, for a minute
     * at most, the device's clock keeping up with real time meanwhile.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline uses real time, because this loop itself moves the device's clock forward.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            // One task per pass, so the condition is checked again after each one.
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                // The device's clock follows: background loopers (Picasso's) run on it.
                Thread.sleep(20);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
        }
    }

    /** Makes a one-second MP3 with the given tags ("title=Song", ...) with the device's ffmpeg. */
    public static File mp3(File mp3, String... tags) throws Exception {
        // The parent folder is created here, because ffmpeg does not create missing output
        // folders.
        mp3.getParentFile().mkdirs();
        // The lavfi sine source makes a 440 Hz, one-second tone with no input file. "-v error"
        // limits output to errors.
        List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-b:a", "64k"));
        for (String tag : tags) {
            command.add("-metadata");
            command.add(tag);
        }
        command.add(mp3.getAbsolutePath());
        // Exit code 0 means the file was made. inheritIO puts ffmpeg's errors in the test output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return mp3;
    }

    /** The media store's audio rows of the file at path. */
    public static Cursor audioRows(Context context, String path) {
        // A null projection returns every column. Callers look at the row count.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
    }

    /** Picks the first item of the chooser that opener started, and hands opener the result. */
    public static void pickFirstInChooser(Activity opener) {
        Intent choose = shadowOf(opener).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so the list is built and filled.
        Activity chooser = Robolectric.buildActivity(BucketHomeFragmentActivity.class, choose).setup().get();
        ((ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Hands the chooser's result to the opener, as the framework would for two activities
        // built separately.
        shadowOf(opener).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The broadcasts of the given actions, as they arrive. */
    public static List<Intent> record(Context context, String... actions) {
        // The receiver is never unregistered, so the list keeps filling for the rest of the test.
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    public static boolean has(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
