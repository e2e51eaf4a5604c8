package dev.env.videotomp3.device;

import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Device stand-in: the device's bass boost (a shadow listed in robolectric.properties), keeping
 * the strength that is set, for every BassBoost on the device's output, and counts the ones that
 * it holds until they are released. With supported false the device has none and the constructor
 * throws.
 */
@Implements(BassBoost.class)
public class DeviceBassBoost extends ShadowAudioEffect {

    public static boolean supported = true;
    /** How many of them the device holds: made and not released. */
    public static int held;
    private boolean released;
    private static short strength;

    @Implementation
    protected void __constructor__(int priority, int audioSession) {
        if (!supported) {
            throw new UnsupportedOperationException("no bass boost on this device");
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
    protected boolean getStrengthSupported() {
        return true;
    }

    @Implementation
    protected short getRoundedStrength() {
        return strength;
    }

    @Implementation
    protected void setStrength(short strength) {
        DeviceBassBoost.strength = strength;
    }

    /** A new device: TestAppMain's boot. */
    public static void resetDevice() {
        supported = true;
        held = 0;
        strength = 0;
    }
}
