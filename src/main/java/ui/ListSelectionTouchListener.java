/*
 * Tracks one touch sequence at a time in instance fields. ACTION_DOWN picks the row under the
 * finger, and ACTION_MOVE becomes a horizontal drag once it passes the touch slop. ACTION_UP or
 * ACTION_CANCEL puts the row back and reports it if it went far enough. The list's scroll listener
 * must be set to getScrollListener, or paused never changes and swiping never pauses.
 */
package ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe-to-dismiss for the rows of a ListView: a row dragged sideways by more than a third of its
 * width is handed to the callback when the finger lifts. Swiping pauses while the list scrolls.
 */
public class ListSelectionTouchListener implements View.OnTouchListener {

    public interface Callback {
        boolean canSelect(int position);

        void onItemsSelected(ListView listView, int[] positions);
    }

    private final ListView listView;
    private final Callback callback;
    /**
     * Minimum travel in pixels before a move counts as a swipe, scaled for screen density.
     */
    private final int slop;
    private boolean paused;
    private float downX;
    /**
     * Adapter position of the touched row, or INVALID_POSITION when the touch hit no row or began
     * during a scroll.
     */
    private int downPosition = ListView.INVALID_POSITION;
    /**
     * Row being dragged; null means the current gesture is ignored by this listener.
     */
    private View downView;
    private boolean swiping;

    public ListSelectionTouchListener(ListView listView, Callback callback) {
        this.listView = listView;
        this.callback = callback;
        this.slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; a fling or the idle state clears the
                // flag.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = paused ? ListView.INVALID_POSITION
                        : listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (downPosition != ListView.INVALID_POSITION && callback.canSelect(downPosition)) {
                    // The list only holds views for visible rows, so the child index is the
                    // position minus the first visible position. For example, position 12 with
                    // first visible 10 is child 2.
                    downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                    downX = event.getRawX();
                } else {
                    downView = null;
                }
                // Returns false so the list still receives the down event for clicks and
                // scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downView == null) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                // Once past the slop the gesture stays a swipe even if the finger comes back, and
                // the list and its parents are asked not to intercept the rest of it.
                if (!swiping && Math.abs(dx) > slop) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    // Raw screen coordinates are used so the row's own movement does not feed back
                    // into dx.
                    downView.setTranslationX(dx);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a lifted finger can dismiss; a cancel always snaps back. swiping is only
                // set while downView is non-null, so the short-circuit keeps getWidth from a null
                // view. For example, a 900-pixel row has a threshold of 300, so a release 301
                // pixels from downX selects it.
                boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getRawX() - downX) > downView.getWidth() / 3f;
                if (downView != null) {
                    // The row is put back even when it is dismissed, so removing it is left to the
                    // callback.
                    downView.setTranslationX(0);
                }
                boolean handled = swiping;
                swiping = false;
                // State is cleared before the callback runs, so a callback that changes the list
                // starts from a fresh gesture.
                downView = null;
                if (dismiss) {
                    callback.onItemsSelected(listView, new int[]{downPosition});
                }
                // The up event is consumed only after a swipe, so a plain tap still reaches the
                // list as a click.
                return handled;
        }
        return false;
    }
}
