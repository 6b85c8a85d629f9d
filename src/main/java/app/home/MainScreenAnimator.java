/*
 * Drives the main schedule circle screen: it turns the heating controller's mode into a circle
 * state, center icons, a title label and three mode-button states, and animates changes between
 * modes. Calls come in through onResume, onPause and onModelUpdated. onModelUpdated runs
 * runInitialLaunchAnimation on first display or when the away flag flips; otherwise it runs an
 * enter* transition when the control mode changed, then showModeButtons and refreshCircle. A grace
 * deadline set by the animations and overlays makes updates that arrive mid-animation wait in
 * scheduleUpdate and replay once it has passed. Overlays are inner classes kept in currentOverlay:
 * while one is set, model updates are ignored, and their dismiss clears it.
 */
package app.home;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.shared.view.BlurImageView;
import com.obronex.shared.view.mainscreencircle.ScheduleCircleView;
import com.obronex.shared.view.mainscreencircle.ScheduleMode;
import com.obronex.smartapp.R;

import app.animation.AnimationEndListener;
import app.animation.AnimationHelper;
import app.circle.CircleState;
import app.client.MessageWriter;
import app.dominion.mapping.ControlMode;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.DominionDeviceType;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HomeImpl;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.LivingZoneSync;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.OverrideWindow;
import app.dominion.mapping.PropertyId;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;
import app.lanvaza.TintUtils;
import app.schedule.QuarterHourSlot;
import app.wifi.AppUtils;
import app.wifi.DeviceGateway;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of one main screen: the circle model, the mode and label on display, the grace
 * and hold deadlines and the open overlay. Every view is found through rootView. The handler below
 * runs its callbacks on the main thread, the same thread as the view calls made here.
 */
public class MainScreenAnimator {

    private final RootNavigationView rootView;
    private final ScheduleCircleView circleView;
    /**
     * Shared by every computeCurrentSlot call, which sets both its instant and its time zone
     * before reading fields, so nothing from an earlier call carries over.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Both runnables below are posted here. Because this handler uses the main looper, they may
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleUpdate to replay an update that arrived during the grace period. If it
     * fires while paused, onModelUpdated drops it because resumed is false.
     */
    private final Runnable replayUpdate = new Runnable() {
        @Override
        public void run() {
            onModelUpdated(HeatingController.StatusListener.UpdateType.SystemSchedule);
        }
    };
    /**
     * Posted by postTransition. Clearing labelRefreshPending here lets refreshCircle post the next
     * label refresh.
     */
    private final Runnable refreshLabel = new Runnable() {
        @Override
        public void run() {
            updateLabel();
            labelRefreshPending = false;
        }
    };
    private MainActivity mainActivity;
    /**
     * The control mode whose center icons and buttons are on screen. onModelUpdated compares it
     * with the controller's mode to decide whether to run an enter* transition. It is null after
     * the no-connection reset, and dismissOverlay reads null as a lost connection.
     * getCircleStateForMode also writes it.
     */
    private ControlMode displayedControlMode;
    /**
     * The model passed to circleView.setNextState: current quarter-hour slot, alarm slots, active
     * ScheduleMode and away flag. Its active state drives which transition refreshCircle and
     * onModelUpdated pick.
     */
    private CircleState circleData = new CircleState();
    /**
     * True while refreshLabel is queued. refreshCircle posts no further refresh while it is set,
     * and cancelTransition clears it.
     */
    private boolean labelRefreshPending;
    /**
     * elapsedRealtime in ms until which updates and overlay taps are held back. Zero, as set by
     * clearGrace, lets isGraceOver pass at once.
     */
    private long graceDeadline = 0L;
    /**
     * elapsedRealtime in ms until which refreshCircle leaves the at-home stretch to the running
     * ObjectAnimator instead of forcing it to 1.
     */
    private long holdDeadline = 0L;
    /**
     * The label last written to the title by updateLabel. It stays null until the first write, and
     * refreshCircle skips its label check while it is null.
     */
    private ModeLabel displayedLabel;
    /**
     * Set by onResume and cleared by onPause. onModelUpdated acts on normal updates only while it
     * is true.
     */
    private boolean resumed;
    /**
     * At most one overlay at a time. It is non-null from construction of an overlay until that
     * overlay's dismiss runs.
     */
    private Dismissible currentOverlay;

    /**
     * Package-private. The circle view is looked up once here. Every other view is looked up again
     * from rootView each time it is needed.
     */
    MainScreenAnimator(RootNavigationView rootView, MainActivity mainActivity) {
        this.rootView = rootView;
        this.mainActivity = mainActivity;
        circleView = rootView.findViewById(R.id.schedule_view);
    }

    /**
     * Returns the alarm periods of the selected house.
     */
    private List<QuarterHourSlot> getSchedulePeriods() {
        // A selected house is assumed. The list is used as returned, and findSlotAt reads it in
        // list order.
        House house = HouseManager.getInstance().getSelectedHouse();
        return house.getAlarmSources();
    }

