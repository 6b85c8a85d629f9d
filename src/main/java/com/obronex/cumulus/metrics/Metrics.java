/*
 * A shared instance accumulates the count, sum and maximum of recorded latencies under its lock;
 * flush logs one summary line and clears all three.
 */
package com.obronex.cumulus.metrics;

import android.util.Log;

/**
 * Collects peer round-trip latencies and logs their summary when flushed.
 */
public class Metrics {

    public static final Metrics instance = new Metrics();

    private int count;
    private long total;
    private int max;

    public synchronized void recordLatency(int ms) {
        count++;
        total += ms;
        max = Math.max(max, ms);
    }

    public synchronized void flush() {
        if (count > 0) {
            // The average uses integer division: latencies 10, 11 and 12 log avg=11ms, while 10
            // and 11 log avg=10ms.
            Log.i("Metrics", "latency count=" + count + " avg=" + (total / count) + "ms max=" + max + "ms");
        }
        count = 0;
        total = 0;
        max = 0;
    }
}
