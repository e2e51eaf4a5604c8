/*
 * Tests EQActivity and MusicService under Robolectric against DeviceEqualizer and DeviceBassBoost.
 * Those two classes have static switches for support and band count and a count of held effects.
 * Each test reads the effects back through its own Equalizer or BassBoost on session 0, so the
 * assertions depend on those instances seeing the levels that the screen or service set. The held
 * counts at the end show that the screen or service released its own effects, leaving only those
 * the test created.
 */
package dev.env.videotomp3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.env.videotomp3.R;
import dev.env.videotomp3.device.DeviceBassBoost;
import dev.env.videotomp3.device.DeviceEqualizer;
import dev.env.videotomp3.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the bar from code rather than by touch, so the screen must act on changes that do not
     * come from the user.
     */
    private static void slide(EQActivity screen, int bar, int progress) {
        ((SeekBar) screen.findViewById(bar)).setProgress(progress);
    }

    @Test
    public void theBarsSetTheDevicesBandsAndBass() {
        Equalizer device = new Equalizer(0, 0);
        // Set beforehand so that the later 400 shows the bar wrote the level rather than leaving
        // an old value.
        device.setBandLevel((short) 1, (short) -100);
        ActivityController<EQActivity> controller = Robolectric.buildActivity(EQActivity.class).setup();
        EQActivity screen = controller.get();
        slide(screen, R.id.seekBar2, 20);
        slide(screen, R.id.seekBarBass, 50);

        String[] labels = {"60Hz", "230Hz", "910Hz", "3600Hz", "14000Hz"};
        int[] views = {R.id.textViewBand1, R.id.textViewBand2, R.id.textViewBand3, R.id.textViewBand4, R.id.textViewBand5};
        for (int band = 0; band < 5; band++) {
            assertEquals(labels[band], ((TextView) screen.findViewById(views[band])).getText().toString());
        }
        // Each step of the 30 is a thirtieth of the device's range of 3000 mB.
        assertEquals(400, device.getBandLevel((short) 1));
        assertEquals(500, new BassBoost(0, 0).getRoundedStrength());
        screen.findViewById(R.id.button_player).performClick();
        assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(screen).getNextStartedActivity().getAction());
        controller.destroy();
        // Only the test's own effects are left.
        assertEquals(1, DeviceEqualizer.held);
        assertEquals(1, DeviceBassBoost.held);
    }

    @Test
    public void onAThreeBandDeviceTheLaterBarsDoNothing() {
        // Set before the screen is built, so the screen sees three bands when it sets up.
        DeviceEqualizer.bands = 3;
        EQActivity screen = Robolectric.buildActivity(EQActivity.class).setup().get();
        slide(screen, R.id.seekBar5, 20);

        // The fifth label stays empty, and sliding its bar causes no error.
        assertEquals("", ((TextView) screen.findViewById(R.id.textViewBand5)).getText().toString());
    }

    @Test
    public void withoutEffectsOrPlayerTheScreenOpensAndDoesNothing() {
        DeviceEqualizer.supported = false;
        DeviceBassBoost.supported = false;
        // Robolectric then fails startActivity when nothing resolves the intent, so the player
        // button takes its no-player path.
        shadowOf(app).checkActivities(true);
        EQActivity screen = Robolectric.buildActivity(EQActivity.class).setup().get();
        slide(screen, R.id.seekBar1, 30);
        slide(screen, R.id.seekBarBass, 100);
        screen.findViewById(R.id.button_player).performClick();

        assertEquals("No music player found", ShadowToast.getTextOfLatestToast());

        assertEquals("", ((TextView) screen.findViewById(R.id.textViewBand1)).getText().toString());
        // Support is turned back on so that fresh effects can be read: both at 0 show the bars and
        // button changed nothing.
        DeviceEqualizer.supported = true;
        DeviceBassBoost.supported = true;
        assertEquals(0, new Equalizer(0, 0).getBandLevel((short) 0));
        assertEquals(0, new BassBoost(0, 0).getRoundedStrength());
    }

    @Test
    public void musicServiceRaisesTheBandsForTenSecondsThenStops() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_equalizer).performClick();
        assertEquals(EQActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        Equalizer device = new Equalizer(0, 0);
        short lowest = device.getBandLevelRange()[0];

        // The level is already one step up before the first second passes, then rises one step per
        // second.
        for (int tick = 1; tick <= 10; tick++) {
            assertEquals(lowest + tick, device.getBandLevel((short) 4));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After ten seconds band 0 is also ten steps above the lowest level, and the service has
        // stopped itself.
        assertEquals(lowest + 10, device.getBandLevel((short) 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Only the test's own Equalizer is still held after the service is destroyed.
        assertEquals(1, DeviceEqualizer.held);
    }
}