    /**
     * Returns the first slot that covers or starts after the given minute of day,
     * or null if there is none.
     */
    private QuarterHourSlot findSlotAt(int min, List<QuarterHourSlot> slots) {
        // lengthMinutes is added to startMinute here, so it acts as the slot's length, not an end
        // time. The first slot in list order wins if it starts at or after min or still runs past
        // min. With slots sorted by start, this is the slot covering min or else the next one.
        // Example with slots (360, 120) and (1020, 240): min 420 gives the first slot, because 360
        // + 120 = 480 > 420. Min 600 gives the second slot, and min 1300 gives null. An empty list
        // always gives null.
        for (QuarterHourSlot slot : slots) {
            if (slot.startMinute >= min) {
                return slot;
            }
            if (slot.startMinute + slot.lengthMinutes > min) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Converts the slot index stored by the last refreshCircle into minutes after midnight. For
     * example, slot 42 gives 630, which is 10:30.
     */
    private int getCurrentMinutes() {
        return (circleData.getSlotIndex()) * 15;
    }

    /**
     * Looks the view up in rootView, then hides it through hideView.
     */
    private void hideCenterView(int id) {
        View view = rootView.findViewById(id);
        hideView(view);
    }

    private void hideView(View view) {
        // Cancels any view animation still running, so a fade in progress does not keep drawing
        // the view after it becomes invisible.
        view.clearAnimation();
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the center to a bare first frame: the overlay frame is gone, the second frame is
     * hidden, and every center icon, the timer and the title are hidden. Used by the no-connection
     * reset, the UNKNOWN state and the away launch path.
     */
    private void resetCenterFrame() {
        rootView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.main_overlay_frame).setVisibility(View.GONE);

        hideCenterView(R.id.schedule_centerframe2);

        hideCenterView(R.id.schedule_centerframe_house);
        hideCenterView(R.id.schedule_centerframe_man);
        hideCenterView(R.id.schedule_centerframe_tag);
        hideCenterView(R.id.schedule_centerframe1_timer);
        hideCenterView(R.id.schedule_centerframe_title);
    }

    private void setHoldTime(int time) {
        // Capped at 2000 ms, the same cap as startGrace. A request of 3000 holds for 2000.
        if (time > 2000) {
            time = 2000;
        }
        holdDeadline = SystemClock.elapsedRealtime() + time;
    }

    /**
     * Runs while an overlay is being shown. Each overlay's dismiss calls enableNavigation to undo
     * it.
     */
    private void disableNavigation() {
        rootView.findViewById(R.id.main_root_navigation_view).setEnabled(false);
    }

    private void postTransition(long delay) {
        // Only one label refresh is pending at a time. labelRefreshPending stays true until it runs,
        // which keeps refreshCircle from posting another.
        handler.removeCallbacks(refreshLabel);
        handler.postDelayed(refreshLabel, delay);
        labelRefreshPending = true;
    }

    private void scheduleUpdate() {
        // The delay is the grace time left, never negative, plus 1 ms, since isGraceOver is true
        // only strictly after the deadline. Removing the pending run first collapses every update
        // that arrives during a grace period into one re-run of onModelUpdated after the grace ends.
        long remaining = graceDeadline - SystemClock.elapsedRealtime();
        if (remaining < 0) remaining = 0;
        handler.removeCallbacks(replayUpdate);
        handler.postDelayed(replayUpdate, remaining + 1);
    }

    /**
     * Besides mapping the mode, this records it in displayedControlMode. runInitialLaunchAnimation
     * depends on that, because onModelUpdated calls showModeButtons right after it and that method
     * switches on the recorded mode.
     */
    private ScheduleMode getCircleStateForMode() {
        /*
         * Get the circle state corresponding to the current control mode
         */
        HeatingController hc = HeatingController.getInstance();
        displayedControlMode = hc.getMode();

        switch (displayedControlMode) {
            case AUTO:
                // In AUTO the schedule's current source decides. Any source other than Away or
                // AtHome, such as AtHomeOverride, maps to UNKNOWN.
                switch (hc.getCurrentMode()) {
                    case Away:
                        return ScheduleMode.AWAY;
                    case AtHome:
                        return ScheduleMode.AT_HOME;
                    default:
                        return ScheduleMode.UNKNOWN;
                }
            case AT_HOME_OVERRIDE:
                return ScheduleMode.AT_HOME;
            case VACATION:
                return ScheduleMode.VACATION;
            case PAUSE:
                return ScheduleMode.PAUSE;
            case MANUAL:
                return ScheduleMode.MANUAL;
            default:
                break;
        }

        return ScheduleMode.UNKNOWN;
    }

    /**
     * The label is stored as well as shown, so refreshCircle can later tell whether the model now
     * calls for different text or color.
     */
    private void updateLabel() {
        displayedLabel = buildLabel();

        TextView titleView = rootView.findViewById(R.id.schedule_centerframe_title);
        titleView.setTextColor(displayedLabel.color);
        titleView.setText(displayedLabel.text);
    }

    private boolean isHoldActive() {
        // True while the at-home stretch animation is holding
        return SystemClock.elapsedRealtime() <= holdDeadline;
    }

    /**
     * Asleep sequence: after the circle's scale-in ends the title fades in, and only after that
     * fade ends does the moon icon appear.
     */
    private void animateAsleep(View parentView, ScheduleCircleView circleView, CircleState state) {
        Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startAsleep");

        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        hideView(houseIcon);
        hideView(manIcon);
        hideView(titleLabel);

        // The image is set while the icon is hidden, so the delayed fade-in reveals the right
        // picture.
        houseIcon.setImageResource(R.drawable.ic_mode_sleep);

        updateLabel();

        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0)
                        .setAnimationListener(new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_asleep_moon);
                            }
                        });

            }
        });
        circleView.startAnimation(circleScaleIn);
    }

    /**
     * At-home sequence: both icons get red-tinted drawables before anything is shown. After the
     * scale-in the title and house fade in together, and the man follows once the house fade ends.
     */
    private void animateAtHome(View parentView, ScheduleCircleView circleView, CircleState state) {
        final Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startAtHome");

        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        hideView(houseIcon);
        hideView(manIcon);
        hideView(titleLabel);

        Drawable house = parentView.getResources().getDrawable(R.drawable.ic_mode_home_house);
        TintUtils.setTintResource(house, R.color.active_red);
        houseIcon.setImageDrawable(house);

        Drawable man = parentView.getResources().getDrawable(R.drawable.ic_mode_home_man);
        TintUtils.setTintResource(man, R.color.active_red);
        manIcon.setImageDrawable(man);

        updateLabel();

        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_1000_delay_0).setAnimationListener(
                        new AnimationEndListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                AnimationHelper.fadeIn(manIcon, R.anim.fadein_1000_delay_250);
                            }
                        });
            }
        });
        circleView.startAnimation(circleScaleIn);
    }

    /**
     * Away sequence: unlike at-home, the images and label are set only when the scale-in ends,
     * inside showAwayIcons.
     */
    private void animateAway(View parentView, ScheduleCircleView circleView, CircleState state) {
        Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startAway");

        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        hideView(houseIcon);
        hideView(manIcon);
        hideView(titleLabel);

        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showAwayIcons(houseIcon, manIcon, titleLabel);
            }
        });
        circleView.startAnimation(circleScaleIn);
    }

    /**
     * Sets the away images and the label, fades in title and house together, and fades in the man
     * after the house fade ends.
     */
    private void showAwayIcons(final ImageView houseIcon, final ImageView manIcon, final TextView titleLabel) {
        houseIcon.setImageResource(R.drawable.ic_mode_away_house);
        manIcon.setImageResource(R.drawable.ic_mode_away_man);
        updateLabel();
        AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
        AnimationHelper.fadeIn(houseIcon, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationHelper.fadeIn(manIcon, R.anim.fadein_1000_delay_250);
            }
        });
    }

    /**
     * Manual sequence: one icon only. After the scale-in the title fades in and the house view
     * shows the manual icon with its own scaling animation.
     */
    private void animateManual(View parentView, ScheduleCircleView circleView, CircleState state) {
        final Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startManual");

        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        houseIcon.setImageResource(R.drawable.ic_mode_manual);
        hideView(houseIcon);
        hideView(manIcon);
        hideView(titleLabel);

        updateLabel();
        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });

        circleView.startAnimation(circleScaleIn);
    }

    /**
     * Pause sequence: also hides the timer label, and hands the reveal to showPauseIcons once the
     * circle's scale-in ends.
     */
    private void animatePause(View parentView, ScheduleCircleView circleView, CircleState state) {
        final Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startPause");

        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        final TextView timerLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe1_timer);
        hideView(timerLabel);
        hideView(manIcon);
        hideView(houseIcon);
        hideView(titleLabel);

        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showPauseIcons(titleLabel, houseIcon, timerLabel);
            }
        });

        circleView.startAnimation(circleScaleIn);
    }

    private void showPauseIcons(final TextView titleLabel, final ImageView houseIcon, final TextView timerLabel) {
        // Only the pause image and the title are brought back here. The man icon and the timer
        // label stay hidden.
        houseIcon.setImageResource(R.drawable.ic_mode_pause);

        updateLabel();

        AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
        AnimationHelper.fadeIn(houseIcon, R.anim.fadein_scaling_height_1000_delay_0);
    }

    /**
     * Returns the index of the current quarter hour of the day in the house's time zone.
     */
    private int computeCurrentSlot() {
        House house = HouseManager.getInstance().getSelectedHouse();
        // setTimeZone keeps the instant and only changes how fields are computed, so the order of
        // these two calls does not change the result.
        calendar.setTimeInMillis(house.getClockMillis());
        calendar.setTimeZone(house.getTimeZone());
        // Minutes since local midnight divided by 15 gives 0 to 95. For example, 10:37 gives 637 /
        // 15 = 42. The modulo never changes a value, since the sum is at most 1439.
        return (calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60) % 1440 / 15;
    }

    /**
     * No animation: the unknown state just shows the bare center frame.
     */
    private void animateUnknown(ViewGroup parentView, ScheduleCircleView circleView, CircleState state) {
        resetCenterFrame();
    }

    /**
     * Drops a queued label refresh so it cannot overwrite the label an enter* transition is fading
     * in, and lets refreshCircle queue a new one later.
     */
    private void cancelTransition() {
        labelRefreshPending = false;
        handler.removeCallbacks(refreshLabel);
    }

    /**
     * Vacation sequence: the case and tag images are set while hidden. The title becomes the
     * override dates when an active room exists. After the scale-in, the tag fades in tilted at
     * -55 degrees and then is reset to 0 and played through its rotation animation.
     */
    private void animateVacation(View parentView, ScheduleCircleView circleView, CircleState state) {
        final Context context = parentView.getContext();
        Log.d("MainScreenAnimation", "startVacation");

        final ImageView houseIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_man);
        final ImageView tagIcon = (ImageView) parentView.findViewById(R.id.schedule_centerframe_tag);
        final TextView titleLabel = (TextView) parentView.findViewById(R.id.schedule_centerframe_title);
        hideView(manIcon);
        hideView(houseIcon);
        hideView(tagIcon);
        hideView(titleLabel);

        houseIcon.setImageResource(R.drawable.ic_mode_vacation_case);
        tagIcon.setImageResource(R.drawable.ic_mode_vacation_tag);

        updateLabel();
        updateVacationDates();

        final Animation circleScaleIn = AnimationUtils.loadAnimation(context, R.anim.fadein_scaling_500_delay_500);
        circleScaleIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The tilt is applied just before the tag's fade-in, so it appears already tilted.
                tagIcon.setRotation(-55f);
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_1000_delay_0);
                AnimationHelper.fadeIn(tagIcon, R.anim.fadein_1000_delay_0).setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tagIcon.setRotation(0f);
                        Animation rotation = AnimationUtils.loadAnimation(context, R.anim
                                .rotate_55_for_1000_delay_250);
                        tagIcon.startAnimation(rotation);
                    }
                });

            }
        });
        circleView.startAnimation(circleScaleIn);
    }

    /**
     * Picks button states from displayedControlMode, which must not be null because a switch on a
     * null enum throws NullPointerException. AUTO and MANUAL go through updateModeButtons, which
     * also looks at whether a room is active.
     */
    private void showModeButtons() {
        switch (displayedControlMode) {
            case AT_HOME_OVERRIDE:
                showHomeButtonActive();
                break;
            case VACATION:
                showVacationButtonActive();
                break;
            case PAUSE:
                showPauseButtonActive();
                break;
            case UNKNOWN:
                disableModeButtons();
                break;
            case MANUAL:
            case AUTO:
            default:
                updateModeButtons();
                break;
        }
    }

    /**
     * Stretches the at-home ring over slot, timing the animation from the slot's length in
     * minutes.
     */
    private void startStretchAnimation(int lengthMinutes, QuarterHourSlot slot) {
        // Clamped to 100 to 1500 before timing. Duration is three times that, capped at 500 ms. A
        // 60-minute slot gives 100 and 300 ms. A 240-minute slot gives 720, hence 2160, capped to
        // 500 ms. Durations therefore fall between 300 and 500 ms.
        int target = lengthMinutes;
        // Set the minimum and maximum ranges for bouncing up to at home mode
        if (target < 100) {
            target = 100;
        } else if (target > 1500) {
            target = 1500;
        }

        // The ring starts at zero stretch on the new interval, so the animator grows it from
        // nothing rather than from the previous ring.
        circleView.setAtHomeModeStretch(0f);
        circleView.setAtHomeModeInterval(slot);

        // ObjectAnimator drives the property by name through setAtHomeModeStretch on the view, so
        // the string must match that setter.
        ObjectAnimator oa = ObjectAnimator.ofFloat(circleView, "atHomeModeStretch", 0f, 1f);
        int duration = (target * 3);
        if (duration > 500) {
            duration = 500;
        }
        oa.setDuration(duration);
        oa.setStartDelay(200);

        oa.start();

        // Grace and hold both get the animation duration. The grace call replaces any longer grace
        // set earlier.
        startGrace(duration);
        setHoldTime(duration);
    }

    private void enableNavigation() {
        rootView.findViewById(R.id.main_root_navigation_view).setEnabled(true);
    }

    /**
     * Recomputes the circle model from the clock and the selected house and pushes it to the view.
     * It also runs auto-mode transitions when the schedule flipped between at home and away, and
     * queues a delayed label refresh when the expected label changed. Runs at the end of
     * runInitialLaunchAnimation and of each accepted onModelUpdated.
     */
    private void refreshCircle() {
        HeatingController hc = HeatingController.getInstance();
        ControlMode ctrlMode = hc.getMode();

        int currentSlot = computeCurrentSlot();

        circleData.setSlot(currentSlot);

        House house = HouseManager.getInstance().getSelectedHouse();
        List<QuarterHourSlot> periods = house.getAlarmSources();

        circleData.setSlots(periods);

        // Show the at-home override ring
        if (ctrlMode == ControlMode.AT_HOME_OVERRIDE) {
            // The ring covers the free interval starting at the current slot. The stretch is
            // forced to full only after any running stretch animation's hold has passed, so that
            // animation is not cut short.
            QuarterHourSlot slot = findFreeSlot(getCurrentMinutes(), periods);
            circleView.setAtHomeModeInterval(slot);
            if (!isHoldActive()) {
                circleView.setAtHomeModeStretch(1f);
            }
        } else {
            circleView.setAtHomeModeStretch(0f); // disabled
        }

        /* In auto mode, animate to at home or away when the schedule changed between them */
        if (ctrlMode == ControlMode.AUTO) {
            ScheduleMode mode = circleData.getActiveState();
            ControlSource currentMode = hc.getCurrentMode();

            // Only a flip between AT_HOME and AWAY animates here. Any other active state, such as
            // MANUAL or UNKNOWN, leaves the center as it is.
            if ((currentMode == ControlSource.AtHome && mode == ScheduleMode.AWAY)) {
                enterAtHomeAuto();
                circleData.setActiveState(ScheduleMode.AT_HOME);
            } else if (currentMode == ControlSource.Away && mode == ScheduleMode.AT_HOME) {
                enterAwayAuto();
                circleData.setActiveState(ScheduleMode.AWAY);
            }
        }

        // Update the control label under the circle if needed
        if (displayedLabel != null && !labelRefreshPending) {
            ModeLabel newLabel = buildLabel();
            // The text is compared with equals and the color as a resolved int, so a change to
            // either one triggers the refresh.
            if (!newLabel.text.equals(displayedLabel.text) || newLabel.color != displayedLabel.color) {
                // Refresh the label after a short delay
                postTransition(250);
            }
        }

        Log.d("MainScreenAnimation", "updateCircleData: setNextState(" + circleData.getActiveState() + ")");
        // Pushed on every call even when nothing changed. The invalidate then makes the view
        // redraw with the new state.
        circleView.setNextState(circleData);
        circleView.invalidate();
    }

    /**
     * Only animateVacation calls this, right after updateLabel, so the title shows the dates
     * before it fades in.
     */
    private void updateVacationDates() {
        HeatingController hc = HeatingController.getInstance();
        OverrideWindow room = hc.findActiveRoom();

        if (room != null) {
            DateFormat df = AppUtils.getDateFormat(rootView.getContext());
            StringBuilder vacationSB = new StringBuilder();

            // Writes the same start-then-end text that buildLabel yields for an active room
            // straight into the title. Without an active room nothing changes.
            vacationSB.append(df.format(room.getOverrideStartTime()));
            vacationSB.append("\n");
            vacationSB.append(df.format(room.getOverrideEndTime()));

            ((TextView) rootView.findViewById(R.id.schedule_centerframe_title)).setText(vacationSB.toString());
        }
    }

    /**
     * Transition into at home while AUTO. The title and house fade out. When the house fade ends,
     * both icons get red-tinted drawables and fade back in. When the title fade ends, the label is
     * rebuilt and fades in.
     */
    private void enterAtHomeAuto() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        Log.d("MainScreenAnimation", "enterAtHomeAuto");

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);

        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        // Hide the active periods and fade them back in, unless coming from at home or away
        ScheduleMode state = circleData.getActiveState();
        final boolean hideShadedAlarmPeriods;
        // For example, MANUAL to AT_HOME hides the periods and fades them back in. AWAY to AT_HOME
        // leaves them as they are. PAUSE to AT_HOME also fades them in, which undoes the fade to
        // zero done by enterPause.
        hideShadedAlarmPeriods = state != ScheduleMode.AT_HOME && state != ScheduleMode.AWAY;

        if (hideShadedAlarmPeriods) {
            circleView.setActivePeriodsAlpha(0);
        }

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Drawable house = rootView.getResources().getDrawable(R.drawable.ic_mode_home_house);
                TintUtils.setTintResource(house, R.color.active_red);
                houseIcon.setImageDrawable(house);

                Drawable man = rootView.getResources().getDrawable(R.drawable.ic_mode_home_man);
                TintUtils.setTintResource(man, R.color.active_red);
                manIcon.setImageDrawable(man);

                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_250_delay_500);
                AnimationHelper.fadeIn(manIcon, R.anim.fadein_250_delay_500);

                if (hideShadedAlarmPeriods) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(circleView, "activePeriodsAlpha", 0f, 1f);
                    oa.setDuration(250);
                    oa.setStartDelay(0);
                    oa.start();
                }
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Transition into the at-home override. It stretches the ring over the free interval that
     * starts at the current slot, then swaps the center icons to the tinted at-home pair through
     * fade-out and fade-in, as enterAtHomeAuto does.
     */
    private void enterAtHomeOverride() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        Log.d("MainScreenAnimation", "enterAtHomeOverride");

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        // Find the free slot from the current time; if found, stretch the at-home ring over it.

        int current = circleData.getSlotIndex() * 15;
        List<QuarterHourSlot> alarmSlots = getSchedulePeriods();
        QuarterHourSlot nextFreeSlot = findFreeSlot(current, alarmSlots);
        if (nextFreeSlot != null) {
            // startStretchAnimation calls startGrace again with its own duration, at most 500 ms,
            // which replaces the 1900 ms grace started above. lengthMinutes is passed as the free
            // slot's length.
            startStretchAnimation(nextFreeSlot.lengthMinutes, nextFreeSlot);
        }

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);

        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Drawable house = rootView.getResources().getDrawable(R.drawable.ic_mode_home_house);
                TintUtils.setTintResource(house, R.color.active_red);
                houseIcon.setImageDrawable(house);
                Drawable man = rootView.getResources().getDrawable(R.drawable.ic_mode_home_man);
                TintUtils.setTintResource(man, R.color.active_red);
                manIcon.setImageDrawable(man);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_250_delay_500);
                AnimationHelper.fadeIn(manIcon, R.anim.fadein_250_delay_500);
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Transition into away while AUTO. It has the same shape as enterAtHomeAuto, but uses the
     * untinted away images.
     */
    private void enterAwayAuto() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        Log.d("MainScreenAnimation", "enterAwayAuto");

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);

        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        // Hide the active periods and fade them back in, unless coming from at home or away
        ScheduleMode state = circleData.getActiveState();
        final boolean hideShadedAlarmPeriods;
        hideShadedAlarmPeriods = state != ScheduleMode.AT_HOME && state != ScheduleMode.AWAY;

        if (hideShadedAlarmPeriods) {
            circleView.setActivePeriodsAlpha(0);
        }

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                houseIcon.setImageResource(R.drawable.ic_mode_away_house);
                manIcon.setImageResource(R.drawable.ic_mode_away_man);

                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_250_delay_500);
                AnimationHelper.fadeIn(manIcon, R.anim.fadein_250_delay_500);

                if (hideShadedAlarmPeriods) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(circleView, "activePeriodsAlpha", 0f, 1f);
                    oa.setDuration(250);
                    oa.setStartDelay(0);
                    oa.start();
                }
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Transition into manual. Only the house view gets a new image, with the manual scaling
     * animation. The man and tag icons are prepared, and the active periods are left untouched.
     */
    private void enterManual() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        Log.d("MainScreenAnimation", "enterManual");

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);
        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                houseIcon.setImageResource(R.drawable.ic_mode_manual);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_scaling_x85_400_manualmode);
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Transition into pause. Unlike the other enter* methods, it fades the active periods to zero
     * right away, and nothing in this method brings them back.
     */
    private void enterPause() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        Log.d("MainScreenAnimation", "enterPause");

        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);
        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        ObjectAnimator oa = ObjectAnimator.ofFloat(circleView, "activePeriodsAlpha", 1f, 0f);
        oa.setDuration(250);
        oa.setStartDelay(0);
        oa.start();

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                houseIcon.setImageResource(R.drawable.ic_mode_pause);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_scaling_height_1000_delay_0);
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_1000_delay_0);
            }
        });
    }

    /**
     * Transition into vacation. The house becomes the case icon, and the tag fades in tilted
     * before it plays its rotation.
     */
    private void enterVacation() {
        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);

        Log.d("MainScreenAnimation", "enterVacation");

        final Context context = rootView.getContext();
        final ImageView houseIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_house);
        final ImageView manIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_man);
        final TextView titleLabel = (TextView) rootView.findViewById(R.id.schedule_centerframe_title);
        final ImageView tagIcon = (ImageView) rootView.findViewById(R.id.schedule_centerframe_tag);

        AnimationHelper.prepareView(manIcon);
        AnimationHelper.prepareView(tagIcon);

        Animation titleFadeOut = AnimationHelper.fadeOutView(titleLabel);
        Animation houseFadeOut = AnimationHelper.fadeOutView(houseIcon);

        houseFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                houseIcon.setImageResource(R.drawable.ic_mode_vacation_case);
                AnimationHelper.fadeIn(houseIcon, R.anim.fadein_250_delay_500);
                AnimationHelper.fadeIn(tagIcon, R.anim.fadein_250_delay_500).setAnimationListener(new
                                                                                                          AnimationEndListener
                                                                                                          () {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        tagIcon.setRotation(-55f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tagIcon.setRotation(0f);
                        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_55_for_1000_delay_250);
                        tagIcon.startAnimation(rotation);
                    }
                });
            }
        });

        titleFadeOut.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                updateLabel();
                AnimationHelper.fadeIn(titleLabel, R.anim.fadein_250_delay_500);
            }
        });
    }

    /**
     * Resets all three mode button container views at once.
     */
    private void resetModeButtons(View homeContainerView, View vacationContainerView, View pauseContainerView) {
        AnimationHelper.resetView(homeContainerView);
        AnimationHelper.resetView(vacationContainerView);
        AnimationHelper.resetView(pauseContainerView);
    }

    /**
     * Despite the name, this returns the start minute of the slot found by findSlotAt, or 1440
     * when there is none. With slots (360, 120) and (1020, 240), min 480 gives 1020. If a slot
     * still covers min, the result is that slot's start, which is not after min.
     */
    private int slotEnd(int min, List<QuarterHourSlot> slots) {
        QuarterHourSlot slot = findSlotAt(min, slots);
        return slot != null ? slot.startMinute : 24 * 60;
    }

    /**
     * Builds the title text and color from the controller. The default is black "Unknown", kept
     * for AUTO with an unhandled source and for unhandled modes. The color is resolved to an int
     * here, which lets refreshCircle compare colors with !=.
     */
    private ModeLabel buildLabel() {
        HeatingController hc = HeatingController.getInstance();
        ControlMode ctrlMode = hc.getMode();
        ControlSource mode = hc.getCurrentMode();
        Context context = rootView.getContext();
        ModeLabel label = new ModeLabel(context.getResources().getColor(R.color.text_black), "Unknown");

        switch (ctrlMode) {
            case AUTO:
                switch (mode) {
                    case Away:
                        label.color = context.getResources().getColor(R.color.text_black);
                        label.text = context.getResources().getString(R.string.mode_away);
                        break;
                    case AtHome:
                        label.color = context.getResources().getColor(R.color.text_red);
                        label.text = context.getResources().getString(R.string.mode_at_home);
                        break;
                    default:
                        // Keep the default
                        break;
                }
                break;
            case AT_HOME_OVERRIDE:
                label.color = context.getResources().getColor(R.color.text_red);
                label.text = context.getResources().getString(R.string.mode_at_home);
                break;
            case VACATION:
                label.color = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_vacation);
                break;
            case PAUSE:
                label.color = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_pause);
                break;
            case MANUAL:
                label.color = context.getResources().getColor(R.color.text_black);
                label.text = context.getResources().getString(R.string.mode_manual);
                break;
            default:
                // Keep the default
                break;
        }

        // With an active room, the text becomes its override window, start time first, whatever
        // the mode. The color chosen above stays.
        OverrideWindow room = hc.findActiveRoom();
        if (room != null) {
            DateFormat df = AppUtils.getDateFormat(rootView.getContext());
            StringBuilder vacationSB = new StringBuilder();

            vacationSB.append(df.format(room.getOverrideStartTime()));
            vacationSB.append("\n");
            vacationSB.append(df.format(room.getOverrideEndTime()));

            label.text = vacationSB.toString();
        }

        return label;
    }

    /**
     * Finds the free interval starting at `min`, or the one after the slot covering `min`.
     */
    private QuarterHourSlot findFreeSlot(int min, List<QuarterHourSlot> slots) {
        QuarterHourSlot slot = findSlotAt(min, slots);
        if (slot != null) {
            if (slot.startMinute > min) {
                return new QuarterHourSlot(min, slot.startMinute - min);
            } else {
                int next = (slot.startMinute + slot.lengthMinutes);
                int end = slotEnd(next, slots);
                if (end > next) {
                    return new QuarterHourSlot(next, end - next);
                }
            }
        } else if (min < 24 * 60) {
            return new QuarterHourSlot(min, 24 * 60 - min);
        }
        return null;
    }

    /**
     * Acts as a toggle: a tap while any overlay is open closes that overlay instead of opening
     * this one. Taps during a grace period are ignored. The parameter shadows the field of the
     * same name.
     */
    public void showAtHomeOverlay(MainActivity mainActivity) {
        // The mainActivity var is used to set up back-button hijacking
        if (isGraceOver()) {
            if (currentOverlay != null) {
                dismissOverlay();
            } else {
                currentOverlay = new AtHomeOverlay(mainActivity, circleView, rootView);
            }
        }
    }

    /**
     * Restores the mode buttons before closing. AUTO and MANUAL, read from the controller, go
     * through updateModeButtons. Other modes use showModeButtons, which switches on
     * displayedControlMode rather than on the controller's mode. Does nothing when no overlay is
     * open.
     */
    public void dismissOverlay() {
        if (currentOverlay != null) {
            if (displayedControlMode == null) {
                // The connection was lost while the overlay was open.
                disableModeButtons();
            } else if (HeatingController.getInstance().getMode() == ControlMode.AUTO ||
                    HeatingController.getInstance().getMode() == ControlMode.MANUAL) {
                updateModeButtons();
            } else {
                showModeButtons();
            }

            currentOverlay.dismiss();
        }
    }

    public void showPauseOverlay(MainActivity mainActivity) {
        // The mainActivity var is used to set up back-button hijacking
        if (isGraceOver()) {
            if (currentOverlay != null) {
                dismissOverlay();
            } else {
                currentOverlay = new PauseOverlay(mainActivity, circleView, rootView);
            }
        }
    }

    public void showVacationOverlay(MainActivity mainActivity) {
        // The mainActivity var is used to set up back-button hijacking
        if (isGraceOver()) {
            if (currentOverlay != null) {
                dismissOverlay();
            } else {
                currentOverlay = new VacationOverlay(mainActivity, circleView, rootView);
            }
        }
    }

    public boolean hasOverlay() {
        return currentOverlay != null;
    }

    /**
     * Strictly after the deadline. With a deadline of 5000, the time 5000 is still inside the
     * grace period.
     */
    public boolean isGraceOver() {
        return SystemClock.elapsedRealtime() > graceDeadline;
    }

    /**
     * Entry point for controller updates. A lost connection, or no active override, resets the
     * screen even while paused. Otherwise the update is acted on only when resumed, ready, without
     * an overlay and past the grace period. An update that fails only the grace check is replayed
     * later through scheduleUpdate. Updates that fail the other checks are dropped.
     */
    public void onModelUpdated(HeatingController.StatusListener.UpdateType eventType) {
        Log.d("MainScreenAnimation", "modelUpdated, eventType=" + eventType);

        if (eventType == HeatingController.StatusListener.UpdateType.NO_CONNECTION ||
                !HeatingController.getInstance().hasActiveOverride()) {
            // A short grace, so updates right after the reset are deferred rather than animated
            // over it.
            startGrace(1000);
            resetCenterFrame();

            // Null marks the lost connection for dismissOverlay. Setting the active state to
            // UNKNOWN below sends the next accepted update down the runInitialLaunchAnimation
            // branch.
            displayedControlMode = null;

            disableModeButtons();

            circleData.setActiveState(ScheduleMode.UNKNOWN);

            // A dimmed, shrunken circle. runInitialLaunchAnimation sets scale and alpha back to 1.
            circleView.setScaleX(0.75f);
            circleView.setScaleY(0.75f);
            circleView.setAlpha(0.5f);
            circleView.setNextState(circleData);
            circleView.invalidate();

            return;
        }

        if (resumed) {
            if (HeatingController.getInstance().isReady()) {
                if (currentOverlay == null) {
                    if (isGraceOver()) {
                        boolean away = HeatingController.getInstance().isAway();

                        // First display after launch or reset, or the away flag changed: the whole
                        // screen is rebuilt without a transition.
                        if (circleData.getActiveState() == ScheduleMode.UNKNOWN || away != circleData.isAway()) {
                            circleData.setAway(away);

                            runInitialLaunchAnimation();

                            showModeButtons();
                        } else {
                            Log.d("MainScreenAnimation", "Reacting to model update of type " + eventType);

                            HeatingController hc = HeatingController.getInstance();
                            ControlMode ctrlMode = hc.getMode();

                            ScheduleMode circleState = circleData.getActiveState();
                            Log.d("MainScreenAnimation", "modelUpdated: ctrlMode=" + ctrlMode + ", circleState=" +
                                        circleState + ", displayedControllerMode=" + displayedControlMode);

                            /* If the current mode is different from what was previously showing */
                            if (ctrlMode != displayedControlMode) {
                                Log.d("MainScreenAnimation", "modelUpdated: animating ctrlMode=" + ctrlMode + ", " +
                                        "state" + ".getActiveState()=" + circleData.getActiveState());
                                // Runs before the enter* call, whose own title fade ends in
                                // updateLabel.
                                cancelTransition();

                                switch (ctrlMode) {
                                    case AT_HOME_OVERRIDE:
                                        enterAtHomeOverride();
                                        circleData.setActiveState(ScheduleMode.AT_HOME);
                                        break;
                                    case AUTO:
                                        // Looks the source up for the circle's stored slot index.
                                        // A source other than Away or AtHome starts no animation,
                                        // and the active state stays as it was.
                                        ControlSource current = hc.getModeAt(circleData.getSlotIndex());
                                        switch (current) {
                                            case Away:
                                                enterAwayAuto();
                                                circleData.setActiveState(ScheduleMode.AWAY);
                                                break;
                                            case AtHome:
                                                enterAtHomeAuto();
                                                circleData.setActiveState(ScheduleMode.AT_HOME);
                                                break;
                                            default:
                                                // Ignore
                                                break;
                                        }
                                        break;
                                    case MANUAL:
                                        enterManual();
                                        circleData.setActiveState(ScheduleMode.MANUAL);
                                        break;
                                    case VACATION:
                                        enterVacation();
                                        circleData.setActiveState(ScheduleMode.VACATION);
                                        break;
                                    case PAUSE:
                                        enterPause();
                                        circleData.setActiveState(ScheduleMode.PAUSE);
                                        break;
                                    default:
                                        // The mode is still recorded below, so the same unhandled
                                        // mode is not logged on every later update.
                                        Log.e("MainScreenAnimation", "No handling of switch to mode " + ctrlMode);
                                }
                            }

                            displayedControlMode = ctrlMode;

                            showModeButtons();
                            // Runs after the transition has set the new active state, so its own
                            // AUTO check does not start a second animation for the same change.
                            refreshCircle();

                            // Opens the living-zone overlay by itself when any override exists and
                            // the circle screen is showing. The null check keeps an overlay
                            // already open from being replaced.
                            if (currentOverlay == null && HeatingController.getInstance().hasAnyOverride() &&
                                    rootView.getActive() == RootNavigationView.Screen.CIRCLE) {
                                currentOverlay = new LivingOverlay(mainActivity, circleView, rootView);
                            }
                        }
                    } else {
                        long remaining = graceDeadline - SystemClock.elapsedRealtime();
                        Log.d("MainScreenAnimation", "Ignoring due to grace period update of type " + eventType +
                                "grace remaining: " + remaining);
                        // The replay re-enters onModelUpdated with SystemSchedule, whatever type
                        // this update had.
                        scheduleUpdate();
                    }
                } else {
                    Log.d("MainScreenAnimation", "modelUpdated ignored due to non-null overlayHandler, eventType=" +
                            eventType);
                }
            } else {
                Log.d("MainScreenAnimation", "modelUpdated ignored due to startup state being invalid, eventType=" +
                        eventType);
            }
        } else {
            Log.d("MainScreenAnimation", "modelUpdated ignored due to backgrounded, eventType=" + eventType);
        }
    }

    /**
     * Closing the overlay and clearing grace means the forced update in onResume is acted on at
     * once. A replay still queued fires while resumed is false and is dropped.
     */
    public void onPause() {
        resumed = false;
        if (hasOverlay()) {
            dismissOverlay();
        }
        clearGrace();
    }

    /**
     * resumed must be set before the forced update, or that update would be dropped as
     * backgrounded.
     */
    public void onResume() {
        resumed = true;
        if (hasOverlay()) {
            dismissOverlay();
        }
        onModelUpdated(HeatingController.StatusListener.UpdateType.SystemSchedule);
    }

    /**
     * Zero puts the deadline in the past, so isGraceOver passes right away.
     */
    public void clearGrace() {
        graceDeadline = 0;
    }

    /**
     * Shows the current mode directly, without animating the transition from a previous mode.
     */
    void runInitialLaunchAnimation() {
        Log.d("MainScreenAnimation", "runInitialLaunchAnimation: ");
        ScheduleMode state = getCircleStateForMode();

        // Start the grace period so that updates are ignored during the animation
        startGrace(1900);
        circleData.setActiveState(state);

        circleView.setNextState(circleData);
        circleView.setScaleX(1f);
        circleView.setScaleY(1f);
        circleView.setAlpha(1f);

        // The away flag wins over the mode: the second frame is shown and no per-state animation
        // runs.
        if (circleData.isAway()) {
            // Show away screen
            resetCenterFrame();
            hideCenterView(R.id.schedule_centerframe1);
            rootView.findViewById(R.id.schedule_centerframe2).setVisibility(View.VISIBLE);
        } else {
            hideCenterView(R.id.schedule_centerframe2);
            rootView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);

            // No default branch. A state not listed leaves the first frame as it was.
            switch (state) {
                case AT_HOME:
                    animateAtHome(rootView, circleView, circleData);
                    break;
                case AWAY:
                    animateAway(rootView, circleView, circleData);
                    break;
                case VACATION:
                    animateVacation(rootView, circleView, circleData);
                    break;
                case PAUSE:
                    animatePause(rootView, circleView, circleData);
                    break;
                case ASLEEP:
                    animateAsleep(rootView, circleView, circleData);
                    break;
                case MANUAL:
                    animateManual(rootView, circleView, circleData);
                    break;
                case UNKNOWN:
                    animateUnknown(rootView, circleView, circleData);
                    break;
            }
        }
        // Refresh the circle data
        refreshCircle();
    }

    /**
     * Used for AT_HOME_OVERRIDE, so the only button the user can reach is the one that opens the
     * at-home overlay.
     */
    protected void showHomeButtonActive() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Only the home button is activated and enabled
        homeContainerView.setActivated(true);
        vacationContainerView.setActivated(false);
        pauseContainerView.setActivated(false);

        homeContainerView.setEnabled(true);
        vacationContainerView.setEnabled(false);
        pauseContainerView.setEnabled(false);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Replaces the deadline rather than extending it, and caps the request at 2000 ms.
     * startGrace(1900) followed by startGrace(300) leaves only 300 ms. A request of 5000 gives
     * 2000.
     */
    public void startGrace(long time) {
        if (time > 2000) {
            time = 2000;
        }
        graceDeadline = SystemClock.elapsedRealtime() + time;
    }

    /**
     * Used for PAUSE.
     */
    protected void showPauseButtonActive() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Only the pause button is activated and enabled
        homeContainerView.setActivated(false);
        vacationContainerView.setActivated(false);
        pauseContainerView.setActivated(true);

        homeContainerView.setEnabled(false);
        vacationContainerView.setEnabled(false);
        pauseContainerView.setEnabled(true);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Used for VACATION.
     */
    protected void showVacationButtonActive() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Only the vacation button is activated and enabled
        homeContainerView.setActivated(false);
        vacationContainerView.setActivated(true);
        pauseContainerView.setActivated(false);

        homeContainerView.setEnabled(false);
        vacationContainerView.setEnabled(true);
        pauseContainerView.setEnabled(false);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Used by updateModeButtons while the controller reports an active room.
     */
    protected void showVacationButtonOnly() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Nothing activated, only the vacation button enabled
        homeContainerView.setActivated(false);
        vacationContainerView.setActivated(false);
        pauseContainerView.setActivated(false);

        homeContainerView.setEnabled(false);
        vacationContainerView.setEnabled(true);
        pauseContainerView.setEnabled(false);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Used after a lost connection, for an UNKNOWN mode, and by dismissOverlay when
     * displayedControlMode is null.
     */
    protected void disableModeButtons() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Nothing activated, nothing enabled
        homeContainerView.setActivated(false);
        vacationContainerView.setActivated(false);
        pauseContainerView.setActivated(false);

        homeContainerView.setEnabled(false);
        vacationContainerView.setEnabled(false);
        pauseContainerView.setEnabled(false);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Used in AUTO and MANUAL when no room is active.
     */
    protected void enableModeButtons() {
        View homeContainerView = rootView.findViewById(R.id.btn_mode_home);
        View vacationContainerView = rootView.findViewById(R.id.btn_mode_vacation);
        View pauseContainerView = rootView.findViewById(R.id.btn_mode_pause);

        // Nothing activated, everything enabled
        homeContainerView.setActivated(false);
        vacationContainerView.setActivated(false);
        pauseContainerView.setActivated(false);

        homeContainerView.setEnabled(true);
        vacationContainerView.setEnabled(true);
        pauseContainerView.setEnabled(true);

        resetModeButtons(homeContainerView, vacationContainerView, pauseContainerView);
    }

    /**
     * Picks between the two states that AUTO and MANUAL can show.
     */
    protected void updateModeButtons() {
        if (HeatingController.getInstance().hasActiveRoom()) {
            showVacationButtonOnly();
        } else {
            enableModeButtons();
        }
    }

    /**
     * Implemented by every overlay; currentOverlay holds the one shown.
     */
    private interface Dismissible {
        void dismiss();
    }

    /**
     * Shared setup for the at-home, pause and vacation overlays. It inflates the overlay layout,
     * shows a blurred capture of the circle, fades out the circle and the other controls, and
     * picks activate or deactivate content. Constructing one shows it; dismiss undoes it and
     * clears currentOverlay.
     */
    private abstract class BaseOverlay implements Dismissible {

        /**
         * The activity is kept so the back button can be routed to dismissOverlay and released
         * again in dismiss.
         */
        final MainActivity activity;
        final ScheduleCircleView circleView;
        final ViewGroup parentView;
        final Context context;
        final Resources resources;
        final LayoutInflater inflater;
        /**
         * main_overlay_frame, emptied and refilled on each construction, and replaced again when a
         * subclass moves to a second step.
         */
        final ViewGroup overlayFrame;
        /**
         * Shows a blurred capture of the circle behind the overlay. Subclasses hide it while their
         * text content is up and show it again before closing.
         */
        final BlurImageView blurredView;
        final TextView heading;
        final TextView summary;
        final ViewGroup buttonsFrame;
        final Button leftButton;
        final Button rightButton;
        /**
         * Decided once at construction. It selects deactivate or activate content, and it fixes
         * what the primary action does even if the mode changes while the overlay is open.
         */
        final boolean isModeActive;

        /**
         * Construction order matters: the layout is inflated before its views are looked up, and
         * the circle is captured before it starts fading out. The abstract content methods run
         * inside this constructor, so subclasses cannot rely on field initializers of their own
         * there. The subclasses shown declare none.
         */
        protected BaseOverlay(MainActivity activity, ScheduleCircleView circleView, ViewGroup parentView) {
            this.activity = activity;
            this.circleView = circleView;
            this.parentView = parentView;
            this.context = parentView.getContext();
            this.resources = context.getResources();
            this.inflater = LayoutInflater.from(context);

            // Clear old content before inflating the new layout.
            overlayFrame = parentView.findViewById(R.id.main_overlay_frame);
            overlayFrame.removeAllViews();
            // Inflating with attachToRoot true adds the content to overlayFrame, so the lookups
            // that follow find it through parentView.
            inflater.inflate(R.layout.fragment_main_overlay, overlayFrame, true);

            blurredView = parentView.findViewById(R.id.blurred_schedule_view);

            heading = parentView.findViewById(R.id.main_overlay_heading);
            summary = parentView.findViewById(R.id.main_overlay_summary);

            buttonsFrame = parentView.findViewById(R.id.main_overlay_buttons_frame);

            leftButton = buttonsFrame.findViewById(R.id.main_overlay_left_btn);
            Drawable leftDrawable = parentView.getResources().getDrawable(R.drawable.ic_dialog_run);
            // The icon is tinted from a color state list, so it follows the button's state, for
            // example activated.
            TintUtils.setTintFromStateList(leftDrawable, R.color.button_tint_list);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(null, leftDrawable, null, null);
            rightButton = buttonsFrame.findViewById(R.id.main_overlay_right_btn);

            // Always shown
            parentView.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainScreenAnimator.this.dismissOverlay();
                }
            });
            leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseOverlay.this.onPrimaryAction();
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseOverlay.this.onSecondaryAction();
                }
            });

            Bitmap bitmap = AnimationHelper.captureBlurred(activity, circleView);
            blurredView.setSourceBitmap(bitmap);
            bitmap.recycle();

            // Each subclass fades out the two mode buttons other than its own, so its button stays
            // visible under the overlay.
            hideModeButtons();
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.mainscreen_alert_banner_frame));
            AnimationHelper.fadeOutView(circleView);

            // Check if we should show a window to deactivate/close an active "state of mode"
            // or activate/continue running in a state.
            HeatingController heatingController = HeatingController.getInstance();
            ControlMode ctrlMode = heatingController.getMode();
            // For example, AUTO whose current source is AtHomeOverride counts as active, and so do
            // VACATION and PAUSE. AUTO with Away, or MANUAL, does not.
            this.isModeActive = heatingController.getCurrentMode() == ControlSource.AtHomeOverride
                    || (ctrlMode != ControlMode.AUTO && ctrlMode != ControlMode.MANUAL);

            if (isModeActive) {
                showDeactivateContent();
            } else {
                showActivateContent();
            }

            AnimationHelper.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
            disableNavigation();
            activity.setBackPressedAction(new Runnable() {
                @Override
                public void run() {
                    dismissOverlay();
                }
            });
            // Overlay taps check isGraceOver, so a second tap within 700 ms is ignored while the
            // overlay fades in.
            startGrace(700);
        }

        @Override
        public void dismiss() {
            // Taps and updates are held back for 600 ms while the overlay fades out.
            startGrace(600);
            blurredView.fadeOutBlur();

            AnimationHelper.fadeOut(overlayFrame, R.anim.fadeout_500_delay_0);
            AnimationHelper.resetCircle(circleView);

            // Lets the controller know the overlay is gone.
            HeatingController.getInstance().onOverlayClosed();

            enableNavigation();

            // Every close path ends here, so this is where currentOverlay returns to null and the
            // back action is removed.
            currentOverlay = null;
            activity.setBackPressedAction(null);
        }

        protected abstract void showDeactivateContent();

        protected abstract void hideModeButtons();

        protected abstract void onPrimaryAction();

        public abstract void onSecondaryAction();

        /**
         * Shows the summary and both buttons with the left one not activated. Each subclass calls
         * this first, then hides what it does not use.
         */
        protected void showActivateContent() {
            summary.setVisibility(View.VISIBLE);
            buttonsFrame.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            leftButton.setActivated(false);
        }
    }

    private class AtHomeOverlay extends BaseOverlay {
        protected AtHomeOverlay(MainActivity activity, ScheduleCircleView circleView, ViewGroup parentView) {
            super(activity, circleView, parentView);
        }

        /**
         * Second step of turning at home on: the confirmation is replaced by a room list whose OK
         * button applies the choice.
         */
        private void confirmAtHome() {
            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);

            // Replace associated elements to change the presented view
            overlayFrame.removeAllViews();
            inflater.inflate(R.layout.fragment_main_overlay_rooms, overlayFrame, true);

            // Set up the complete interface for the room selection view
            final View okButton = overlayFrame.findViewById(R.id.main_overlay_ok);
            final ListView roomList = overlayFrame.findViewById(R.id.overlay_rooms_list);
            // OK is enabled only while some entry is checked.
            final RoomSelectionAdapter roomAdapter = new RoomSelectionAdapter(inflater) {
                @Override
                protected void onCheckedChanged(boolean anyChecked) {
                    // Enable the OK button according to the selection
                    okButton.setEnabled(anyChecked);
                }
            };
            roomList.setAdapter(roomAdapter);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Execute the selected action on the selected items and return
                    okButton.setActivated(true);
                    // Read before dismiss. The selected rooms are read from the adapter after it.
                    boolean isMasterChecked = roomAdapter.isMasterChecked();
                    dismiss();

                    blurredView.setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);

                    // Each selected room gets a temporary at-home override; the house settings are changed
                    // only when the master entry is checked.
                    for (Room room : roomAdapter.getSelectedItems()) {
                        room.createControl().setTemporaryHome(true);
                    }
                    if (isMasterChecked) {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onModeChanged(true);
                    }
                }
            });

            overlayFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainScreenAnimator.this.dismissOverlay();
                }
            });
            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Just consume the click
                }
            });
        }

        @Override
        protected void showDeactivateContent() {
            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);
            heading.setText(R.string.at_home_deactivate_at_home);
            summary.setText(R.string.at_home_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void showActivateContent() {
            super.showActivateContent();

            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);
            heading.setText(R.string.at_home_activate_at_home);

            // The summary depends on whether the current slot is already at home in the schedule.
            // If it is, the text offers to prolong; otherwise it offers to begin now.
            int confirmationTitle = HeatingController.getInstance().isAtHome(circleData.getSlotIndex()) ?
                    R.string.at_home_activate_confirmation_title_prolong :
                    R.string.at_home_activate_confirmation_title_begin_now;

            summary.setText(confirmationTitle);
            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);

            // The home button is shown activated while the question is open.
            parentView.findViewById(R.id.btn_mode_home).setActivated(true);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void hideModeButtons() {
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_vacation));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_pause));
        }

        @Override
        public void onPrimaryAction() {
            // Executed when the left button is pressed.
            if (!isModeActive) {
                // Turning on goes through room selection instead of applying right away.
                confirmAtHome();
            } else {
                // Turning off applies at once through the house settings, then closes.
                HouseManager.getInstance().getSelectedHouse().getSettings().onModeChanged(false);
                dismiss();
                blurredView.setVisibility(View.VISIBLE);
                parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSecondaryAction() {
            // Intentionally blank
        }
    }

    private class VacationOverlay extends BaseOverlay {

        protected VacationOverlay(MainActivity activity, ScheduleCircleView circleView, ViewGroup parentView) {
            super(activity, circleView, parentView);
        }

        /**
         * Text and temperature share the first line, and the second string follows on a new line.
         */
        private String buildVacationText() {
            String d1 = resources.getString(R.string.vacation_activate_confirmation_description);
            String d2 = resources.getString(R.string.vacation_activate_confirmation_description2);
            return d1 + " " + HeatingController.getInstance().getTemperatureText() + "\n" + d2;
        }

        /**
         * Second step reached through the right button: the overlay is replaced by the planning
         * view, whose confirmation closes the overlay.
         */
        private void showPlannedVacation() {
            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);

            // Replace associated elements to change the presented view
            overlayFrame.removeAllViews();

            View root = inflater.inflate(R.layout.fragment_main_overlay_planned_vacation, overlayFrame, true);
            new VacationPlanView(activity, root, new VacationPlanView.OnPlanConfirmedListener() {
                @Override
                public void onPlanConfirmed() {
                    blurredView.setVisibility(View.VISIBLE);
                    parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                    MainScreenAnimator.this.dismissOverlay();
                }
            });

            overlayFrame.findViewById(R.id.main_overlay_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainScreenAnimator.this.dismissOverlay();
                }
            });
            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Just consume this
                }
            });
        }

        @Override
        protected void showDeactivateContent() {
            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);
            heading.setText(R.string.vacation_deactivate_vacation);
            summary.setText(R.string.vacation_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void showActivateContent() {
            super.showActivateContent();

            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);

            // With an active room, the activate screen asks to end the planned vacation instead.
            if (HeatingController.getInstance().hasActiveRoom()) {
                heading.setText(R.string.vacation_deactivate_vacation);
                summary.setText(R.string.vacation_deactivate_planned_confirmation_tagline);
                leftButton.setText(R.string.yes);
            } else {
                heading.setText(R.string.vacation_activate_vacation);
                summary.setText(buildVacationText());
                leftButton.setText(R.string.yes);
            }

            rightButton.setText(R.string.vacation_activate_plan_vacation);

            Drawable drawable = parentView.getResources().getDrawable(R.drawable.ic_dialog_planner);
            TintUtils.setTintFromStateList(drawable, R.color.button_tint_list);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            parentView.findViewById(R.id.btn_mode_vacation).setActivated(true);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void hideModeButtons() {
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_home));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_pause));
        }

        @Override
        public void onPrimaryAction() {
            // Executed when the left button is pressed.
            blurredView.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
            dismiss();

            // With an active room, vacation is turned off. Otherwise the call toggles it: an
            // inactive mode is switched on with no dates, and an active one is switched off.
            if (HeatingController.getInstance().hasActiveRoom()) {
                HouseManager.getInstance().getSelectedHouse().getSettings().onVacationChanged(false, null, null);
            } else {
                HouseManager.getInstance().getSelectedHouse().getSettings().onVacationChanged(!isModeActive, null, null);
            }
        }

        @Override
        public void onSecondaryAction() {
            // Executed when the right button is pressed.
            showPlannedVacation();
        }
    }

    /**
     * A list of choices, not a yes or no question. It has no heading and no left or right buttons,
     * and it fades out all three mode buttons. Each row applies one setting, closes the overlay
     * and schedules a sync. The rows depend on which override the controller reports, checked as
     * home, then manual, then away. A house that is not a HomeImpl gets no rows.
     */
    private class LivingOverlay implements Dismissible {

        final MainActivity activity;
        final ScheduleCircleView circleView;
        final Context context;
        final LayoutInflater inflater;
        final ViewGroup overlayFrame;
        final BlurImageView blurredView;
        final TextView summary;
        /**
         * Rows are appended here by addRow.
         */
        private final LinearLayout contentFrame;

        protected LivingOverlay(MainActivity activity, ScheduleCircleView circleView, ViewGroup parentView) {
            this.activity = activity;
            this.circleView = circleView;
            this.context = parentView.getContext();
            this.inflater = LayoutInflater.from(context);

            // Clear old content before inflating the new layout.
            overlayFrame = parentView.findViewById(R.id.main_overlay_frame);
            overlayFrame.removeAllViews();
            inflater.inflate(R.layout.fragment_living_overlay, overlayFrame, true);

            blurredView = parentView.findViewById(R.id.blurred_schedule_view);

            summary = parentView.findViewById(R.id.living_overlay_summary);

            contentFrame = parentView.findViewById(R.id.living_overlay_content_frame);

            // Always shown
            parentView.findViewById(R.id.living_overlay_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainScreenAnimator.this.dismissOverlay();
                }
            });

            Bitmap bitmap = AnimationHelper.captureBlurred(activity, circleView);
            blurredView.setSourceBitmap(bitmap);
            bitmap.recycle();

            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_home));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_vacation));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_pause));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.mainscreen_alert_banner_frame));
            AnimationHelper.fadeOutView(circleView);
            AnimationHelper.fadeIn(overlayFrame, R.anim.fadein_1000_delay_0);
            disableNavigation();
            activity.setBackPressedAction(new Runnable() {
                @Override
                public void run() {
                    dismissOverlay();
                }
            });
            // The same 700 ms grace as BaseOverlay, which also blocks taps while the overlay fades
            // in.
            startGrace(700);

            // Fill contents
            final House house = HouseManager.getInstance().getSelectedHouse();

            // The checks are exclusive and run in order. When none of the overrides is set, only
            // the summary and the close button are shown.
            if (house instanceof HomeImpl) {
                if (HeatingController.getInstance().getHomeOverride()) {
                    summary.setText(R.string.livingzone_overlay_schedule_description);

                    // Names of the connected thermostats, grouped by schedule
                    Map<List<List<ModeSchedule>>, String> scheduleGroups = new HashMap<>();

                    for (Thermostat t : house.getThermostatList()) {
                        if (house.hasDevice(t) && t.isConnectedNow()) {
                            // Only connected thermostats that belong to the house are listed. The
                            // first name in a group gets no leading newline.
                            String text = scheduleGroups.get(t.getSchedule());
                            if (text == null) {
                                text = "";
                            } else {
                                text = text + "\n";
                            }
                            scheduleGroups.put(t.getSchedule(), text + t.getName());
                        }
                    }
                    for (Map.Entry<List<List<ModeSchedule>>, String> e : scheduleGroups.entrySet()) {
                        addRow(e.getValue(), makeScheduleListener(e.getKey()));
                    }
                } else if (HeatingController.getInstance().getManualOverride()) {
                    summary.setText(R.string.livingzone_overlay_state_description);
                    // Four fixed rows, each sending one scheduler control mode through
                    // makeModeListener.
                    addRow(context.getString(R.string.livingzone_overlay_state_manual),
                           makeModeListener(DeviceGateway.ControlMode.WEEKLY_SCHEDULE_OFF));
                    addRow(context.getString(R.string.livingzone_overlay_state_scheduled),
                           makeModeListener(DeviceGateway.ControlMode.WEEKLY_SCHEDULE_ON));
                    addRow(context.getString(R.string.livingzone_overlay_state_temporary),
                           makeModeListener(DeviceGateway.ControlMode.TEMPORARY_HOME_ON));
                    addRow(context.getString(R.string.livingzone_overlay_state_pause),
                           makeModeListener(DeviceGateway.ControlMode.FROST_PROTECTION_ON));
                } else if (HeatingController.getInstance().getAwayOverride()) {
                    summary.setText(R.string.livingzone_overlay_vacation_description);

                    Set<Pair<Date, Date>> times = new HashSet<>();
                    for (Thermostat t : house.getThermostatList()) {
                        if (house.hasDevice(t) && t.isConnectedNow() && t.isTimedOverrideActive()) {
                            // A set of pairs, so thermostats with the same window share a row.
                            // first holds the override start time and second the end time, and
                            // both are passed to onVacationChanged in that order.
                            times.add(new Pair<>(t.getOverrideStartTime(), t.getOverrideEndTime()));
                        }
                    }
                    DateFormat df = AppUtils.getDateFormat(context);
                    DateFormat tf = AppUtils.getTimeFormat(context);
                    for (Pair<Date, Date> range : times) {
                        addRow(formatVacationRange(range, df, tf), makeVacationListener(range));
                    }
                    // The last row passes no range, which turns vacation off.
                    addRow(context.getString(R.string.livingzone_overlay_vacation_disabled), makeVacationListener(null));
                }
            }
        }

        @Override
        public void dismiss() {
            startGrace(600);
            blurredView.fadeOutBlur();

            AnimationHelper.fadeOut(overlayFrame, R.anim.fadeout_500_delay_0);
            AnimationHelper.resetCircle(circleView);

            HeatingController.getInstance().onOverlayClosed();

            enableNavigation();

            currentOverlay = null;
            activity.setBackPressedAction(null);
        }

        private void addRow(String text, View.OnClickListener listener) {
            // With a non-null root and no third argument, inflate attaches the row and returns the
            // root, not the row, so the new row is taken as the last child.
            inflater.inflate(R.layout.living_overlay_item, contentFrame);
            View root = contentFrame.getChildAt(contentFrame.getChildCount() - 1);
            TextView textView = root.findViewById(R.id.textView);
            textView.setText(text);

            root.setOnClickListener(listener);
        }

        private View.OnClickListener makeScheduleListener(final List<List<ModeSchedule>> schedules) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the row's schedule to the house settings, then closes and syncs.
                    HouseManager.getInstance().getSelectedHouse().getSettings().onScheduleChanged(schedules);
                    dismissOverlay();
                    LivingZoneSync.scheduleSync();
                }
            };
        }

        private View.OnClickListener makeModeListener(final DeviceGateway.ControlMode mode) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds one message with several scheduler control-mode writes, ending with
                    // the chosen mode. For TEMPORARY_HOME_ON an extra WEEKLY_SCHEDULE_ON goes in
                    // just before it. Values are written as enum ordinals, so reordering
                    // DeviceGateway.ControlMode changes what is sent.
                    MessageWriter writer = new MessageWriter();
                    writer.writeByte(DominionDeviceType.DOMINION_SCHEDULER.code, PropertyId
                            .SCHEDULER_CONTROL_MODE.code, DeviceGateway.ControlMode.FROST_PROTECTION_OFF.ordinal());
                    writer.writeByte(DominionDeviceType.DOMINION_SCHEDULER.code, PropertyId
                            .SCHEDULER_CONTROL_MODE.code, DeviceGateway.ControlMode.TEMPORARY_HOME_OFF.ordinal());
                    if (mode == DeviceGateway.ControlMode.TEMPORARY_HOME_ON) {
                        writer.writeByte(DominionDeviceType.DOMINION_SCHEDULER.code, PropertyId
                                .SCHEDULER_CONTROL_MODE.code, DeviceGateway.ControlMode.WEEKLY_SCHEDULE_ON.ordinal());
                    }
                    writer.writeByte(DominionDeviceType.DOMINION_SCHEDULER.code, PropertyId.SCHEDULER_CONTROL_MODE
                            .code, mode.ordinal());
                    DeviceGateway.send(writer);
                    dismissOverlay();
                    LivingZoneSync.scheduleSync();
                }
            };
        }

        private View.OnClickListener makeVacationListener(final Pair<Date, Date> range) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null range turns vacation off. Otherwise vacation is turned on with the
                    // row's start and end.
                    if (range == null) {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onVacationChanged(false, null, null);
                    } else {
                        HouseManager.getInstance().getSelectedHouse().getSettings().onVacationChanged(true, range.first, range.second);
                    }
                    dismissOverlay();
                    LivingZoneSync.scheduleSync();
                }
            };
        }

        /**
         * Both ends null gives the plain vacation name. Otherwise each end is date and time joined
         * by " - ", and a missing end contributes an empty string. A range with only an end gives
         * " - " followed by that end's date and time.
         */
        private String formatVacationRange(Pair<Date, Date> range, DateFormat df, DateFormat tf) {
            if (range.first == null && range.second == null) {
                return context.getString(R.string.mode_vacation);
            }
            return
                    (range.first == null ? "" : df.format(range.first) + " " + tf.format(range.first))
                    + " - "
                    + (range.second == null ? "" : df.format(range.second) + " " + tf.format(range.second));
        }
    }

    private class PauseOverlay extends BaseOverlay {
        protected PauseOverlay(MainActivity activity, ScheduleCircleView circleView, ViewGroup parentView) {
            super(activity, circleView, parentView);
        }

        /**
         * The overlay is closed before the thermostats are written. dismiss starts a 600 ms grace.
         */
        private void confirmPause() {
            blurredView.setVisibility(View.VISIBLE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
            dismiss();

            // Toggles by writing the opposite of isModeActive. Pause is frost protection on the
            // living zone's thermostats (as the living-zone overlay's pause row sends).
            for (Thermostat t : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
                // Only thermostats marked as living room that are connected now are written.
                // Others keep their state.
                if (t.isLivingRoom() && t.isConnectedNow()) {
                    t.createControl().setFrostProtection(!isModeActive);
                }
            }
        }

        @Override
        protected void showDeactivateContent() {
            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);
            heading.setText(R.string.pause_deactivate_pause);
            summary.setText(R.string.pause_deactivate_confirmation_tagline);
            leftButton.setText(R.string.yes);
            rightButton.setVisibility(View.GONE);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void showActivateContent() {
            super.showActivateContent();

            blurredView.setVisibility(View.GONE);
            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.GONE);
            heading.setText(R.string.pause_activate_pause);
            summary.setText(R.string.pause_activate_confirmation_description);
            leftButton.setText(R.string.yes);
            // Only the left button is offered. The right button stays hidden even though its text
            // and icon are set below.
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);

            rightButton.setText(R.string.pause_activate_1hour_button);

            Drawable drawable = parentView.getResources().getDrawable(R.drawable.ic_dialog_boost);
            TintUtils.setTintFromStateList(drawable, R.color.button_tint_list);
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

            parentView.findViewById(R.id.btn_mode_pause).setActivated(true);

            overlayFrame.findViewById(R.id.main_overlay_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            blurredView.setVisibility(View.VISIBLE);
                            parentView.findViewById(R.id.schedule_centerframe1).setVisibility(View.VISIBLE);
                            MainScreenAnimator.this.dismissOverlay();
                        }
                    });
        }

        @Override
        protected void hideModeButtons() {
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_vacation));
            AnimationHelper.fadeOutView(parentView.findViewById(R.id.btn_mode_home));
        }

        @Override
        public void onPrimaryAction() {
            // The same action in both states. confirmPause decides the direction from
            // isModeActive.
            confirmPause();
        }

        @Override
        public void onSecondaryAction() {
            // Intentionally blank
        }
    }

    /**
     * Mutable result of buildLabel. The color is a resolved color int, not a resource id, so two
     * labels can be compared with ==.
     */
    private class ModeLabel {
        public int color;
        public String text;

        public ModeLabel(int textColor, String text) {
            this.color = textColor;
            this.text = text;
        }
    }
}
