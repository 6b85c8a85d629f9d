// Stand-in for the drag-sort list library's controller (DragSortController, the list's float view manager and touch
// listener), called under its minified name m1.a_2: a touch on a row's drag handle starts a drag on m1.c_2.
package m1;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

public class a_2 implements View.OnTouchListener {

    private final c_2 list;
    private int dragHandleId;
    private int dragInitMode;
    private int downPos = AdapterView.INVALID_POSITION;
    private int downY;
    private boolean dragging;

    public a_2(c_2 list) {
        this.list = list;
    }

    /** setDragHandleId */
    public void m(int id) {
        dragHandleId = id;
    }

    /** setDragInitMode: 0 starts the drag on touching the handle, any other mode once the finger moves. */
    public void n(int mode) {
        dragInitMode = mode;
    }

    /** onDragFloatView: may change the floating row's position (its top left corner) while it follows the touch. */
    public void c(View floatView, Point position, Point touch) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = handlePosition(x, y);
                downY = y;
                if (downPos != AdapterView.INVALID_POSITION && dragInitMode == 0) {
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
