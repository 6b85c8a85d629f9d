/*
 * Relative layout that can take touches away from its children. While enabled it intercepts every
 * touch; while disabled with lockAndAcceptClicks set, an intercepted touch becomes a click on the
 * pane itself.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GlassPaneView extends RelativeLayout {

    private boolean lockAndAcceptClicks;

    public GlassPaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getLockAndAcceptClicks() {
        return lockAndAcceptClicks;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Once intercepted, the gesture goes to this pane's onTouchEvent instead of its children.
        if (this.isEnabled())
            return true;

        if (getLockAndAcceptClicks()) {
            // Forward the touch as a click on this view:
            callOnClick();
            return true;
        }
        else {
            return super.onInterceptTouchEvent(event);
        }
    }


    public void setLockAndAcceptClicks(boolean lockAndAcceptClicks) {
        this.lockAndAcceptClicks = lockAndAcceptClicks;
    }
}
