/*
 * Lays out seven per-day schedule editors in a three-column grid of square cells sized from the
 * screen width. addWeekdays first sets the static cellSize and cellPadding, then builds each day
 * view and places it with columnX and rowY, so positions depend on that call having run.
 * viewSizeProperty lets an animator resize a child square by routing through its parent's
 * setViewSize.
 */
package app.lanvaza;

import android.content.Context;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.dominion.mapping.ModeSchedule;

public class EditScheduleLayoutView extends FrameLayout {

    public EditScheduleLayoutView(Context context) {
        super(context);
    }

    private View createDayView(int day, List<ModeSchedule> schedules, int maxIntervals) {
        ScheduleEditView dayView = new ScheduleEditView(getContext(),day,schedules, maxIntervals);
        dayView.setX(columnX(day));
        dayView.setY(rowY(day));
        return dayView;
    }

    /**
     * Static, so shared by every instance; these defaults hold only until addWeekdays overwrites
     * them.
     */
    public static int cellSize = 300;
    public static int cellPadding = 50;

    public void addWeekdays(Map<Integer, List<ModeSchedule>> modeSchedules, int maxIntervals) {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;

        cellSize = (int) (widthPixels * 0.3);
        // For widthPixels 1080: cellSize = 324 and padding = (1080 - 972) / 6 = 18.
        cellPadding = (widthPixels - 3*cellSize) / 6;

        Log.d("EditScheduleLayoutView", "addWeekdays: size=" + cellSize + ", padding=" + cellPadding + ", widthPixels=" + widthPixels);

        for (int i = 0; i < 7; i++) {
            List<ModeSchedule> schedule = modeSchedules.get(i);
            // A day missing from the map still gets an editor, backed by an empty list.
            if (schedule == null) schedule = Collections.emptyList();
            View v = createDayView(i, schedule, maxIntervals);
            addView(v, cellSize, cellSize);
        }
    }

    public float columnX(int day) {
        // Day 4 is in column 1; with the 1080-pixel example that gives 36 + 342 = 378.
        return cellPadding*2 + (day % 3) * (cellSize + cellPadding);
    }

    public float rowY(int day) {
        // Days 0-2 fill row 0 and days 3-5 fill row 1, so day 6 sits alone in row 2.
        return (day / 3) * (cellSize + cellPadding);
    }

    public final static Property<View, Integer> viewSizeProperty = new Property<View, Integer>(Integer.class, "viewSize") {
        @Override
        public Integer get(View object) {
            return object.getLayoutParams().width;
        }

        @Override
        public void set(View object, Integer value) {
            // Requires the view's parent to be an EditScheduleLayoutView, or the cast throws
            // ClassCastException.
            EditScheduleLayoutView p = (EditScheduleLayoutView) object.getParent();
            p.setViewSize(object, value);
        }
    };

    public void setViewSize(View v, int size) {
        // Fresh default params replace the old ones, so the child becomes a square of the given
        // size.
        LayoutParams lp = generateDefaultLayoutParams();
        lp.width = size;
        lp.height = size;
        updateViewLayout(v, lp);
    }

}
