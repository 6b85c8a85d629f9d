/*
 * Shows a blurred, tinted copy of a bitmap that animates in and out. setSourceBitmap downscales
 * the source, turns overlay-coloured pixels transparent and starts an animator that drives
 * blurryness from 0 to 1 through setBlurryness, which invalidates the view. Each onDraw then
 * refreshes workingBitmap from blurredSource, with a RenderScript blur on API 17 and up or
 * otherwise by stacking jittered, shrunken copies, and draws it over an overlay-coloured tint.
 * fadeOutBlur clears blurredSource so later frames stop re-blurring and only fade the tint, then
 * drops workingBitmap when the fade ends.
 */
package com.obronex.shared.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.resources.ColorIds;

import java.util.Random;

public class BlurImageView extends View {

    /**
     * Animated value from 0 to 1; ObjectAnimator reaches it by the name "blurryness" through
     * getBlurryness and setBlurryness.
     */
    private float blurryness = 0f;
    /**
     * Bitmap that is actually drawn; null before the first source and after a finished fade, which
     * onDraw treats as nothing to draw.
     */
    private Bitmap workingBitmap;
    private Paint paint;
    /**
     * Downscaled, overlay-stripped source; non-null only while blurring in, and set to null by
     * fadeOutBlur.
     */
    private Bitmap blurredSource;
    private ObjectAnimator blurAnimator;
    private int width;
    private int height;
    /**
     * Legacy passes already stacked into workingBitmap; it only grows between setSourceBitmap
     * calls, so each frame adds just the missing passes.
     */
    private int iterationsCompleted;
    private Random random;
    private int pixelStep;

    /**
     * Created for the first source and reused for later ones.
     */
    private RenderScriptBlur renderScriptBlur = null;
    private int overlayColor;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class RenderScriptBlur {

        private final RenderScript renderScript = RenderScript.create(getContext());
        /**
         * Sized from blurredSource when created, so later sources handed to setInputBitmap need
         * the same dimensions for copyFrom to accept them.
         */
        private final Allocation inputAllocation = Allocation.createFromBitmap(renderScript, blurredSource, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        private final Allocation outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
        private final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        private float lastRadius = 0.0f;

        private void applyBlur() {
            // Radius runs from 0 to 8 pixels, and a change of 0.2 or less keeps the old output:
            // blurryness 0.5 then 0.52 moves the radius from 4.0 to 4.16 and skips the blur; at
            // radius 0 nothing is redone.
            float radius = 8.0f * blurryness;

            if (radius > 0.0f && Math.abs(radius - lastRadius) > 0.2f) {
                lastRadius = radius;

                blurScript.setRadius(radius);
                blurScript.setInput(inputAllocation);
                blurScript.forEach(outputAllocation);
                outputAllocation.copyTo(workingBitmap);
            }
        }

        public void setInputBitmap(Bitmap blurredSource) {
            inputAllocation.copyFrom(blurredSource);
        }
    }

    public boolean hasBlurredSource() {
        return blurredSource != null;
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private boolean supportsRenderScript() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    private Bitmap stripOverlayColor(Bitmap source) {
        // copy gives a mutable ARGB_8888 bitmap, which setPixels needs.
        Bitmap preparedBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        // Also stores the tint colour that both draw paths use.
        overlayColor = getResources().getColor(ColorIds.overlay);

        // One reused row buffer; only exact matches with the overlay colour, alpha included,
        // become transparent.
        int[] pixels = new int[preparedBitmap.getWidth()];
        for (int y=0; y < preparedBitmap.getHeight(); y++) {
            preparedBitmap.getPixels(pixels, 0, pixels.length, 0, y, pixels.length, 1);

            for (int x=0; x < pixels.length; x++) {
                if (pixels[x] == overlayColor) {
                    pixels[x] = Color.TRANSPARENT;
                }
            }

            preparedBitmap.setPixels(pixels, 0, pixels.length, 0, y, pixels.length, 1);
        }

        return preparedBitmap;
    }

    public float getBlurryness() {
        return blurryness;
    }

    public void fadeOutBlur() {
        if (hasBlurredSource()) {
            if (blurAnimator != null) blurAnimator.cancel();
            // Starts from the current value, so a fade begun mid blur-in does not jump to 1 first.
            blurAnimator = ObjectAnimator.ofFloat(this, "blurryness", new float[] { blurryness, 0.0f });
            blurAnimator.setDuration(250L);
            blurAnimator.setInterpolator(new DecelerateInterpolator(2f / 3f));
            blurAnimator.start();
            blurAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // workingBitmap is dropped only when the fade ends, so onDraw keeps drawing
                    // during it, and not when a new source cancelled the fade.
                    if (blurredSource == null) workingBitmap = null;
                }
            });
            // Clearing this at once makes both draw paths stop refreshing workingBitmap and switch
            // to their fade-out behaviour.
            blurredSource = null;
        }
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // init
        this.width = sourceBitmap.getWidth();
        this.height = sourceBitmap.getHeight();

