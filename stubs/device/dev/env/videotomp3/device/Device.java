package dev.env.videotomp3.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.env.videotomp3.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Device stand-in: the start (mvn test -Dtest=Device). Boots the device, copies the videos named
 * by -Dvideos=a.mp4,b.mp4 into its storage (without them it makes a short one with ffmpeg) and
 * scans them, starts MainActivity as the launcher does, prints the texts on the screen and saves
 * the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        String videos = System.getProperty("videos", "");
        if (videos.isEmpty()) {
            scan(context, makeVideo(new File(movies, "sample.mp4"), 2));
        }
        for (String video : videos.split(",")) {
            if (!video.isEmpty()) {
                File copy = new File(movies, new File(video).getName());
                Files.copy(new File(video).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                scan(context, copy);
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("screen: target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Makes a video of the given length with the device's ffmpeg: a picture, and a tone that ends a
     * tenth of a second earlier, as the sound of a video often does.
     */
    public static File makeVideo(File video, int seconds) throws IOException, InterruptedException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + (seconds - 0.1),
                video.getAbsolutePath()).inheritIO().start();
        if (ffmpeg.waitFor() != 0) {
            throw new IOException("ffmpeg could not make " + video);
        }
        return video;
    }

    /** Scans the file into the media store, as the device's media scanner does. */
    public static Uri scan(Context context, File file) {
        return context.getContentResolver().call(Uri.parse("content://media"), "scan_file",
                file.getAbsolutePath(), null).getParcelable(Intent.EXTRA_STREAM);
    }
}
