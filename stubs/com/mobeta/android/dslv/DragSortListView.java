// Stand-in for the drag-sort list library's list view (com.mobeta.android.dslv.DragSortListView): a ListView whose rows
// are picked up by a drag handle (through DragSortController), follow the finger and are dropped at another position.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    /** drop(from, to), adapter positions. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private DragSortController floatViewManager;
    private float floatAlpha = 1.0f;

    private View floatView;
    private View hiddenRow;
    private final Point floatLoc = new Point();
    private final Point touchLoc = new Point();
    private int srcPos = INVALID_POSITION;
    private int dropPos = INVALID_POSITION;
    private int touchOffsetY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setFloatViewManager(DragSortController manager) {
        floatViewManager = manager;
    }

    public void setFloatAlpha(float alpha) {
        floatAlpha = alpha;
    }

    /** Picks up the row at position: a copy of it floats under the finger while the row itself is hidden. */
    boolean startDrag(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || floatView != null) {
            return false;
        }
        floatView = getAdapter().getView(position, null, this);
        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        srcPos = position;
        dropPos = position;
        touchOffsetY = y - row.getTop();
        hiddenRow = row;
        row.setVisibility(INVISIBLE);
        dragTo(x, y);
        return true;
    }

    /** Moves the floating row with the finger; the row under its middle is where it will be dropped. */
    void dragTo(int x, int y) {
        if (floatView == null) {
            return;
        }
        touchLoc.set(x, y);
        floatLoc.set(0, y - touchOffsetY);
        if (floatViewManager != null) {
            floatViewManager.onDragFloatView(floatView, floatLoc, touchLoc);
        }
        int middle = floatLoc.y + floatView.getHeight() / 2;
        int count = getChildCount();
        int pos = getFirstVisiblePosition() + count - 1;
        for (int i = 0; i < count; i++) {
            if (middle < getChildAt(i).getBottom()) {
                pos = getFirstVisiblePosition() + i;
                break;
            }
        }
        dropPos = Math.max(0, Math.min(pos, getCount() - 1));
        invalidate();
    }

    /** Ends the drag; with drop the listener moves the row from where it was picked up to where it was let go. */
    void stopDrag(boolean drop) {
        if (floatView == null) {
            return;
        }
        hiddenRow.setVisibility(VISIBLE);
        hiddenRow = null;
        floatView = null;
        int from = srcPos;
        srcPos = INVALID_POSITION;
        if (drop && dropListener != null) {
            dropListener.drop(from, dropPos);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (floatAlpha * 255));
            canvas.translate(floatLoc.x, floatLoc.y);
            floatView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
