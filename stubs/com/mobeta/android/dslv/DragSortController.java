// Stand-in for the drag-sort list library's controller (com.mobeta.android.dslv.DragSortController, the list's float
// view manager and touch listener): a touch on a row's drag handle starts a drag on the DragSortListView.
package com.mobeta.android.dslv;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Only sorting by drag is imitated here: the library's controller can also remove rows by fling or
 * click, and this stub has no code for that.
 */
public class DragSortController implements View.OnTouchListener {

    /** Drag init mode: the drag starts on touching the handle. */
    public static final int ON_DOWN = 0;

    private final DragSortListView list;
    private int dragHandleId;
    private int dragInitMode;
    private int downPos = AdapterView.INVALID_POSITION;
    private int downY;
    private boolean dragging;

    public DragSortController(DragSortListView list) {
        this.list = list;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    /** ON_DOWN starts the drag on touching the handle, any other mode once the finger moves. */
    public void setDragInitMode(int mode) {
        // Any mode other than ON_DOWN waits in onTouch for the finger to move past the touch slop.
        // The library also has ON_LONG_PRESS, which starts the drag on a long press; this stub has
        // no such path.
        dragInitMode = mode;
    }

    /** May change the floating row's position (its top left corner) while it follows the touch. */
    public void onDragFloatView(View floatView, Point position, Point touch) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = handlePosition(x, y);
                downY = y;
                if (downPos != AdapterView.INVALID_POSITION && dragInitMode == ON_DOWN) {
                    dragging = list.startDrag(downPos, x, y);
                }
                return downPos != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && downPos != AdapterView.INVALID_POSITION
                        && Math.abs(y - downY) > ViewConfiguration.get(list.getContext()).getScaledTouchSlop()) {
                    dragging = list.startDrag(downPos, x, y);
                }
                if (dragging) {
                    list.dragTo(x, y);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                if (dragging) {
                    list.dragTo(x, y);
                    list.stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                dragging = false;
                downPos = AdapterView.INVALID_POSITION;
                return wasDragging;
            default:
                return dragging;
        }
    }

    /** The position of the row whose drag handle is under (x, y), or INVALID_POSITION. */
    private int handlePosition(int x, int y) {
        int pos = list.pointToPosition(x, y);
        if (pos == AdapterView.INVALID_POSITION) {
            return pos;
        }
        View handle = list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(dragHandleId);
        if (handle == null) {
            return AdapterView.INVALID_POSITION;
        }
        int left = 0;
        int top = 0;
        for (View view = handle; view != list; view = (View) view.getParent()) {
            left += view.getLeft();
            top += view.getTop();
        }
        boolean onHandle = x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
        return onHandle ? pos : AdapterView.INVALID_POSITION;
    }
}
