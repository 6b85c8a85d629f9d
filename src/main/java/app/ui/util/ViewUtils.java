/*
 * Collects static view helpers: hiding the soft keyboard, formatting a temperature with one
 * decimal and a smaller last digit, and recoloring an AlertDialog's title and dividers. The shared
 * ONE_DECIMAL_FORMAT is built once when the class loads and used by setTemperatureText.
 * applyDialogColors looks up platform view ids by name and routes the divider ids through
 * setDividerColor, which skips any id the dialog does not contain.
 */
package app.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.text.NumberFormat;

import app.theme.ColorIds;

public class ViewUtils {
    static {
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        };
    }

    /**
     * Hide the keyboard
     *
     * @param activity activity
     * @param view     any view in context.
     */
    public static void hideKeyboard(Activity activity, View view) {
        // Any view in the window works because only its window token is used; flags 0 requests no
        // special hide behaviour.
        InputMethodManager inputMgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the default locale, so the separator may be a comma; with exactly one fraction digit,
     * 21 formats as "21.0" and 21.46 as "21.5".
     */
    public static final NumberFormat ONE_DECIMAL_FORMAT = createOneDecimalFormat();

    private static NumberFormat createOneDecimalFormat() {
        NumberFormat result = NumberFormat.getNumberInstance();

        result.setMinimumFractionDigits(1);
        result.setMaximumFractionDigits(1);

        return result;
    }

    /**
     * Skips silently when the dialog has no view with this id, as when a title divider is absent
     * from the current dialog layout.
     */
    private static void setDividerColor(Resources resources, Dialog dialog, int dividerId, int color) {
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
    }

    /**
     * Create a spannable string with smaller text for the last digit before the unit. Apply size
     * with AbsoluteSizeSpan.
     *
     * @param element the element that will receive the temperature text.
     */
    public static void setTemperatureText(TextView element, double temperature) {
        String unit = "°";
        // For 21.5 this gives "21.5°", length 5, so the span below covers index 3 to 4 (end
        // exclusive), the digit "5" just before the degree sign.
        String spannedString = ONE_DECIMAL_FORMAT.format(temperature) + unit;
        SpannableString spannable = new SpannableString(spannedString);

        // The reduction is 6 dp converted to pixels; at density 2.0 a 40 px text size becomes 40 -
        // 12 = 28 px for the last digit.
        float change = 6.0f * element.getResources().getDisplayMetrics().density;
        int newSize = (int) (element.getTextSize() - change);

        spannable.setSpan(new AbsoluteSizeSpan(newSize), spannedString.length() - 2, spannedString.length() - 1, 0);
        element.setText(spannable);
    }

    /**
     * Color a alert dialog according to the current ui theme using the resources.
     */
    public static void applyDialogColors(AlertDialog dialog, Resources dialogResources) {
        // The divider ids are resolved by name through the given resources, while the title id
        // below is resolved through the dialog's own context resources.
        int dividerColor = dialogResources.getColor(ColorIds.DIVIDER_COLOR);
        setDividerColor(dialogResources, dialog,
                dialogResources.getIdentifier("android:id/titleDivider", null, null), dividerColor);
        setDividerColor(dialogResources, dialog,
                dialogResources.getIdentifier("android:id/titleDividerTop", null, null), dividerColor);

        int titleId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = (TextView) dialog.findViewById(titleId);
        if (tv != null) {
            tv.setTextColor(dialogResources.getColor(ColorIds.TITLE_COLOR));
        }
    }
}
