package dev.env.videotomp3.device;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Device stand-in: the device's equalizer (a shadow listed in robolectric.properties). Five bands
 * with their centre frequencies in milliHertz and a level range in millibels; keeps the levels
 * that are set, for every Equalizer on the device's output, and counts the Equalizers that it
 * holds until they are released. With supported false the device has no equalizer and the
 * constructor throws; bands may make it a device with fewer bands, which refuses a level for a
 * band that it lacks.
 */
@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowAudioEffect {

    public static boolean supported = true;
    /** How many of them the device holds: made and not released. */
    public static int held;
    private boolean released;
    private static final int[] CENTER_FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};
    public static short bands = (short) CENTER_FREQUENCIES.length;
    private static short[] levels = new short[CENTER_FREQUENCIES.length];

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        if (!supported) {
            throw new UnsupportedOperationException("no equalizer on this device");
        }
        held++;
    }

    @Implementation
    protected void native_release() {
        if (!released) {
            released = true;
            held--;
        }
    }

    @Implementation
    protected short getNumberOfBands() {
        return bands;
    }

    @Implementation
    protected short getNumberOfPresets() {
        return 0;
    }

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[]{-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTER_FREQUENCIES[band];
    }

    @Implementation
    protected short getBandLevel(short band) {
        return levels[band];
    }

    @Implementation
    protected void setBandLevel(short band, short level) {
        if (band >= bands) {
            throw new IllegalArgumentException("AudioEffect: bad parameter value");
        }
        levels[band] = level;
    }

    /** A new device: TestAppMain's boot. */
    public static void resetDevice() {
        supported = true;
        held = 0;
        bands = (short) CENTER_FREQUENCIES.length;
        levels = new short[CENTER_FREQUENCIES.length];
    }
}
