/*
 * Stateless encoder: encode fills a zeroed array day by day and slot by slot, and encodeTime packs
 * one time of day into a single byte.
 */
package app.wifi;

import java.util.List;

import app.dominion.mapping.ModeSchedule;

/**
 * Encodes a week schedule for SCHEDULER_WEEK / SCHEDULER_WEEK_2, the inverse of
 * DominionMapping.decodeWeek: seven days, Monday first, slotsPerDay (start, end) byte pairs per
 * day, taken from the day's entries firstSlot onwards. A slot byte is bit 7 set, the quarter hour
 * in bits 5-6 and the hour in bits 0-4; an unused slot is 0. The length byte is added when the
 * bytes are written.
 */
public class ScheduleEncoder {

    public byte[] encode(List<List<ModeSchedule>> week, int slotsPerDay, int firstSlot) {
        // Example: 4 slots per day give 7*4*2 = 56 bytes. Days beyond the list's size and slots
        // past a day's entries stay 0.
        byte[] data = new byte[7 * slotsPerDay * 2];
        for (int day = 0; day < 7 && day < week.size(); day++) {
            List<ModeSchedule> entries = week.get(day);
            for (int slot = 0; slot < slotsPerDay; slot++) {
                int entry = firstSlot + slot;
                if (entry < entries.size()) {
                    int i = (day * slotsPerDay + slot) * 2;
                    data[i] = encodeTime(entries.get(entry).getStart());
                    data[i + 1] = encodeTime(entries.get(entry).getEnd());
                }
            }
        }
        return data;
    }

    private static byte encodeTime(int minutes) {
        // Example: 07:45 is 465 minutes. 465 % 60 = 45, and 45 / 15 = 3, shifted left 5 to give
        // 0x60. 465 / 60 = 7. The result is 0x80|0x60|7 = 0xE7. Minutes within a quarter hour are
        // dropped.
        return (byte) (0x80 | ((minutes % 60) / 15) << 5 | (minutes / 60));
    }
}
