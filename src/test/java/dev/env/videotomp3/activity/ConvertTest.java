/*
 * Drives MainActivity's conversion under Robolectric against a real ffmpeg, with videos written to
 * the Movies folder. Each test starts the service from the intent the screen sent, then runs the
 * main looper until the expected broadcasts or media store rows appear. The broadcasts field
 * records the listed actions from construction onward, so it sees everything the service sends
 * during the test. The cancelled action is not in that list, so cancellation is checked through
 * its toast. A new MainActivity is built for each test, with its receiver already registered.
 */
package dev.env.videotomp3.activity;

import static dev.env.videotomp3.OnDevice.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.afollestad.materialdialogs.DialogAction;
import com.mpatric.mp3agic.Mp3File;

import dev.env.videotomp3.AppMain;
import dev.env.videotomp3.R;
import dev.env.videotomp3.OnDevice;
import dev.env.videotomp3.device.Device;
import dev.env.videotomp3.service.ConvertService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
    /** The MP3 that the clip becomes. */
    private final String mp3 = new File(Environment.getExternalStorageDirectory(), "VideoToMp3App/clip.mp3").getPath();
    /**
     * Built and set up in the field, so the screen's receiver is live before any service starts.
     */
    private final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    private final List<Intent> broadcasts = OnDevice.record(app, ConvertService.ACTION_UPDATE_PROGRESS,
            ConvertService.ACTION_SHOW_DIALOG, ConvertService.ACTION_DISMISS_DIALOG,
            ConvertService.ACTION_OPERATION_DONE, ConvertService.ACTION_OPERATION_FAILED);

    /**
     * Runs the service that the app started, as the device would: what it posts waits for the main
     * looper, which the controller's startCommand would run.
     */
    private ServiceController<ConvertService> runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Only create runs through the controller. onStartCommand is called directly so that the
        // looper stays under OnDevice.until's control.
        ServiceController<ConvertService> service = Robolectric.buildService(ConvertService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        return service;
    }

    /**
     * A video long enough for ffmpeg to run a little while: the library reads no output from a
     * process that has ended before it starts reading.
     */
    private File clip() throws Exception {
        movies.mkdirs();
        // 30 is the clip's length in seconds, and thePickedVideoBecomesAnMp3 checks the MP3
        // against 30000 ms.
        return Device.makeVideo(new File(movies, "clip.mp4"), 30);
    }

    @Test
    public void thePickedVideoBecomesAnMp3() throws Exception {
        // Scanning puts the clip in the media store, so the chooser lists it and videoDuration can
        // find its length.
        Device.scan(app, clip());
        main.get().findViewById(R.id.btn_select_video).performClick();
        OnDevice.pickFirstInChooser(main.get());
        runStartedService();
        // Waits for the dismiss broadcast and for the MP3's media store row, which the screen adds
        // only when the success broadcast arrives.
        OnDevice.until(() -> has(broadcasts, ConvertService.ACTION_DISMISS_DIALOG) && OnDevice.audioRows(app, mp3).getCount() == 1);

        assertEquals("MP3 created", ShadowToast.getTextOfLatestToast());
        // Allows 200 ms of slack for MP3 framing.
        assertEquals(30000, new Mp3File(mp3).getLengthInMilliseconds(), 200);
        int percents = 0;
        for (Intent update : broadcasts) {
            if (ConvertService.ACTION_UPDATE_PROGRESS.equals(update.getAction())) {
                int percent = update.getIntExtra("progress", -1);
                assertTrue("percent " + percent, percent >= 0 && percent <= 100);
                percents++;
            }
        }
        assertTrue(percents > 0);
        // The dialog is either gone, set to null by the dismiss broadcast, or no longer showing.
        assertFalse(main.get().progressDialog != null && main.get().progressDialog.isShowing());
    }

    @Test
    public void aFileThatFfmpegCantReadFails() throws Exception {
        movies.mkdirs();
        File broken = new File(movies, "broken.mp4");
        FileWriter writer = new FileWriter(broken);
        writer.write("not a video");
        writer.close();
        // Calls convert directly, skipping the chooser. The file is not scanned, so the duration
        // sent to the service is 0.
        main.get().convert(broken.getPath());
        runStartedService();
        OnDevice.until(() -> has(broadcasts, ConvertService.ACTION_DISMISS_DIALOG));

        assertTrue(has(broadcasts, ConvertService.ACTION_OPERATION_FAILED));
        assertEquals("MP3 creation failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsFfmpeg() throws Exception {
        movies.mkdirs();
        // 120 seconds is long enough that ffmpeg is still running when Cancel is clicked.
        File video = Device.makeVideo(new File(movies, "long.mp4"), 120);
        Device.scan(app, video);
        main.get().convert(video.getPath());
        ServiceController<ConvertService> service = runStartedService();
        OnDevice.until(() -> main.get().progressDialog != null);
        main.get().progressDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Robolectric only records stopService, so the test destroys the service itself on the
        // next line.
        assertEquals(ConvertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Waits for the ffmpeg process to end and for the cancelled toast.
        OnDevice.until(() -> !AppMain.getInstance().getFFMPEG().isFFmpegCommandRunning()
                && "MP3 creation cancelled".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(has(broadcasts, ConvertService.ACTION_OPERATION_DONE));
    }

    @Test
    public void inTheBackgroundTheNotificationShowsTheProgress() throws Exception {
        File video = clip();
        Device.scan(app, video);
        main.get().convert(video.getPath());
        runStartedService();
        // Home while the progress dialog shows.
        OnDevice.until(() -> main.get().progressDialog != null);
        // Pausing the screen sets ConvertService.RUN_IN_BG, but the receiver stays registered.
        main.pause();
        assertTrue(ConvertService.RUN_IN_BG);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final int[] progress = {0};
        OnDevice.until(() -> {
            // Notification 101 carries the progress. The loop keeps the highest value seen,
            // because the last one may be replaced by the final text.
            Notification shown = shadowOf(notifications).getNotification(101);
            if (shown != null) {
                progress[0] = Math.max(progress[0], shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
            return has(broadcasts, ConvertService.ACTION_DISMISS_DIALOG);
        });

        assertTrue(progress[0] > 0);
        assertEquals("MP3 created", shadowOf(notifications).getNotification(101).extras.getString(Notification.EXTRA_TEXT));
        main.resume();
        assertFalse(ConvertService.RUN_IN_BG);
        // Back in front: the screen heard the end while behind.
        assertFalse(main.get().progressDialog != null && main.get().progressDialog.isShowing());
        OnDevice.until(() -> OnDevice.audioRows(app, mp3).getCount() == 1);
    }

    @Test
    public void aConversionAskedWhileOneRunsFails() throws Exception {
        File video = clip();
        // Neither convert here is followed by a scan, so both send a duration of 0.
        main.get().convert(video.getPath());
        runStartedService();
        OnDevice.until(() -> AppMain.getInstance().getFFMPEG().isFFmpegCommandRunning());
        main.get().convert(video.getPath());
        ServiceController<ConvertService> second = runStartedService();
        // The second request fails because the shared FFmpeg instance is still running the first
        // command.
        OnDevice.until(() -> has(broadcasts, ConvertService.ACTION_OPERATION_FAILED));
        // Home, and then the service that ran nothing ends.
        main.pause();
        second.destroy();
    }

    @Test
    public void ffmpegTimeStampsAreMilliseconds() {
        ConvertService service = Robolectric.buildService(ConvertService.class).get();
        // 1 h, 2 min and 3.23 s give 3600000 + 120000 + 3000 + 230 = 3723230 ms.
        assertEquals(3723230, service.getDuration("01:02:03.23"));
        // A stamp without its fields counts as done: the whole duration.
        ReflectionHelpers.setField(service, "totalTime", 5000L);
        assertEquals(5000, service.getDuration("N/A"));
    }
}
