/*
 * Drives a screen for viewing and editing a room's weekly heating schedule as seven day cells,
 * with a manual-mode switch. The week grid is built from the room's schedule in onResume, keeping
 * only AtHome entries. Tapping a day moves its view onto a staging layer and zooms it in for
 * editing. From there the user can save, discard, or copy that day onto other days. A single
 * screenState field tracks which of four modes is active. Click handlers, the back key, the OK
 * menu item and controller updates all branch on it. Saves go to the house settings for the living
 * zone, or to the room's own control otherwise.
 */
package com.obronex.cumulus.app.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import app.animation.AnimationEndListener;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.Room;
import app.dominion.mapping.RoomObserver;
import app.dominion.mapping.Thermostat;
import app.lanvaza.EditScheduleLayoutView;
import app.lanvaza.ScheduleEditView;
import app.lanvaza.TintUtils;
import app.ui.CumulusBaseActivity;
import com.obronex.shared.view.GlassPaneFrameLayout;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listens for room changes through a controller status listener registered in onResume and removed
 * in onPause, not through the RoomObserver callbacks.
 */
public class EditScheduleActivity extends CumulusBaseActivity implements RoomObserver {

    private static final String TAG = "EditScheduleActivity";

    /**
     * Intent extra key for the room id; putRoomId writes it and parseIntentArguments reads it.
     */
    private static final String IndividualRoomIdString = "individualroomid";

    /**
     * Boolean intent extra key; when true, onCreate hides the area holding the manual switch.
     */
    private static final String hideManualSwitch = "HIDE_MANUAL_SWITCH";
    /**
     * The zoom animation now in flight, or null. A new zoom cancels it first, and its end and
     * cancel callbacks clear it.
     */
    private AnimatorSet runningAnimator;

    /**
     * WEEKLY_OVERVIEW shows the grid, EDIT_DAILY has one day zoomed in, and COPY_DAILY lets the
     * user pick copy targets. MANUAL greys out the grid while manual control is on.
     */
    enum ScreenState {
        WEEKLY_OVERVIEW, EDIT_DAILY, COPY_DAILY, MANUAL;
    }

    private Room room;
    /**
     * The day currently being edited or copied from. It is null in the weekly overview and set by
     * DayClickListener.
     */
    private ScheduleEditView dailyView;
    private EditScheduleLayoutView weekView;
    /**
     * Sits above weekView in the glass pane and holds the zoomed day while it animates and is
     * edited, so it can move outside the grid.
     */
    private EditScheduleLayoutView stagingLayer;
    private View bottomLayout;


    private MenuItem okMenuItem;
    private GlassPaneFrameLayout glassPane;

    private int roomId;
    private Switch manualSwitch;
    private int weekDay;

    private TextView titleText;
    /**
     * Last value the user set on the manual switch. For Vacation and Pause it decides whether the
     * screen shows manual mode.
     */
    private boolean manualActive =false;
    private boolean isLivingZone;
    private CompoundButton.OnCheckedChangeListener manualCheckedListener;
    private ScreenState screenState;
    private View copyBar;
    private HeatingController.StatusListener roomListener;
    /**
     * Manual mode shows when the source is Manual, or when it is Vacation or Pause and the switch
     * was last turned on. For example, Vacation with manualActive false gives the weekly overview.
     */
    private void updateManualMode(){

        boolean manual = room.getControlSource() == ControlSource.Manual ||
                (room.getControlSource() == ControlSource.Vacation && manualActive)||(room.getControlSource() == ControlSource.Pause && manualActive);
        setManualMode(manual);
    }


