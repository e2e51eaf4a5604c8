/*
 * Keeps at most one progress dialog alive through a static reference. While one is referenced,
 * showDialog does nothing, so a second call's message is ignored; dismissDialog closes the dialog
 * and clears the reference. The dismiss listener also clears it when the user cancels the dialog,
 * so however the dialog closes, the next showDialog builds a new one.
 */
package dev.env.videotomp3.widget;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtils {

    private static MaterialDialog progressDialog;


    public static  enum DialogType {
        PROGRESS_DIALOG
    }

    public static void showDialog(DialogType type, Activity mContext, String mess) {
        switch (type) {
            case PROGRESS_DIALOG:
                if (progressDialog == null) {
                    progressDialog = new MaterialDialog.Builder(mContext)
                            .cancelable(true)
                            .content(mess)
                            .progress(true, 0)
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Cancelled with back, or dismissed: the next one may show.
                                    if (progressDialog == dialog) {
                                        progressDialog = null;
                                    }
                                }
                            })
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

                // A dialog closed some other way has cleared the reference itself.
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
