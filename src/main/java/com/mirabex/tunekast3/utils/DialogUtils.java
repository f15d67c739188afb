/*
 * Builds Android alert dialogs with one or two buttons and links each button, and the cancel path,
 * to optional Runnable callbacks. All single-button message boxes go through the five-argument
 * showMessageBox, where tapping OK and cancelling both close the box and run the same callback.
 * The yes/no dialog runs its callbacks directly on the click. The OK/Cancel dialog instead passes
 * them to h.post and returns the dialog without showing it, so its caller must call show().
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.utils.StringUtils;

public class DialogUtils {
    /**
     * With no callback, closing the box does nothing beyond dismissing it.
     */
    public static AlertDialog showMessageBox(Context ctx, String title, String message) {
        return showMessageBox(ctx, title, message, (Runnable)null);
    }

    /**
     * The cancelable flag controls whether the back key can close the box without pressing OK.
     */
    public static AlertDialog showMessageBox(Context ctx, String title, String message, boolean cancelable) {
        return showMessageBox(ctx, title, message, cancelable, (Runnable)null);
    }

    /**
     * Cancelable by default, so pressing back runs okRunnable just as OK does.
     */
    public static AlertDialog showMessageBox(Context ctx, String title, String message, Runnable okRunnable) {
        return showMessageBox(ctx, title, message, true, okRunnable);
    }

    /**
     * The cancel listener runs okRunnable as well, so the caller gets one callback however the box
     * is closed, as long as cancelable is true.
     */
    public static AlertDialog showMessageBox(Context ctx, String title, String message, boolean cancelable, final Runnable okRunnable) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        if(StringUtils.isNotEmpty(title)) {
            b.setTitle(title);
        }

        b.setMessage(message).setCancelable(cancelable).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(okRunnable != null) {
                    okRunnable.run();
                }

            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if(okRunnable != null) {
                    okRunnable.run();
                }

            }
        });
        // The view lookup below must come after show(), because the dialog's content views are
        // only built once it is shown.
        AlertDialog dlg = b.show();
        // Looks up a view by a fixed numeric id and changes that view's gravity.
        TextView textView = (TextView)dlg.findViewById(16908299);
        textView.setGravity(1);
        return dlg;
    }

    /**
     * Returns the dialog created but not shown. A button is added only when its label is
     * non-empty, so passing "" for negativeButton gives a one-button dialog.
     */
    public static AlertDialog showOkCancelMessageBox(Context ctx, String title, String message, String positiveButton, String negativeButton, final boolean useCancelToCancel, final Runnable okRunnable, final Runnable cancelRunnable, final HandlerWrapper h) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        if(!TextUtils.isEmpty(title)) {
            b.setTitle(title);
        }

        if(!TextUtils.isEmpty(message)) {
            b.setMessage(message);
        }

        b.setCancelable(true);
        if(!TextUtils.isEmpty(positiveButton)) {
            b.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if(okRunnable != null) {
                        // Hands the callback to h instead of running it inside the click handler.
                        h.post(okRunnable);
                    }

                }
            });
        }

        if(!TextUtils.isEmpty(negativeButton)) {
            b.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if(cancelRunnable != null) {
                        h.post(cancelRunnable);
                    }

                }
            });
        }

        // useCancelToCancel decides which callback a cancel runs. For example, when it is false,
        // tapping outside or pressing back posts okRunnable.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if(useCancelToCancel) {
                    if(cancelRunnable != null) {
                        h.post(cancelRunnable);
                    }
                } else if(okRunnable != null) {
                    h.post(okRunnable);
                }

            }
        });
        AlertDialog dlg = b.create();
        // Touching outside the dialog cancels it, which fires the cancel listener above.
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    /**
     * With a null title, no title is set.
     */
    public static AlertDialog showMessageBox(Context ctx, String message) {
        return showMessageBox(ctx, (String)null, message, (Runnable)null);
    }

    public static AlertDialog showMessageBox(Context ctx, String message, Runnable okRunnable) {
        return showMessageBox(ctx, (String)null, message, okRunnable);
    }

    /**
     * Pressing OK or cancelling the box both finish the given activity.
     */
    public static AlertDialog showMessageBoxAndFinish(String message, final Activity activity) {
        return showMessageBox(activity, (String)null, message, new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Title and message are checked only for null, so an empty string is still set. Both No and
     * cancel run noOrCancelRunnable.
     */
    public static AlertDialog showCancelableYesNoDialog(Context ctx, String title, String message, final Runnable yesRunnable, final Runnable noOrCancelRunnable) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        if(title != null) {
            b.setTitle(title);
        }

        if(message != null) {
            b.setMessage(message);
        }

        b.setCancelable(true);
        b.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(yesRunnable != null) {
                    yesRunnable.run();
                }

            }
        });
        b.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if(noOrCancelRunnable != null) {
                    noOrCancelRunnable.run();
                }

            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if(noOrCancelRunnable != null) {
                    noOrCancelRunnable.run();
                }

            }
        });
        AlertDialog dlg = b.show();
        TextView textView = (TextView)dlg.findViewById(16908299);
        textView.setGravity(1);
        return dlg;
    }
}