    /**
     * Returns new lists, so the room's own schedule lists are left unchanged. Every entry whose
     * mode is not AtHome is dropped from the copies; a day with no AtHome entries becomes an empty
     * list.
     */
    private List<List<ModeSchedule>> cleanSchedules(List<List<ModeSchedule>> aSchedulesToCopy) {
        List<List<ModeSchedule>> lResultSchedules = new ArrayList<List<ModeSchedule>>();
        for (List<ModeSchedule> modeScheduleList : aSchedulesToCopy) {
            List<ModeSchedule> newList = new ArrayList<ModeSchedule>(modeScheduleList);
            lResultSchedules.add(newList);
            Iterator<ModeSchedule> iterator = newList.iterator();
            while (iterator.hasNext()) {
                ModeSchedule modeSchedule = iterator.next();
                if (modeSchedule.getMode() != ControlSource.AtHome) {
                    iterator.remove();
                }
            }
        }
        Log.d(TAG, "clean: "+aSchedulesToCopy + "->"+lResultSchedules);
        return lResultSchedules;
    }

    /**
     * okMenuItem is only set once onCreateOptionsMenu has run, so this relies on the menu existing
     * by the time a zoom-in finishes.
     */
    private void showEditDailyHeader() {
        okMenuItem.setVisible(true);
        titleText.setText(getDailyTitle());
        copyBar.setVisibility(View.VISIBLE);

    }

