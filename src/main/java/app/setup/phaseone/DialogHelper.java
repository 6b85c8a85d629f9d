/*
 * Three public entry points that all funnel into one private builder. They differ only in whether
 * an icon or a dismiss listener is passed, and each returns the dialog already shown.
 */
package app.setup.phaseone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs of the setup screens: an optional icon, a title, a message and an OK button.
 * The dismiss listener, when given, runs the follow-up once the dialog is closed.
 */
public class DialogHelper {

    public static AlertDialog showAlert(Context context, String title, String message,
            DialogInterface.OnDismissListener dismissListener) {
        // Icon 0 means no icon; show skips setIcon for it.
        return show(context, 0, title, message, dismissListener);
    }

    public static AlertDialog showDialog(Context context, int iconRes, String title, String message) {
        return show(context, iconRes, title, message, null);
    }

    public static AlertDialog showDialogWithDismissListener(Context context, int iconRes, String title,
            String message, DialogInterface.OnDismissListener dismissListener) {
        return show(context, iconRes, title, message, dismissListener);
    }

    private static AlertDialog show(Context context, int iconRes, String title, String message,
            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (dismissListener != null) {
            builder.setOnDismissListener(dismissListener);
        }
        return builder.show();
    }
}
