package dev.env.videotomp3;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * What BucketHomeFragmentActivity lists, set by the screen that opens it.
 */
public class MediaChooserConstants {
    /**
     * Static and never reset here, so each opener sets both before starting the chooser or
     * inherits the previous opener's choice.
     */
    public static boolean showImage = true;
    public static boolean showVideo = true;

    /** An indeterminate progress dialog, built but not shown. */
    public static MaterialDialog getMaterialDialog(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .content("Please wait...")
                .progress(true, 0)
                .build();
    }
}