    /**
     * The source day is always the first target. Each grid day the user left selected, and that is
     * not the source, is added after it. So copying Monday to Wednesday and Friday sends the
     * indexes 0, 2 and 4.
     */
    private void saveCopiedSchedules() {
        final List<ModeSchedule> schedulesToCopy = dailyView.getModeScheduleList();
        List<Integer> lTargetDayIndexes = new ArrayList<Integer>();
        lTargetDayIndexes.add(weekDay);
        List<Animator> lAnimators = new ArrayList<Animator>();
        for (int i = 0; i < weekView.getChildCount(); i++) {
            final ScheduleEditView lChild = (ScheduleEditView) weekView.getChildAt(i);
            if (!lChild.isCopyDestUnselected() && !lChild.isCopyFromState()) {
                lTargetDayIndexes.add(lChild.getWeekDay());
                lChild.setModeSchedulesForAnimation(schedulesToCopy);
                // The animation drives each target view's ScheduleAnimationFactor property from 0
                // to 1, blending its old schedule into the copied one.
                ObjectAnimator animator = ObjectAnimator.ofFloat(lChild, "ScheduleAnimationFactor", 0, 1);
                lAnimators.add(animator);
            }
        }
        AnimatorSet lSet = new AnimatorSet();
        lSet.playTogether(lAnimators);
        lSet.setDuration(1500);
        lSet.setInterpolator(new DecelerateInterpolator());
        lSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each grid child saves its current schedules once the 1.5 second animation ends,
                // not only the targets.
                for (int i = 0; i < weekView.getChildCount(); i++) {
                    final ScheduleEditView lChild = (ScheduleEditView) weekView.getChildAt(i);
                    lChild.endScheduleAnimation();
                    lChild.saveCurrentSchedules();
                }
            }
        });
        lSet.start();
        // The animation is already running, so with no room the views still animate but nothing is
        // sent.
        if (room == null) {
            return;
        }
        // The living zone stores its schedule in the house settings, while any other room gets a
        // control command. saveDailySchedule uses the same split.
        if (room.isLivingRoom()) {
            room.getHouse().getSettings().onScheduleEntriesChanged(schedulesToCopy, lTargetDayIndexes);
        } else {
            room.createControl().setSchedule(schedulesToCopy, lTargetDayIndexes);
        }
        dailyView.saveCurrentSchedules();

    }

    /**
     * Returns all child views of the given parent
     */
    private View[] getChildViews(ViewGroup parent) {
        // Copies the children into an array first. Callers may then change listeners without
        // walking the live child list.
        int childCount = parent.getChildCount();
        View[] lRoomChildren = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            lRoomChildren[i] = parent.getChildAt(i);
        }
        return lRoomChildren;
    }

    /**
     * Builds a map from day index to that day's AtHome entries. The key is the position in
     * room.getSchedule(), so the first list is day 0. If the room or its schedule is null, the map
     * is empty and an error is logged.
     */
    private Map<Integer, List<ModeSchedule>> buildWeekDayMap() {
        Map<Integer, List<ModeSchedule>> lWeekDayToIntervalMap = new HashMap<Integer, List<ModeSchedule>>();
        if (room != null) {
            List<List<ModeSchedule>> lWeekSchedule = room.getSchedule();
            if (lWeekSchedule != null) {
                List<List<ModeSchedule>> cleanList = cleanSchedules(lWeekSchedule);
                int lWeekDayIndex = 0;
                for (List<ModeSchedule> lDayModeList : cleanList) {
                    lWeekDayToIntervalMap.put(lWeekDayIndex, lDayModeList);
                    lWeekDayIndex++;
                }
            } else {
                Log.e(TAG, "getWeekDayToIntervalMap: weekSchedule is null");
            }
        } else {
            Log.e(TAG, "getWeekDayToIntervalMap: aEditingRoom is null");
        }
        return lWeekDayToIntervalMap;
    }

    private String getDailyTitle() {
        String title = null;
        // Day indexes run from 0 for Monday to 6 for Sunday. For weekDay 2 the title is the
        // Wednesday string, a space, then the daily-schedule string.
        if (weekDay == 0) {
            title = getResources().getString(R.string.schedule_monday);
        } else if (weekDay == 1) {
            title = getResources().getString(R.string.schedule_tuesday);
        } else if (weekDay == 2) {
            title = getResources().getString(R.string.schedule_wednesday);
        } else if (weekDay == 3) {
            title = getResources().getString(R.string.schedule_thursday);
        } else if (weekDay == 4) {
            title = getResources().getString(R.string.schedule_friday);
        } else if (weekDay == 5) {
            title = getResources().getString(R.string.schedule_saturday);
        } else if (weekDay == 6) {
            title = getResources().getString(R.string.schedule_sunday);
        }
        title += " " + getResources().getString(R.string.schedule_daily_schedule);
        return title;
    }

    /**
     * Happens when back is pressed in copy mode.
     * Back to the default state
     * The copyfrom dailyView will start the ui flow.
     */
    private void cancelCopy() {
        // In COPY_DAILY this listener's onClick switches back to EDIT_DAILY and zooms the source
        // day in again. The copy is cancelled without leaving the day editor.
        final DayClickListener lDayClickListener = new DayClickListener(dailyView);
        lDayClickListener.onClick(dailyView);
        dailyView.setCopyFromState(false);
        for (int i = 0; i < weekView.getChildCount(); i++) {
            ScheduleEditView lChild = (ScheduleEditView) weekView.getChildAt(i);
            lChild.setCopyDestUnselectedState(false);
            lChild.setCopyFromState(false);
        }
    }

    /**
     * Unlike returnToWeeklyOverview, no zoom-out happens here, because enterCopyMode has already
     * returned the day to the grid. Manual mode is re-applied at the end, since it may have
     * changed during editing.
     */
    private void exitCopyMode() {
        screenState = ScreenState.WEEKLY_OVERVIEW;
        for (int i = 0; i < weekView.getChildCount(); i++) {
            ScheduleEditView lChild = (ScheduleEditView) weekView.getChildAt(i);
            lChild.setCopyDestUnselectedState(false);
            lChild.setCopyFromState(false);
        }
        dailyView.setCopyFromState(false);
        setDayClickListeners(weekView);
        // Must come after the calls above that still use dailyView.
        dailyView = null;
        copyBar.setVisibility(View.GONE);
        okMenuItem.setVisible(false);
        titleText.setText(R.string.schedule_weekly_schedule);
        bottomLayout.setVisibility(View.VISIBLE);
        updateManualMode();
    }

    /**
     * All grid days start unselected, and a tap toggles one. The source day is in the staging
     * layer at this point, so this loop leaves it out. It gets its own DayClickListener when
     * zoomOutDay finishes.
     */
    private void enterCopyMode() {
        int childCount = weekView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final ScheduleEditView lChild = (ScheduleEditView) weekView.getChildAt(i);
            lChild.setCopyDestUnselectedState(true);
            lChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lChild.toggleCopyDestUnselected();
                }
            });
        }

        dailyView.setCopyFromState(true);
        zoomOutDay(dailyView);
        screenState = ScreenState.COPY_DAILY;
        copyBar.setVisibility(View.GONE);
        titleText.setText(R.string.schedule_choose_copy);
    }

    /**
     * zoomOutDay reads dailyView's week day at once, so it has to run before dailyView is set to
     * null below. The zoomed day is still in the staging layer. So setDayClickListeners only
     * reaches the other days, and zoomOutDay's end callback gives it a listener.
     */
    private void returnToWeeklyOverview() {
        Log.d(TAG, "goFromEditDailyToWeeklyOverView: ");
        screenState = ScreenState.WEEKLY_OVERVIEW;
        zoomOutDay(dailyView);
        for (int i = 0; i < weekView.getChildCount(); i++) {
            ScheduleEditView child = (ScheduleEditView) weekView.getChildAt(i);
            child.setCopyDestUnselectedState(false);
            child.setCopyFromState(false);
        }
        dailyView.setCopyFromState(false);
        setDayClickListeners(weekView);
        dailyView = null;
        copyBar.setVisibility(View.GONE);
        okMenuItem.setVisible(false);
        titleText.setText(R.string.schedule_weekly_schedule);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void parseIntentArguments() {
        final Intent intent = getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is absent, so a missing id looks up room 0.
                roomId = extras.getInt(IndividualRoomIdString);
                final Room selectedRoom = HeatingController.getInstance().getThermostat(roomId);
                room = selectedRoom;
                if (selectedRoom != null) {
                    isLivingZone = room.isLivingRoom();
                } else {
                    Log.e(TAG, "parseIntentArguments: null room");
                    // finish() does not stop this method, so room stays null. Later steps in
                    // onResume check for null before using it.
                    finish();
                }
            } else {
                Log.e(TAG, "parseIntentArguments: null extras");
                finish();
            }
        } else {
            Log.e(TAG, "parseIntentArguments: null intent");
            finish();
        }
    }

    private void discardDailyEdits() {
        // Restores the day's last saved entries, undoing changes since it was zoomed in or last
        // saved.
        dailyView.revertToSaved();
    }

    private boolean hasTooCloseSchedules() {
        final List<ModeSchedule> modeSchedules = new ArrayList<ModeSchedule>(dailyView.getModeScheduleList());
        Collections.sort(modeSchedules);
        for(int i=0;i<modeSchedules.size()-1;i++){
            final ModeSchedule earlierSchedule = modeSchedules.get(i);
            final ModeSchedule laterSchedules = modeSchedules.get(i + 1);
            // Schedules are compared in start order, on a sorted copy of the day's list. A pair
            // counts as too close when the gap is under 120 in the units of getStart/getEnd: end
            // 480 and next start 590 gives 480 > 470, so true. Empty or single-entry lists return
            // false.
            if(earlierSchedule.getEnd() > laterSchedules.getStart()-120){
                    return true;
            }
        }
        return false;
    }

    /**
     * Walks from the given group up to the first parent that is not a ViewGroup, turning off child
     * clipping at each level. A zoomed day can then draw beyond its container's bounds.
     */
    private void disableClipChildrenUpward(ViewGroup aViewGroup) {
        Log.d(TAG, "setClipChildrenFalseForAllParents: setting clip children to false for " + aViewGroup);
        aViewGroup.setClipChildren(false);
        final ViewParent parent = aViewGroup.getParent();
        if (parent instanceof ViewGroup) {
            disableClipChildrenUpward((ViewGroup) parent);
        } else {
            Log.d(TAG, "setClipChildrenFalseForAllParents: parent was a " + parent + " :(");
        }
    }

    /**
     * Lets callers add the room id under this screen's private extra key.
     */
    public static void putRoomId(Intent intent, int deviceId) {
        intent.putExtra(EditScheduleActivity.IndividualRoomIdString, deviceId);
    }



    /**
     * Set click listeners on all child views
     */
    private void setDayClickListeners(ViewGroup aParent) {
        // Every child must be a ScheduleEditView, or the cast throws.
        View[] children = getChildViews(aParent);
        for (final View lRoomChild : children) {
            final ScheduleEditView lScheduleEditView = (ScheduleEditView) lRoomChild;
            lRoomChild.setOnClickListener(new DayClickListener(lScheduleEditView));
        }
    }


    private void updateTitle() {
        // The living zone uses a fixed title. Other rooms show their own name, and with no room
        // the screen closes.
        if (isLivingZone) {
            setTitle(R.string.living_zone);
        } else {
            if (room != null) {
                setTitle(room.getName());
            } else {
                finish();
            }
        }
    }

    /**
     * OK saves the day anyway and returns to the grid. Cancel just closes the dialog and keeps the
     * day open for editing.
     */
    private void showTooCloseWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.schedules_too_close_warning))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveAndReturn();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose. OK saves the
     * edits; Cancel reverts them and returns to the grid.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.schedule_back_dialog_title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndReturn();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                discardDailyEdits();
                returnToWeeklyOverview();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends only the one day being edited, then marks the view's state as saved so hasChanges no
     * longer reports these edits.
     */
    private void saveDailySchedule() {
        if (room != null) {
            final List<Integer> targetDays = new ArrayList<Integer>();
            targetDays.add(weekDay);

            final List<ModeSchedule> modeSchedules = dailyView.getModeScheduleList();
            if (room.isLivingRoom()) {
                room.getHouse().getSettings().onScheduleEntriesChanged(modeSchedules, targetDays);
            } else {
                room.createControl().setSchedule(modeSchedules, targetDays);
            }
            dailyView.saveCurrentSchedules();
        }
    }

    private void saveAndReturn() {
        saveDailySchedule();
        returnToWeeklyOverview();
    }

    /**
     * Reuses the unselected look to grey out every grid day while manual mode is on.
     */
    private void setManualMode(boolean aManualMode) {
        for (int i = 0; i < weekView.getChildCount(); i++) {
            final ScheduleEditView child = (ScheduleEditView) weekView.getChildAt(i);
            child.setCopyDestUnselectedState(aManualMode);
        }
        screenState = aManualMode ? ScreenState.MANUAL : ScreenState.WEEKLY_OVERVIEW;
        // The glass pane is enabled in manual mode and disabled otherwise.
        glassPane.setEnabled(aManualMode);
        titleText.setText(aManualMode ? R.string.schedule_disable_manual_to_edit : R.string.schedule_weekly_schedule);
        // The listener is detached while the switch is set from code. Otherwise onCheckedChanged
        // would run again and send a new control command. It is reattached afterwards.
        manualSwitch.setOnCheckedChangeListener(null);
        manualSwitch.setChecked(aManualMode);

        manualSwitch.setOnCheckedChangeListener(manualCheckedListener);
    }
    /**
     * Zooms the tapped day to the editor in two stages. The grid fades out first; then the day's
     * X, Y and size animate for 500 ms while its weekday label fades. onComplete runs only if the
     * zoom finishes; a cancelled zoom just clears runningAnimator.
     */
    private void zoomInDay(final View child, final Runnable onComplete) {
        child.setOnClickListener(null);
        // Move the child from the week view to the staging layer
        weekView.removeView(child);
        stagingLayer.addView(child);
        if (null != runningAnimator) {
            runningAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        // The start bounds to be the bounds of the view that was clicked
        child.getGlobalVisibleRect(startBounds);
        weekView.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted by weekView's global offset, so they share weekView's
        // coordinate space.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        final float startScale;
        float finalAspectRatio = (float) finalBounds.width() / finalBounds.height();
        float startAspectRatio = (float) startBounds.width() / startBounds.height();
        if (finalAspectRatio > startAspectRatio) {
            startScale = (float) finalBounds.height() / startBounds.height();
        } else {
            startScale = (float) finalBounds.width() / startBounds.width();
        }

        final ScheduleEditView childView = (ScheduleEditView) child;
        // A top-left pivot means size changes grow the view right and down from its X and Y.
        childView.setPivotX(0);
        childView.setPivotY(0);
        // Meet at 90% of the end size
        final int endViewSize = (int) (finalBounds.width() * 0.9);

        // Center the zoomed-in dailyView horizontally
        finalBounds.left = (int) ((1 - 0.9) * finalBounds.width() / 2.0);

        final Animation out = AnimationUtils.loadAnimation(child.getContext(), R.anim.fadeout_250_delay_0);
        weekView.startAnimation(out);
        out.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE, not GONE, so weekView keeps its size and its cell positions stay
                // valid for the later zoom-out.
                weekView.setVisibility(View.INVISIBLE);
                AnimatorSet set = new AnimatorSet();
                ObjectAnimator alpha = new ObjectAnimator();
                alpha.setPropertyName("Alpha");
                // Targets the view's weekday label paint directly, fading it from fully opaque to
                // clear.
                alpha.setTarget(childView.weekdayPaint);
                alpha.setIntValues(255, 0);
                set
                        .play(ObjectAnimator.ofFloat(childView, View.X, startBounds.left, finalBounds.left))
                        .with(ObjectAnimator.ofFloat(childView, View.Y, startBounds.top, finalBounds.top))
                        .with(ObjectAnimator.ofInt(childView, EditScheduleLayoutView.viewSizeProperty, EditScheduleLayoutView.cellSize, endViewSize))
                        .with(alpha);
                set.setDuration(500);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        runningAnimator = null;
                        onComplete.run();
                        // Edit mode is turned on only after the view reaches full size.
                        childView.setEditState(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        runningAnimator = null;
                    }
                });
                set.start();
                runningAnimator = set;
            }
        });
    }

    /**
     * Reverses zoomInDay. The day shrinks back to its grid cell as its label fades in. The grid
     * then fades back in, and the day moves from the staging layer back into weekView.
     */
    private void zoomOutDay(final View child) {
        Log.d(TAG, "zoomOutClock: ");
        if (null != runningAnimator) {
            runningAnimator.cancel();
        }
        final ScheduleEditView childView = (ScheduleEditView) child;
        // Edit mode is switched off before the view starts to shrink.
        childView.setEditState(false);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the current bounds of the zoomed-in view
        child.getGlobalVisibleRect(startBounds, globalOffset);
        // The target cell comes from weekView's layout for dailyView's day, so dailyView must
        // still be set when this runs.
        finalBounds.left = (int) weekView.columnX(dailyView.getWeekDay());
        finalBounds.top = (int) weekView.rowY(dailyView.getWeekDay());
        finalBounds.bottom = finalBounds.top + EditScheduleLayoutView.cellSize;
        finalBounds.right = finalBounds.left + EditScheduleLayoutView.cellSize;
        startBounds.offset(-globalOffset.x, -globalOffset.y);

        AnimatorSet set = new AnimatorSet();
        // Shrinks from the view's current height to one cell.
        final float startHeight = (startBounds.bottom - startBounds.top);
        final float endHeight = EditScheduleLayoutView.cellSize;
        ObjectAnimator alpha = new ObjectAnimator();
        alpha.setPropertyName("Alpha");
        alpha.setTarget(childView.weekdayPaint);
        alpha.setIntValues(0, 255);
        set
                .play(ObjectAnimator.ofFloat(child, View.X, startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(child, View.Y, startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofInt(child, EditScheduleLayoutView.viewSizeProperty, (int) startHeight, (int) endHeight))
                .with(alpha);
        set.setDuration(500);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                runningAnimator = null;
                final Animation in = AnimationUtils.loadAnimation(child.getContext(), R.anim.fadein_250_delay_0);
                in.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The glass pane stays enabled while the grid fades in, then is disabled
                        // when the fade ends.
                        glassPane.setEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        weekView.setVisibility(View.VISIBLE);
                        stagingLayer.removeView(child);
                        // The day is put back at the end of weekView's children, not at its former
                        // index.
                        weekView.addView(child);
                        glassPane.setEnabled(false);
                        // Only in the overview is manual mode re-applied. It may turn the glass
                        // pane back on after it was disabled above.
                        if (screenState == ScreenState.WEEKLY_OVERVIEW) {
                            updateManualMode();
                        }
                    }
                });
                weekView.startAnimation(in);
                // Gives the returned day a fresh listener, since zoomInDay cleared its click
                // listener.
                child.setOnClickListener(new DayClickListener(childView));
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                runningAnimator = null;
            }
        });
        set.start();
        runningAnimator = set;
    }

    @Override
    public boolean handleBackPressed() {
        if (screenState == ScreenState.EDIT_DAILY) {
            if (dailyView != null && dailyView.hasChanges()) {
                showDiscardDialog();
            } else {
                returnToWeeklyOverview();
            }
            return true;
        } else if (screenState == ScreenState.WEEKLY_OVERVIEW) {
            finish();
            return true;
        } else if (screenState == ScreenState.COPY_DAILY) {
            cancelCopy();
            return true;
        } else if (manualSwitch.isChecked()) {
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onConnectionStateChanged(boolean connected) {
        super.onConnectionStateChanged(connected);
        // The screen closes whenever the connection drops; it does not wait for reconnection.
        if (!connected) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in the overview. onResume only builds the grid in the overview or manual state.
        screenState = ScreenState.WEEKLY_OVERVIEW;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.edit_schedule);
        glassPane = (GlassPaneFrameLayout) findViewById(R.id.middleView);
        titleText = (TextView) findViewById(R.id.textView);
        bottomLayout = findViewById(R.id.bottomLayout);
        copyBar = findViewById(R.id.copybar);
        manualSwitch = (Switch) bottomLayout.findViewById(R.id.switch1);
        final Intent intent = getIntent();
        final boolean hideSwitch = intent.getBooleanExtra(EditScheduleActivity.hideManualSwitch,false);
        if (hideSwitch) {
            final View hidableArea = findViewById(R.id.bottomlinearlayout);
            hidableArea.setVisibility(View.INVISIBLE);
        }
        // Both switch drawables are tinted from the same color state list before being set on the
        // switch.
        Drawable sw = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        TintUtils.setTintFromStateList(sw, R.color.switch_tint_list);
        Drawable swTrack = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        TintUtils.setTintFromStateList(swTrack, R.color.switch_tint_list);
        manualSwitch.setThumbDrawable(sw);
        manualSwitch.setTrackDrawable(swTrack);
        final ImageView imageView = (ImageView) findViewById(R.id.schedule_roomsettings_home);
        final Drawable homeDrawable = getResources().getDrawable(R.drawable.ic_roomsettings_home);
        TintUtils.setTintResource(homeDrawable,R.color.active_red);
        imageView.setImageDrawable(homeDrawable);
        weekView = new EditScheduleLayoutView(this);
        stagingLayer = new EditScheduleLayoutView(this);
        glassPane.addView(weekView);
        // Added after weekView, so the staging layer draws above the grid.
        glassPane.addView(stagingLayer);
        // Must run after stagingLayer is added to glassPane, or the walk stops at stagingLayer.
        disableClipChildrenUpward(stagingLayer);

        manualCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is recorded before setManualMode, because updateManualMode reads it
                // later for the Vacation and Pause cases.
                manualActive = isChecked;
                setManualMode(isChecked);
                // For the living zone, every thermostat in the house marked as a living room gets
                // the command. Any other room gets it only for itself.
                if (room.isLivingRoom()) {
                    // The living zone's manual mode is set on each of its rooms.
                    for (Thermostat t : room.getHouse().getThermostatsSorted()) {
                        if (t.isLivingRoom()) {
                            t.createControl().setWeeklySchedule(isChecked);
                        }
                    }
                } else {
                    room.createControl().setWeeklySchedule(isChecked);
                }
            }
        };
        manualSwitch.setOnCheckedChangeListener(manualCheckedListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_schedule, menu);
        okMenuItem = menu.findItem(R.id.action_ok);
        // OK stays hidden until a day is zoomed in for editing.
        okMenuItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up navigation goes through the same back path as the hardware key.
            onBackPressed();
            return true;
        } else if (id == R.id.action_ok) {

            if (screenState == ScreenState.EDIT_DAILY) {
                // The warning is shown only for a Thermostat with forecast enabled. Otherwise the
                // day is saved directly.
                if (hasTooCloseSchedules() && room instanceof Thermostat && ((Thermostat) room)
                        .isForecastEnabled()) {
                    showTooCloseWarning();
                } else {
                    saveAndReturn();
                }
            } else if (screenState == ScreenState.COPY_DAILY) {
                // Saves and animates the copies, then returns to the grid. exitCopyMode sets
                // dailyView to null, so saving must come first.
                saveCopiedSchedules();
                exitCopyMode();
            } else {
                Log.e(TAG, "onOptionsItemSelected: unhandled state " + screenState);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is kept in roomListener so onPause can remove this same instance.
        HeatingController.getInstance().addListener(roomListener = new HeatingController.StatusListener() {
            @Override
            public void onUpdate(UpdateType aType) {
                if (aType == UpdateType.Rooms && room != null) {
                    if (screenState == ScreenState.WEEKLY_OVERVIEW || screenState == ScreenState.MANUAL) {
                        // Only a change between Manual and any other source triggers an update
                        // here. A Vacation or Pause change, where manualActive matters, does not
                        // trigger it.
                        boolean isManual = room.getControlSource() == ControlSource.Manual;

                        boolean currentStateManual = screenState == ScreenState.MANUAL;
                        if (isManual != currentStateManual) {
                            updateManualMode();
                        }
                    }
                }
            }
        });
        // Setup runs only from the weekly overview or manual. Resuming in any other state, or
        // before the controller is ready, closes the screen.
        if (HeatingController.getInstance().isReady()) {
            if (screenState == ScreenState.WEEKLY_OVERVIEW || screenState == ScreenState.MANUAL) {
                copyBar.setVisibility(View.GONE);
                // The room is read from the intent again on each resume, and the grid is rebuilt
                // from its current schedule.
                parseIntentArguments();
                updateTitle();
                final Map<Integer, List<ModeSchedule>> weekDayToIntervalMap = buildWeekDayMap();
                // Five periods per day is used only when there is no room. Otherwise the room must
                // be a Thermostat, or the cast throws.
                int maxIntervals = 5;
                if (room != null) {
                    maxIntervals = ((Thermostat) room).getMaxSchedulePeriods();
                }
                // Old day views are dropped before adding new ones, so resuming twice does not
                // duplicate the grid.
                weekView.removeAllViews();
                weekView.addWeekdays(weekDayToIntervalMap, maxIntervals);
                setDayClickListeners(weekView);
                updateManualMode();
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so updates stop while the screen is paused.
        HeatingController.getInstance().removeListener(roomListener);
    }

    /**
     * Opens the day editor for one day view. It also serves to re-enter editing from copy mode.
     */
    private class DayClickListener implements View.OnClickListener {
        private final ScheduleEditView dayView;

        public DayClickListener(ScheduleEditView aChild) {
            dayView = aChild;
        }

        @Override
        public void onClick(final View view) {

            // A click while already editing does nothing, which stops a second zoom from starting
            // on top of the first.
            if (screenState != ScreenState.EDIT_DAILY) {
                screenState = ScreenState.EDIT_DAILY;
                weekDay = dayView.getWeekDay();
                dailyView = dayView;
                // The day view's button runs this action to start copy mode.
                dailyView.setButtonAction(new Runnable() {
                    @Override
                    public void run() {
                        enterCopyMode();
                    }
                });
                bottomLayout.setVisibility(View.GONE);
                Runnable onComplete = new Runnable() {
                    @Override
                    public void run() {
                        showEditDailyHeader();
                        // Keeps the weekday label hidden once the zoom-in finishes.
                        dayView.weekdayPaint.setAlpha(0);
                    }
                };
                zoomInDay(view, onComplete);
            }
        }
    }
}
