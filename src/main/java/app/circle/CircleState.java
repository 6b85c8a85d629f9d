/*
 * Plain mutable holder with no checks: values are stored as given, and pairs of getters and
 * setters under different names share the same fields.
 */
package app.circle;

import com.obronex.shared.view.mainscreencircle.ScheduleMode;

import java.util.ArrayList;
import java.util.List;

import app.schedule.QuarterHourSlot;

/**
 * What the schedule circle shows: the mode in its centre, the current quarter hour (0..95), today's
 * at-home periods and whether no thermostat is connected. MainScreenAnimator fills it and hands
 * it to ScheduleCircleView, which reads it under its own names.
 */
public class CircleState {

    /**
     * Starts as UNKNOWN; getActiveState and getMode both return this field, and setActiveState and
     * setMode both write it.
     */
    private ScheduleMode mode = ScheduleMode.UNKNOWN;
    /**
     * No range check; getSlotIndex and getCurrentSegment both return it.
     */
    private int slot;
    /**
     * Starts empty; setSlots stores the caller's list itself, so later changes to that list show
     * here.
     */
    private List<QuarterHourSlot> periods = new ArrayList<QuarterHourSlot>();
    private boolean away;

    public ScheduleMode getActiveState() {
        return mode;
    }

    public ScheduleMode getMode() {
        return mode;
    }

    public void setActiveState(ScheduleMode mode) {
        this.mode = mode;
    }

    public void setMode(ScheduleMode mode) {
        this.mode = mode;
    }

    public int getSlotIndex() {
        return slot;
    }

    public int getCurrentSegment() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public List<QuarterHourSlot> getPeriods() {
        return periods;
    }

    public void setSlots(List<QuarterHourSlot> periods) {
        this.periods = periods;
    }

    public boolean isAway() {
        return away;
    }

    /**
     * Same value as isAway.
     */
    public boolean isInactive() {
        return away;
    }

    public void setAway(boolean away) {
        this.away = away;
    }
}
