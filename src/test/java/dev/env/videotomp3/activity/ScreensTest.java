/*
 * Smoke test that the list, the popup and the tag editor each open without finishing. The popup
 * and the editor get intents with the extras they read, pointing at a path for which this test
 * creates no file.
 */
package dev.env.videotomp3.activity;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import dev.env.videotomp3.OnDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void theScreensOpen() throws Exception {
        final Mp3Activity list = Robolectric.buildActivity(Mp3Activity.class).setup().get();
        // The list counts as ready once its background load has set mp3_list.
        OnDevice.until(() -> list.mp3_list != null);
        assertFalse(list.isFinishing());
        Intent popup = new Intent().putExtra("image", "1").putExtra("title", "song")
                .putExtra("size", "1KB").putExtra("path", "/sdcard/VideoToMp3App/song.mp3");
        assertFalse(Robolectric.buildActivity(PopupActivity.class, popup).setup().get().isFinishing());
        Intent tags = new Intent().putExtra("path", "/sdcard/VideoToMp3App/song.mp3");
        assertFalse(Robolectric.buildActivity(MetaDataActivity.class, tags).setup().get().isFinishing());
    }
}
