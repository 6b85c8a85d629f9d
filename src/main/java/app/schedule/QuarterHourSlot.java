package app.schedule;

/**
 * Represents a slot in minutes that is divisible by 15.
 */

public class QuarterHourSlot {
    public final int startMinute, endMinute;

    /**
     * Both bounds must be multiples of 15; the order of start and end is not checked.
     */
    public QuarterHourSlot(int startInclusive, int endExclusive) {
        if (startInclusive % 15 != 0 || endExclusive % 15 != 0)
            throw new IllegalArgumentException("mod 15");

        this.startMinute = startInclusive;
        this.endMinute = endExclusive;
    }
}
