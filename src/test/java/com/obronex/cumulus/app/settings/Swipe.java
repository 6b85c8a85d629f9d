/*
 * Test fixture that drives list rows with synthetic touch events and reads back the rows and the
 * undo bar. Row positions are adapter positions. row and rows idle the main looper, so updates the
 * list has posted are applied before anything is read.
 */
package com.obronex.cumulus.app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.List;

/** Test fixture: a finger swiping a list row away, the undo bar, the rows shown. */
public final class Swipe {

    public static void row(ListView list, int position) {
        // Only rows that are on screen can be swiped, because the child index is derived from the
        // first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger runs from 10 px inside the left edge, through the middle, to 10 px inside the
        // right edge at the row's vertical centre, 10 ms per step.
        float[] xs = {10, list.getWidth() / 2f, list.getWidth() - 10};
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, xs[2], y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The undo bar's button while the bar is shown, else null. */
    public static TextView undoButton() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The undo bar may sit in a window of its own, so every root view is searched and the
        // first one where it is shown is returned.
        for (String name : windows.getViewRootNames()) {
            View undo = windows.getRootView(name).findViewById(R.id.undo);
            if (undo != null && undo.isShown()) return (TextView) undo;
        }
        return null;
    }

    public static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Reading rows through the adapter includes rows that are off screen; every row must
        // contain R.id.textView.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textView)).getText().toString());
        }
        return rows;
    }
}
