/*
 * Shows one help page: a text from the HelpText argument and a frame-by-frame animation chosen by
 * the HelpImage argument. createAnimator maps HelpImage 1, 2 or 3 to a fixed list of drawable
 * frames and per-frame delays; any other value yields no animator, and the image is hidden.
 * FrameAnimator plays the frames on the main thread with a self-reposting Runnable, decoding each
 * frame into one reused bitmap. The loop is started in onResume and stopped in onDestroyView.
 * onCreateView must run first because it supplies the ImageView the animator draws into.
 */
package app.setup.phaseone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronex.smartapp.R;

import java.lang.ref.SoftReference;

import app.ui.base.BaseFragment;

public class HelpImageFragment extends BaseFragment {
    /**
     * Animates an ImageView by decoding resource frames in a loop. running says whether the loop
     * should continue, and posted says whether a Runnable is already scheduled, so start() does
     * not schedule a second loop.
     */
    private class FrameAnimator {
        private Handler handler;
        private int[] frames;
        private int[] delays;
        /**
         * Index of the frame currently shown; it is -1 before the first frame so that the first
         * advance lands on 0.
         */
        private int frameIndex;
        /**
         * Held softly so the animator does not keep the view reachable; once the reference is
         * cleared, the loop ends on its next run.
         */
        private SoftReference<ImageView> viewRef;
        private boolean running;
        private boolean posted;
        /**
         * Single ARGB_8888 target sized like the first frame; every decoded frame is written into
         * it.
         */
        private Bitmap bitmap = null;
        private BitmapFactory.Options decodeOptions;

        /**
         * frames must be non-empty, and frames[0] must be a BitmapDrawable, because the cast below
         * reads its size. delays wraps with the frames, or on its own length when it is shorter.
         */
        public FrameAnimator(ImageView view, int[] frames, int[] delays) {
            this.delays = delays;
            // Main-looper handler, so every frame update touches the view on the UI thread.
            handler = new Handler(Looper.getMainLooper());
            this.frames = frames;
            frameIndex = -1;
            viewRef = new SoftReference<>(view);
            running = false;
            posted = false;

            // Shows the first frame at once, and its drawable supplies the size of the reuse
            // bitmap.
            view.setImageResource(this.frames[0]);

            int width = ((BitmapDrawable)view.getDrawable()).getBitmap().getWidth();
            int height = ((BitmapDrawable)view.getDrawable()).getBitmap().getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Every frame is decoded into the same reusable bitmap
            decodeOptions = new BitmapFactory.Options();
            // BitmapFactory reuses inBitmap only for a mutable decode, and a frame that does not
            // fit its allocation makes the decode throw, which run() catches.
            decodeOptions.inBitmap = bitmap;
            decodeOptions.inMutable = true;
            decodeOptions.inSampleSize = 1;
        }

        /**
         * Returns how long the frame about to be shown stays up, using index frameIndex + 1, reset
         * to 0 once it reaches either array's length. Before the first frame frameIndex is -1, so
         * for HelpImage 1 the first frame gets delays[0] = 900 ms.
         */
        private int nextDelay() {
            int next = frameIndex + 1;
            if(next >= delays.length || next >= frames.length)
                next = 0;
            return delays[next];
        }

        /**
         * Advances frameIndex and wraps to 0 past the last frame, so the animation loops; with 41
         * frames, index 40 is followed by 0.
         */
        private int nextFrame() {
            frameIndex++;
            if(frameIndex >= frames.length)
                frameIndex = 0;
            return frames[frameIndex];
        }

        /**
         * Sets running and posts a loop unless one is already scheduled. After stop(), the old
         * Runnable may still be pending with posted true; calling start() then just re-arms
         * running, and that same loop carries on instead of a second one starting.
         */
        public synchronized void start() {
            running = true;
            if(posted) return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final ImageView view = viewRef.get();

                    // A stopped animator or a cleared view ends the loop and clears posted, so a
                    // later start() can schedule a new one.
                    if(!running || view == null) {
                        posted = false;
                        return;
                    }

                    // The next run is scheduled before decoding, so the delay counts from here
                    // rather than after the decode; a stop() during this run ends the loop on that
                    // next run.
                    posted = true;
                    handler.postDelayed(this, nextDelay());

                    // While the view is hidden, the loop keeps rescheduling but does not advance
                    // or decode frames, so the animation resumes where it paused.
                    if(view.isShown()) {
                        int frame = nextFrame();

                        // If the decode throws, the fallback is the middle frame, e.g. frames[20]
                        // of 41 or frames[37] of 75.
                        try {
                            view.setImageBitmap(BitmapFactory.decodeResource(view.getResources(), frame, decodeOptions));
                        } catch (Exception ex) {
                            // Fall back to a static frame and stop animating
                            view.setImageResource(frames[frames.length / 2]);
                            FrameAnimator.this.stop();
                        }
                    }
                }
            };

