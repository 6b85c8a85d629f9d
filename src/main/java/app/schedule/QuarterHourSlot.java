package app.schedule;

/**
 * Represents a slot in minutes that is divisible by 15: its start and its length.
 */

public class QuarterHourSlot {
    public final int startMinute, lengthMinutes;

    /**
     * Start and length must be multiples of 15; neither is checked to be positive.
     */
    public QuarterHourSlot(int startInclusive, int lengthMinutes) {
        if (startInclusive % 15 != 0 || lengthMinutes % 15 != 0)
            throw new IllegalArgumentException("mod 15");

        this.startMinute = startInclusive;
        this.lengthMinutes = lengthMinutes;
    }
}
