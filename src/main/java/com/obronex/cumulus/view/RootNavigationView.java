package com.obronex.cumulus.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import app.dominion.mapping.HeatingController;

import com.obronex.shared.view.GlassPaneView;
import com.obronex.smartapp.R;

/**
 * Horizontal scroller over three screens: MENU at 0, then CIRCLE, then ROOMS. It snaps to one of
 * them after every drag. Positions are read from the layout on the first usable measure.
 */
public class RootNavigationView extends HorizontalScrollView {

    public static enum Screen { MENU, CIRCLE, ROOMS }

    private Screen active = Screen.CIRCLE;

    private int targetScrollX;
    private GlassPaneView glassPane;
    private int listWidth;
    private Runnable scrollChangeListener;

    private boolean snapping = false;

    private int circlePosition;

    private int roomsPosition;

    public RootNavigationView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    /**
     * diff is targetScrollX minus the current scroll, so a positive value means a drag toward
     * MENU. Moves go at most one screen at a time. With an 800 px list, a drag under 100 px snaps
     * back.
     */
    private void handleSwipe(int diff) {


            // Do the snap to new screen:

            if (Math.abs(diff) < listWidth / 8) {

                // Slight swipe: Just snap back
                Log.d("RootNavigationView", "Slight swipe, snapping back.");
                smoothScrollTo(targetScrollX, 0);

            }
            else {

                // Real swipe: Snap to new position

                Log.d("RootNavigationView", "Real swipe, snapping to new position.");

                if (diff > 0) {
                    // Right
                    if (active == Screen.CIRCLE)
                        navigateTo(Screen.MENU, true);
                    else
                        navigateTo(Screen.CIRCLE, true);

                }
                else {
                    // Left
                    if (active == Screen.MENU)
                        navigateTo(Screen.CIRCLE, true);
                    else
                        navigateTo(Screen.ROOMS, true);
                }

            }


    }


    private void setupClickListeners() {

        findViewById(R.id.main_rooms_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Show room menu:
                navigateTo(Screen.ROOMS, true);

            }
        });

        findViewById(R.id.main_menu_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Show menu:
                navigateTo(Screen.MENU, true);

            }
        });

        // Return to center view when full screen overlay is tapped
        glassPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTo(Screen.CIRCLE, true);
            }
        });

    }

    public int positionOf(Screen screen) {

        switch(screen) {

            case CIRCLE:
                return circlePosition;

            case ROOMS:
                return roomsPosition;

        }

        return 0;  // MENU sits at the start of the scroll range

    }

	// Makes it possible for main activity's onBackPressed method to change position to the circle
	public void resetToCircle() {

		// This also forces CIRCLE from any screen while the heating controller is not ready.
		if (active == Screen.MENU || !HeatingController.getInstance().isReady()) {
			navigateTo(Screen.CIRCLE, false);
		}

	}

    public void navigateTo(Screen screen, boolean smooth) {

        active = screen;

        targetScrollX = positionOf(active);

        // snapping is set only when a scroll will happen; onScrollChanged, which clears it, is not
        // called otherwise.
        if (getScrollX() != targetScrollX) {

            snapping = true;

            if (smooth)
                smoothScrollTo(targetScrollX, 0);
            else
                scrollTo(targetScrollX, 0);

        }

        // Off CIRCLE the pane locks, so a tap on it returns to CIRCLE through the listener above.
        // glassPane is null until the first initialisation.
        if (glassPane != null)
            glassPane.setLockAndAcceptClicks(active != Screen.CIRCLE);

    }

    public Screen getActive() {
        return active;
    }

    public Runnable getOnScrollChangeListener() {
        return scrollChangeListener;
    }

    // Don't allow touch on child view during snapping
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends the rest of the gesture to this view, so children get no touches
        // mid-snap.
        if (snapping) {
            Log.d("RootNavigationView", "onInterceptTouchEvent, snapping = true");
            return true;
        }
        else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.setHorizontalScrollBarEnabled(false);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // circlePosition stays 0 until the glass pane has a left edge above 0. So this block is
        // retried on each measure until then, and after that it never runs again.
        if (circlePosition == 0) {

            Log.d("RootNavigationView", "onMeasure, initialising instance " + System.identityHashCode(this));

            View roomlist = findViewById(R.id.lanvaza_listview);

            // On first measure, find our glasspane and width, and do the needful:

            glassPane = (GlassPaneView) findViewById(R.id.glassPane);

            if ((roomlist != null) && (glassPane != null)) {

                // We need both views to be present.

                // Make sure that the views have been laid out:

                if (glassPane.getLeft() > 0) {

                    // Now do final initialisation:

                    Log.d("RootNavigationView", "onMeasure, initialising part 2");


                    glassPane.setLockAndAcceptClicks(false);

                    // For example, pane left 600 and list width 800 give CIRCLE at 600 and ROOMS
                    // at 1400.
                    circlePosition = glassPane.getLeft();
                    listWidth = roomlist.getWidth();
                    roomsPosition = circlePosition + listWidth;

                    setupClickListeners();

                    // Start with circle view.

                    Log.d("RootNavigationView", "Scroll to initial position");

                    active = Screen.CIRCLE;
                    targetScrollX = positionOf(active);
                    scrollTo(targetScrollX, 0);

                }
            }
        }



    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // The snap ends only when the scroll lands exactly on the target.
        if (targetScrollX == getScrollX()) {
            Log.d("RootNavigationView", "snap completed");
            snapping = false;
        }

        if (scrollChangeListener != null)
            scrollChangeListener.run();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!this.isEnabled())
            return false;

        // The scroll view handles the drag or fling first; the snap decision follows on ACTION_UP.
        boolean consumed = super.onTouchEvent(event);

        switch(event.getActionMasked()) {

            case MotionEvent.ACTION_UP:

                // Snap to a screen once the finger is lifted:
                if (snapping)
                    navigateTo(active, true);
                else
                    handleSwipe(targetScrollX - getScrollX());

                break;

        }

        return consumed;

    }

    public void setOnScrollChangeListener(Runnable scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    // Keep descendants from taking focus
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Returning true reports focus as handled without passing it to any child.
        return true;
    }

    // If a child requests focus, don't let it mess up the view's position
    @Override
    public void requestChildFocus(View child, View focused) {
        // do nothing
    }

}