            // The first run happens on a later turn of the main loop, not inside start().
            handler.post(runnable);
        }

        /**
         * Only clears running; the pending Runnable sees this on its next run and ends the loop,
         * leaving the last shown frame on the view.
         */
        public synchronized void stop() {
            running = false;
        }
    }

    private ImageView imageView;
    /**
     * Loop for the current view; replaced on every resume and cleared when the view is destroyed.
     */
    private FrameAnimator animator;

    /**
     * Chooses frames and delays by the HelpImage argument. It must run after onCreateView because
     * it reads imageView, and the constructor sets the view's first frame at once. A missing
     * HelpImage reads as 0 and, like any value other than 1, 2 or 3, returns null.
     */
    private FrameAnimator createAnimator() {
        Bundle args = getArguments();

        switch(args.getInt("HelpImage")) {
            // Delays are milliseconds passed to postDelayed: the first frame holds 900 ms, and the
            // ones after it 33 ms each.
            case 1:
                return new FrameAnimator(imageView, new int[] {
                        R.drawable.dominion_step_1_00024,
                        R.drawable.dominion_step_1_00025,
                        R.drawable.dominion_step_1_00026,
                        R.drawable.dominion_step_1_00027,
                        R.drawable.dominion_step_1_00028,
                        R.drawable.dominion_step_1_00029,
                        R.drawable.dominion_step_1_00030,
                        R.drawable.dominion_step_1_00031,
                        R.drawable.dominion_step_1_00032,
                        R.drawable.dominion_step_1_00033,
                        R.drawable.dominion_step_1_00034,
                        R.drawable.dominion_step_1_00035,
                        R.drawable.dominion_step_1_00036,
                        R.drawable.dominion_step_1_00037,
                        R.drawable.dominion_step_1_00038,
                        R.drawable.dominion_step_1_00039,
                        R.drawable.dominion_step_1_00040,
                        R.drawable.dominion_step_1_00041,
                        R.drawable.dominion_step_1_00042,
                        R.drawable.dominion_step_1_00043,
                        R.drawable.dominion_step_1_00044,
                        R.drawable.dominion_step_1_00045,
                        R.drawable.dominion_step_1_00046,
                        R.drawable.dominion_step_1_00047,
                        R.drawable.dominion_step_1_00048,
                        R.drawable.dominion_step_1_00049,
                        R.drawable.dominion_step_1_00050,
                        R.drawable.dominion_step_1_00051,
                        R.drawable.dominion_step_1_00052,
                        R.drawable.dominion_step_1_00053,
                        R.drawable.dominion_step_1_00054,
                        R.drawable.dominion_step_1_00055,
                        R.drawable.dominion_step_1_00056,
                        R.drawable.dominion_step_1_00057,
                        R.drawable.dominion_step_1_00058,
                        R.drawable.dominion_step_1_00059,
                        R.drawable.dominion_step_1_00060,
                        R.drawable.dominion_step_1_00061,
                        R.drawable.dominion_step_1_00062,
                        R.drawable.dominion_step_1_00063,
                        R.drawable.dominion_step_1_00064
                }, new int[] {900, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                        33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 900});
            // Every delay is 100 ms; the 50 frames outnumber the 37 delays, so frame indexes from
            // 37 on take delays[0], which is also 100.
            case 2:
                return new FrameAnimator(imageView, new int[] {
                        R.drawable.blue_light_00,
                        R.drawable.blue_light_01,
                        R.drawable.blue_light_02,
                        R.drawable.blue_light_03,
                        R.drawable.blue_light_04,
                        R.drawable.blue_light_05,
                        R.drawable.blue_light_06,
                        R.drawable.blue_light_07,
                        R.drawable.blue_light_08,
                        R.drawable.blue_light_09,
                        R.drawable.blue_light_10,
                        R.drawable.blue_light_11,
                        R.drawable.blue_light_12,
                        R.drawable.blue_light_13,
                        R.drawable.blue_light_14,
                        R.drawable.blue_light_15,
                        R.drawable.blue_light_16,
                        R.drawable.blue_light_17,
                        R.drawable.blue_light_18,
                        R.drawable.blue_light_19,
                        R.drawable.blue_light_20,
                        R.drawable.blue_light_21,
                        R.drawable.blue_light_22,
                        R.drawable.blue_light_23,
                        R.drawable.blue_light_24,
                        R.drawable.blue_light_25,
                        R.drawable.blue_light_26,
                        R.drawable.blue_light_27,
                        R.drawable.blue_light_28,
                        R.drawable.blue_light_29,
                        R.drawable.blue_light_30,
                        R.drawable.blue_light_31,
                        R.drawable.blue_light_32,
                        R.drawable.blue_light_33,
                        R.drawable.blue_light_34,
                        R.drawable.blue_light_35,
                        R.drawable.blue_light_36,
                        R.drawable.blue_light_37,
                        R.drawable.blue_light_38,
                        R.drawable.blue_light_39,
                        R.drawable.blue_light_40,
                        R.drawable.blue_light_41,
                        R.drawable.blue_light_42,
                        R.drawable.blue_light_43,
                        R.drawable.blue_light_44,
                        R.drawable.blue_light_45,
                        R.drawable.blue_light_46,
                        R.drawable.blue_light_47,
                        R.drawable.blue_light_48,
                        R.drawable.blue_light_49
                }, new int[] {100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
                        100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100});

            // The first frame holds 100 ms and each following frame 33 ms.
            case 3:
                return new FrameAnimator(imageView, new int[] {
                        R.drawable.press_green_00,
                        R.drawable.press_green_01,
                        R.drawable.press_green_02,
                        R.drawable.press_green_03,
                        R.drawable.press_green_04,
                        R.drawable.press_green_05,
                        R.drawable.press_green_06,
                        R.drawable.press_green_07,
                        R.drawable.press_green_08,
                        R.drawable.press_green_09,
                        R.drawable.press_green_10,
                        R.drawable.press_green_11,
                        R.drawable.press_green_12,
                        R.drawable.press_green_13,
                        R.drawable.press_green_14,
                        R.drawable.press_green_15,
                        R.drawable.press_green_16,
                        R.drawable.press_green_17,
                        R.drawable.press_green_18,
                        R.drawable.press_green_19,
                        R.drawable.press_green_20,
                        R.drawable.press_green_21,
                        R.drawable.press_green_22,
                        R.drawable.press_green_23,
                        R.drawable.press_green_24,
                        R.drawable.press_green_25,
                        R.drawable.press_green_26,
                        R.drawable.press_green_27,
                        R.drawable.press_green_28,
                        R.drawable.press_green_29,
                        R.drawable.press_green_30,
                        R.drawable.press_green_31,
                        R.drawable.press_green_32,
                        R.drawable.press_green_33,
                        R.drawable.press_green_34,
                        R.drawable.press_green_35,
                        R.drawable.press_green_36,
                        R.drawable.press_green_37,
                        R.drawable.press_green_38,
                        R.drawable.press_green_39,
                        R.drawable.press_green_40,
                        R.drawable.press_green_41,
                        R.drawable.press_green_42,
                        R.drawable.press_green_43,
                        R.drawable.press_green_44,
                        R.drawable.press_green_45,
                        R.drawable.press_green_46,
                        R.drawable.press_green_47,
                        R.drawable.press_green_48,
                        R.drawable.press_green_49,
                        R.drawable.press_green_50,
                        R.drawable.press_green_51,
                        R.drawable.press_green_52,
                        R.drawable.press_green_53,
                        R.drawable.press_green_54,
                        R.drawable.press_green_55,
                        R.drawable.press_green_56,
                        R.drawable.press_green_57,
                        R.drawable.press_green_58,
                        R.drawable.press_green_59,
                        R.drawable.press_green_60,
                        R.drawable.press_green_61,
                        R.drawable.press_green_62,
                        R.drawable.press_green_63,
                        R.drawable.press_green_64,
                        R.drawable.press_green_65,
                        R.drawable.press_green_66,
                        R.drawable.press_green_67,
                        R.drawable.press_green_68,
                        R.drawable.press_green_69,
                        R.drawable.press_green_70,
                        R.drawable.press_green_71,
                        R.drawable.press_green_72,
                        R.drawable.press_green_73,
                        R.drawable.press_green_74
                }, new int[] {100, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                        33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                        33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33,
                        33, 33, 33, 33, 33, 33, 33, 33, 33, 33});
        }

        return null;
    }

    /**
     * The view is going away, so the loop is told to end; with the animator cleared, onResume
     * builds a fresh one for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(animator != null) {
            animator.stop();
            animator = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // imageView is assigned in onCreateView, which runs before onResume. A loop left from an
        // earlier resume is stopped first, so only one drives the view.
        if (animator != null) animator.stop();
        animator = createAnimator();
        // A null animator means HelpImage named no animation, so the image view is removed from
        // the layout.
        if(animator == null)
            imageView.setVisibility(View.GONE);
        else
            animator.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle fragmentArgs = getArguments();

        View root = inflater.inflate(R.layout.fragment_generic_help, container, false);

        TextView textView = (TextView)root.findViewById(R.id.help_text);
        // HelpText is a string resource id, passed on by GuideFragment from its HelpTexts array.
        textView.setText(fragmentArgs.getInt("HelpText"));

        // Kept for createAnimator, which onResume calls after this method has returned.
        imageView = (ImageView)root.findViewById(R.id.help_image);

        return root;
    }
}
