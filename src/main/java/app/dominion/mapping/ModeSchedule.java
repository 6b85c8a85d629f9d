/*
 * Describes one period of a day's schedule: a control mode active from start, inclusive, to end,
 * exclusive, compared by start. Thermostat.getModeAt tests quarter-hour minute values against
 * these periods. LivingZoneSync compares whole weekly schedules, which relies on value equality
 * here.
 */
package app.dominion.mapping;

public class ModeSchedule implements Comparable<ModeSchedule> {
    private final ControlSource mode;
    private final int start;
    private final int end;

    public ModeSchedule(ControlSource mode, int start, int end) {
        this.mode = mode;

        // end equal to start is allowed and gives a period that contains no time.
        if (end < start) {
            throw new IllegalArgumentException("end must be after start");
        }
        this.start = start;
        this.end = end;
    }

    public ControlSource getMode() {
        return mode;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(ModeSchedule o) {
        // Orders by start alone, so periods with the same start compare as equal. The sign is
        // correct as long as the difference fits in an int.
        return start - o.start;
    }

    public boolean containsTime(int mins) {
        // The period is half-open. For start 360 and end 480, 360 and 479 are inside and 480 is
        // not.
        return mins >= start && mins < end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || ModeSchedule.class != o.getClass()) return false;

        ModeSchedule that = (ModeSchedule) o;

        if (end != that.end) return false;
        if (start != that.start) return false;
        return mode == that.mode;
    }

    @Override
    public int hashCode() {
        int result = mode != null ? mode.hashCode() : 0;
        result = 31 * result + start;
        result = 31 * result + end;
        return result;
    }

    @Override
    public String toString() {
        return "ModeSchedule{" +
                "mode=" + mode +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
