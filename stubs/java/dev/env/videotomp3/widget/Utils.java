package dev.env.videotomp3.widget;

import android.app.Activity;

/**
 * Stand-in for the ad service: the app's screens ask for a banner ad here. No ad network is
 * rebuilt, so it loads no banner and shows nothing.
 */
public class Utils {

    public static void loadBannerAd(Activity activity) {
    }
}
