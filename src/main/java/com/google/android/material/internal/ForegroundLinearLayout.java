package com.google.android.material.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.R;

/**
 * A LinearLayout that draws one drawable over its content and children after the normal draw pass.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {
    /**
     * Should we apply the foreground drawable over padding? By default, we do.
     */
    protected boolean foregroundInPadding = true;
    /**
     * Drawable used as a foreground.
     */
    private Drawable foreground;
    /**
     * Gravity constant for foreground.
     */
    private int foregroundGravity = Gravity.FILL;
    /**
     * Whether the view shall (re)apply bounds to the foreground drawable.
     */
    boolean foregroundBoundsChanged = false;
    /**
     * Rectangle containing the bounds of the view.
     */
    private final Rect selfBounds = new Rect();
    /**
     * Rectangle used to lay out the overlay drawable on top of the view.
     */
    private final Rect overlayBounds = new Rect();

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array =
            ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Gravity is read before setForeground so that the FILL check inside setForeground sees
        // the styled value.
        foregroundGravity =
            array.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, foregroundGravity);
        final Drawable d = array.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (d != null) {
            setForeground(d);
        }
        // Read after setForeground; its value only matters at the next bounds update in draw.
        foregroundInPadding =
            array.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        array.recycle();
    }

    // Draw on top of the view.
    @Override
    public void draw(Canvas canvas) {
        // super.draw paints background, content and children first, so the foreground lands on top
        // of all of them.
        super.draw(canvas);
        if (foreground != null) {
            // Bounds are recomputed only after a layout change or resize; clearing the flag first
            // lets later frames reuse them.
            if (foregroundBoundsChanged) {
                foregroundBoundsChanged = false;
                // Sizes come from the view's frame, so bounds are in local coordinates starting at
                // 0,0.
                int w = getRight() - getLeft();
                int h = getBottom() - getTop();
                if (foregroundInPadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    // Example: a 200x100 view with 10 px padding on every side gives
                    // (10,10,190,90).
                    selfBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(),
                        h - getPaddingBottom());
                }
                // With FILL the drawable stretches over the whole rectangle; other gravities place
                // it at its intrinsic size inside it.
                Gravity.apply(foregroundGravity, foreground.getIntrinsicWidth(),
                    foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    /**
     * Return the overlay drawable used to draw on top of the view.
     */
    @Override
    public Drawable getForeground() {
        return foreground;
    }

    /**
     * Returns the gravity used to position/stretch the foreground drawable.
     */
    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // OR keeps a pending request from onSizeChanged when this layout pass reports no change.
        foregroundBoundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        foregroundBoundsChanged = true;
    }

    /**
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful drawables take the view's pressed, focused and similar states.
        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
        }
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (foreground != null) {
            foreground.setHotspot(x, y);
        }
    }

    /**
     * Sets the foreground.
     *
     * @param drawable The drawable to be drawn on top of the children.
     */
    @Override
    public void setForeground(Drawable drawable) {
        // Same instance: nothing to detach or lay out again.
        if (foreground == drawable) {
            return;
        }
        if (foreground != null) {
            // The old drawable is detached and its scheduled frames removed so it can no longer
            // redraw or animate this view.
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }
        foreground = drawable;
        if (drawable != null) {
            // A ViewGroup skips draw() by default; that must be turned off for the foreground to
            // show, and back on when there is none.
            setWillNotDraw(false);
            // The callback lets the drawable request redraws and frames; verifyDrawable must
            // accept it for those to apply.
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            if (foregroundGravity == Gravity.FILL) {
                Rect padding = new Rect();
                drawable.getPadding(padding);
            }
        } else {
            setWillNotDraw(true);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Describes how the foreground is positioned. A missing horizontal or vertical
     * part defaults to START or TOP.
     *
     * @param gravity See {@link Gravity}
     */
    @Override
    public void setForegroundGravity(int gravity) {
        if (foregroundGravity != gravity) {
            // Example: passing only CENTER_VERTICAL stores CENTER_VERTICAL | START.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }
            foregroundGravity = gravity;
            if (foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidation and scheduling requests from the foreground would be ignored.
        return super.verifyDrawable(who) || (who == foreground);
    }
}