        // Halves until the reduction reaches twice the display density: density 2 gives 4, so
        // 1000x800 becomes 500x400 and then 250x200, passed as 248x200; each halving starts from
        // the unrounded size.
        float scale = getResources().getDisplayMetrics().density * 2f;
        float scaleMultiplier = 1f;
        int newW = this.width;
        int newH = this.height;
        while (scaleMultiplier < scale) {

            // Reduce image size by 2x
            newW /= 2;
            newH /= 2;
            scaleMultiplier *= 2.0;

            // The mask rounds each side down to a multiple of 4 within 16 bits; a side that
            // reaches 0 makes createScaledBitmap throw.
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, newW & 0xfffc, newH & 0xfffc, true);
        }

        blurredSource = stripOverlayColor(sourceBitmap);

        // Init paint
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(false);
        // SRC_ATOP keeps the destination's alpha, so the bitmap shows only where the tint drawn
        // first in the draw methods has alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        workingBitmap = blurredSource.copy(Bitmap.Config.ARGB_8888, true);

        iterationsCompleted = 0;
        // A fixed seed gives the same jitter sequence for every new source.
        random = new Random(1L);
        // Jitter range for randomOffset; a source under 20 pixels wide gives 0, which
        // Random.nextInt rejects.
        pixelStep = blurredSource.getWidth() / 20;


        // Use the RenderScript blur where it is available (API 17+)
        if (supportsRenderScript()) {

            if (renderScriptBlur == null) {
                renderScriptBlur = new RenderScriptBlur();
            }

            renderScriptBlur.setInputBitmap(blurredSource);
        }

        // Cancelling first stops an older fade from still writing blurryness.
        if (blurAnimator != null) blurAnimator.cancel();
        blurAnimator = ObjectAnimator.ofFloat(this, "blurryness", new float[] { 0.0f, 1.0f });
        blurAnimator.setDuration(700L);
        blurAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        blurAnimator.start();
    }

    protected void updateWorkingCopyLegacy() {

        boolean didSomething = false;
        long startTime = SystemClock.uptimeMillis();
        Canvas canvas = new Canvas(workingBitmap);

        // blurryness between 0.0f and 1.0f
        int numberOfIterations = 5 + (int) (50 * blurryness);

        while (iterationsCompleted < numberOfIterations) {
            int iteration = ++iterationsCompleted;
            // Later passes are smaller and fainter: pass 1 uses scale 0.298 and alpha 93, pass 50
            // uses scale 0.2 and alpha 14.
            float scale = 0.3f - 0.1f * iteration / (float) 50;

            int newW = (int) (blurredSource.getWidth() * scale);
            int newH = (int) (blurredSource.getHeight() * scale);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(blurredSource, newW, newH, true);
            Rect src = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
            int numberOfDrawIterations = 1;

            float applyRandomFactor = iterationsCompleted / (float) 50;
            paint.setAlpha((int) (95.0 * (1.0 - applyRandomFactor * 0.85)));

            // Jitter grows with the pass number but never drops below a tenth of the range.
            float ratio = applyRandomFactor < 0.1f ? 0.1f : applyRandomFactor;

            for (int i = 0; i < numberOfDrawIterations; i++) {

                // Each edge moves by its own random offset, so each pass is shifted and stretched
                // a little differently before it is blended in.
                Rect dst = new Rect(
                        randomOffset(ratio),
                        randomOffset(ratio),
                        workingBitmap.getWidth() - randomOffset(ratio),
                        workingBitmap.getHeight() - randomOffset(ratio)
                );
                Log.d("BlurImageView",
                        "blurryness=" + blurryness
                                + ", iterationsCompleted=" + iterationsCompleted
                                + ", ratio=" + ratio
                                + ", src=" + src
                                + ", dst=" + dst);
                canvas.drawBitmap(scaledBitmap, src, dst, paint);
            }

            didSomething = true;
        }

        if (didSomething) {
            long endTime = SystemClock.uptimeMillis();
            Log.d("BlurImageView", "updateWorkingCopyLegacy took=" + (endTime - startTime));
        }
    }

    private int randomOffset(float ratio) {
        // Gives a value from -pixelStep/2 up to just under pixelStep/2, scaled by ratio: with
        // pixelStep 12 and ratio 0.5, nextInt gives 0 to 11, so -6 to 5, then -3 to 2 after
        // truncation.
        return (int) ((random.nextInt(pixelStep) - pixelStep / 2) * ratio);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (workingBitmap == null) return;

        if (supportsRenderScript()) {
            drawWithRenderScript(canvas);
        }
        else  {
            drawLegacy(canvas);
        }
    }

    private void drawWithRenderScript(Canvas canvas) {

        // Only re-blurs while blurring in; during a fade the last blurred bitmap is reused.
        if (blurredSource != null) renderScriptBlur.applyBlur();

        // Tint alpha is twice blurryness and capped, so it is fully opaque from 0.5 up; 0.3 gives
        // 153.
        int maskAlpha = (int) (255.0f * blurryness * 2.0f);
        if (maskAlpha > 255) {
            maskAlpha = 255;
        }

        // Replaces the overlay colour's own alpha with maskAlpha.
        canvas.drawColor((maskAlpha << 24) | (overlayColor & 0x00ffffff));

        Rect src = new Rect(0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());
        // Scales the reduced bitmap back up to the source's original size.
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawBitmap(workingBitmap, src, dst, paint);
    }

    private void drawLegacy(Canvas canvas) {
        if (blurredSource != null) updateWorkingCopyLegacy();

        int maskAlpha = (int) (255.0f * blurryness * 2.0f);
        if (maskAlpha > 255) {
            maskAlpha = 255;
        }

        canvas.drawColor((maskAlpha << 24) | (overlayColor & 0x00ffffff));
        int paintAlpha;
        if (blurredSource != null) {
            // Blurring in, alpha falls from 204 at 0 to 40 at 1; fading out it is 40.8 per unit,
            // so it starts at the same 40 and falls to 0.
            paintAlpha = (int) ((1.0f - blurryness * 0.8f) * 204.0f);
        }
        else {
            paintAlpha = (int) (blurryness * 40.800000000000004);
        }

        paint.setAlpha(paintAlpha);
        Rect src = new Rect(0, 0, workingBitmap.getWidth(), workingBitmap.getHeight());
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawBitmap(workingBitmap, src, dst, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the specs and measures a square 80% of the screen width, rounded down to a
        // multiple of 8: 1080 pixels gives 864.
        int newWidth = getResources().getDisplayMetrics().widthPixels * 8 / 10;
        setMeasuredDimension(newWidth & 0xfff8, newWidth & 0xfff8);
    }

    public void setBlurryness(float value) {
        blurryness = value;
        // Redraws on each animator step, which drives the per-frame blur refresh.
        invalidate();
    }
}
