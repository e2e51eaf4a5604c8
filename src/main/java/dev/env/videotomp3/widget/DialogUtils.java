package dev.env.videotomp3.widget;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Holds at most one progress dialog app-wide in a static field.
 */
public class DialogUtils {

    private static MaterialDialog progressDialog;


    public static  enum DialogType {
        PROGRESS_DIALOG
    }

    public static void showDialog(DialogType type, Activity mContext, String mess) {
        switch (type) {
            case PROGRESS_DIALOG:
                // A dialog already showing is kept, even if it belongs to another activity or mess
                // differs.
                if (progressDialog == null) {
                    progressDialog = new MaterialDialog.Builder(mContext)
                            .cancelable(true)
                            .content(mess)
                            .progress(true, 0)
                            .show();
                }
                break;

            default:
                break;

        }

    }

    public static void dismissDialog(DialogType type) {
        switch (type) {

            case PROGRESS_DIALOG:

                // The reference is cleared only when the dialog was showing, so one closed some
                // other way blocks new ones until dismissed here.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                break;

            default:
                break;

        }
    }


}
