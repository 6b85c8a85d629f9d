package com.obronex.shared.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.util.Refreshable;

/**
 * Snapping list selector. The row spanning the vertical middle counts as selected, and the top and
 * bottom thirds are faded out in draw().
 */
public class ScrollSelectorView extends ListView implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Log tag constant.
     */
    public static final String TAG = ScrollSelectorView.class.getName();

    /**
     * Interface for classes that want to be notified when an item in the list has been
     * selected.
     */
    public interface SelectionListener {

        /**
         * Called when an item in the list has been selected.
         *
         * @param position Position of the item that has been selected.
         */
        void onItemSelected(int position);
    }

    /**
     * Paint used to draw disabled list overlay.
     */
    private Paint disabledPaint = new Paint();

    /**
     * Paint used to draw top gradient.
     */
    private Paint topFadePaint;

    /**
     * Paint used to draw bottom gradient.
     */
    private Paint bottomFadePaint;

    /**
     * Flag set whenever the list is scrolling by touch event, not flinging.
     */
    private boolean touchScrolling;

    /**
     * Target position of the touch scroll.
     */
    private int targetPosition;

    /**
     * Flag set when snap should be performed in next computeScroll call.
     */
    private boolean snapPending;

    /**
     * Callback to refresh the state of this view.
     */
    private Refreshable stateController;

    /**
     * Listener to be notified about selection.
     */
    private SelectionListener selectionListener;

    /**
     * Delay for notifying the selection listener.
     */
    private long notifyDelay;

    /**
     * A non-null runnable keeps track of the pending listener call.
     */
    private Runnable pendingNotify;

    public ScrollSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An offscreen software layer lets the DST_OUT paints in draw() erase only this list's own
        // pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Goes through super because this class's own setOnScrollListener ignores every listener.
        super.setOnScrollListener(this);
        setOnItemClickListener(this);
    }

    /**
     * Called lazily from the first draw, so the gradients use the height at that moment and are
     * not rebuilt on later size changes.
     */
    private void initPaints(Canvas canvas) {
        // DST_OUT erases in proportion to source alpha. For a height of 600 the top is fully
        // erased from 0 to 100 and fades back to untouched at 200.
        LinearGradient gradient = new LinearGradient(0, this.getHeight() * 0.5f / 3.0f, 0, this.getHeight() / 3.0f, 0xffffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        topFadePaint = new Paint();
        topFadePaint.setAntiAlias(true);
        topFadePaint.setShader(gradient);
        topFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Mirror of the top fade. For a height of 600 it is untouched at 400 and fully erased from
        // 500 to 600.
        gradient = new LinearGradient(0, canvas.getHeight() * 2.0f / 3.0f, 0, canvas.getHeight() * 2.5f / 3.0f, 0x00ffffff, 0xffffffff, Shader.TileMode.CLAMP);
        bottomFadePaint = new Paint();
        bottomFadePaint.setAntiAlias(true);
        bottomFadePaint.setShader(gradient);
        bottomFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Opaque DST_OUT fully erases whatever it covers, so a disabled list shows only its middle
        // band.
        disabledPaint.setColor(0xffffffff);
        disabledPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override // ListView
    public void computeScroll() {
        super.computeScroll();

        // The snap is requested here rather than in onScrollStateChanged. Clearing the flag keeps
        // it to a single 300 ms scroll.
        if (snapPending) {
            smoothScrollToPositionFromTop(targetPosition, 0, 300);
            snapPending = false;
        }
    }

    @Override // ListView
    public void draw(Canvas canvas) {
        // The list must be drawn first, since DST_OUT can only erase what is already on the
        // canvas.
        super.draw(canvas);

        if (topFadePaint == null) {
            initPaints(canvas);
        }

        float topH = getHeight() / 3.0f;
        float bottomH = topH * 2.0f;

        if (isEnabled()) {
            canvas.drawRect(0, 0, getWidth(), topH, topFadePaint);
            canvas.drawRect(0, bottomH, getWidth(), getHeight(), bottomFadePaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), topH, disabledPaint);
            canvas.drawRect(0, bottomH, getWidth(), getHeight(), disabledPaint);
        }
    }

    /**
     * Disabled implementation that prevents clients from setting a scroll listener to this list
     * view since we need to keep track of scrolling. The selection listener of this class
     * is used instead.
     */
    @Override
    public void setOnScrollListener(OnScrollListener li) {
    }

    /**
     * True during a touch scroll, or while a delayed selection callback has been posted but not
     * yet run.
     */
    public boolean hasPendingSelection() {
        return touchScrolling || pendingNotify != null;
    }

    /**
     * The delay is in milliseconds and is passed to postDelayed. The listener may be null, in
     * which case no notification is made.
     */
    public void setSelectionListener(SelectionListener listener, long delay) {
        this.selectionListener = listener;
        notifyDelay = delay;
    }

    public int getSelectedPosition() {
        int firstVisible = getFirstVisiblePosition();
        int lastVisible = getLastVisiblePosition();

        // Rows are compared in list-relative coordinates: each child's screen Y minus the list's
        // own screen Y.
        int middle = getHeight() / 2;

        int[] loc = new int[2];
        this.getLocationOnScreen(loc);

        int listOffset = loc[1];

        // A row whose edge lies exactly on the middle does not match, because both comparisons are
        // strict.
        for (int i = firstVisible; i <= lastVisible; i++) {
            View child = getChildAt(i - firstVisible);
            if (child != null) {
                child.getLocationOnScreen(loc);

                int from = loc[1];
                int to = from + child.getHeight();

                Log.d(TAG, "getSelectedPosition: " + i + ": middle=" + middle + ", from/to=" + (from - listOffset) + "/" + (to - listOffset));

                // the child spanning the vertical middle of the list is the selected one
                if (from -listOffset < middle && to - listOffset > middle) {
                    Log.d(TAG, "getSelectedPosition: returning " + i);
                    return i;
                }
            } else {
                Log.d(TAG, "getSelectedPosition: no child at " + i);
            }
        }

        Log.d(TAG, "getSelectedPosition: returning " + 0);
        // Also returned when no row spans the middle, for example on an empty list, so it cannot
        // be told apart from position 0.
        return 0;
    }

    @Override
    public boolean isEnabled() {
        if (stateController != null) {
            // With a controller set, the list counts as enabled only while the controller also
            // reports refreshing. This choice selects the overlay used in draw().
            return super.isEnabled() && stateController.isRefreshing();
        } else {
            return super.isEnabled();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Centers the tapped row. For a 600 px list and a 100 px row the offset is 250, so the row
        // spans 250 to 350 around the middle at 300.
        int offset = getHeight() / 2 - view.getHeight() / 2;
        int duration = 100;

        smoothScrollToPositionFromTop(position, offset, duration);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The controller is refreshed only for finger-driven scrolling, not during a fling alone.
        if (touchScrolling && stateController != null) {
            stateController.refresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        final int selected;

        Log.d(TAG, "onScrollStateChanged: scrollState=" + scrollState);

        switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                Log.d(TAG, "onScrollStateChanged: touch");
                touchScrolling = true;
                if (touchScrolling) {
                    pendingNotify = null;
                }
                // fall through
            case SCROLL_STATE_FLING:
                Log.i(TAG, "onScrollStateChanged: fling");
                break;
            case SCROLL_STATE_IDLE:
                // Snap to whichever row shows more of itself. For a 100 px row with top -30 and
                // bottom 70 the first row wins; with top -60 and bottom 40 the next one does.
                if (touchScrolling) {
                    View firstChild = view.getChildAt(0);
                    if (firstChild != null) {
                        if (Math.abs(firstChild.getTop()) < Math.abs(firstChild.getBottom())) {
                            targetPosition = view.getFirstVisiblePosition();
                        } else {
                            targetPosition = view.getFirstVisiblePosition() + 1;
                        }
                        snapPending = true;
                    }
                }

                Log.d(TAG, "onScrollStateChanged: scrolling=" + touchScrolling + ", notifying " + getSelectedPosition());

                // Captured now, before the snap runs in the next computeScroll.
                selected = getSelectedPosition();

                // The listener is notified after a delay, unless a new touch scroll drops the pending notification.
                pendingNotify = new Runnable() {

                    @Override
                    public void run() {
                        // Only the most recently posted runnable still matches. Older ones, or one
                        // dropped by a new touch scroll, do nothing.
                        if (pendingNotify == this) {
                            if (selectionListener != null) {
                                selectionListener.onItemSelected(selected);
                            }
                            pendingNotify = null;
                        }
                    }
                };
                ScrollSelectorView.this.postDelayed(pendingNotify, notifyDelay);

                touchScrolling = false;
                break;
        }
    }

    public void setStateController(Refreshable controller) {
        stateController = controller;
    }

    public void setGradientColor(int color) {
    }

}
