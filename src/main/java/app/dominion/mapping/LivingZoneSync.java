/*
 * Checks in the background whether the connected thermostats of the selected home still agree on
 * schedule, time zone, override window and operating state. It then reports the disagreements to
 * HeatingController. scheduleSync clears the reported overrides and cancels any running check. It
 * then posts this singleton Runnable to the main looper after 2000 ms, so a burst of calls leads
 * to one check. run starts a SyncTask on the thread pool, and the task sets its flags off the main
 * thread. onPostExecute publishes the flags on the main thread, and it first pushes an offset
 * table to the thermostats when their time zones differ.
 */
package app.dominion.mapping;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.client.ConnectManager;
import app.client.MdgProxy;
import app.client.MessageWriter;
import app.melreto.ui.SettingsHelper;

import java.util.Date;
import java.util.List;

public class LivingZoneSync implements Runnable {
    private static final LivingZoneSync instance = new LivingZoneSync();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private SyncTask task;

    public static void scheduleSync() {
        // Overrides are set to all-false at once, so stale differences are not shown while the
        // delayed check is pending.
        HeatingController heat = HeatingController.getInstance();
        heat.setOverrides(false, false, false);

        // If we have started a task, cancel it.
        // Only one can exist at a time.
        if (instance.task != null) {
            // The task's own flag stops its thermostat loop at the next step.
            // AsyncTask.cancel(false) also keeps onPostExecute from running for that task.
            instance.task.cancel();
            instance.task.cancel(false);
        }

        // Removing the pending callback before posting restarts the 2-second delay on every call.
        // Calls at 0 s and 1.5 s therefore lead to a single run at 3.5 s.
        handler.removeCallbacks(instance);
        handler.postDelayed(instance, 2000);
    }

    @Override
    public void run() {
        // Storing the new task in the shared field is what lets onPostExecute tell whether a
        // finished task is still the newest.
        task = new SyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares each eligible thermostat with the first value seen for each property, and sets a
     * sticky flag on the first mismatch. The flags are written in doInBackground and read in
     * onPostExecute.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        private boolean cancelled = false;

        private boolean scheduleDiffers;
        private boolean timezoneDiffers;
        private boolean overrideWindowDiffers;
        private boolean pauseDiffers;
        private boolean atHomeOverrideDiffers;
        private boolean manualDiffers;

        /**
         * Stays null unless the time zones differ. onPostExecute uses it as the signal to send the
         * offset table.
         */
        private MessageWriter messageWriter = null;

        public SyncTask() {
            scheduleDiffers = false;
            timezoneDiffers = false;
            overrideWindowDiffers = false;
            pauseDiffers = false;
            atHomeOverrideDiffers = false;
            manualDiffers = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("LivingZoneSync", "Starting check of living zone");
            // Each early return leaves every flag false. If this task is still current,
            // onPostExecute then clears all overrides.
            if (MdgProxy.isDemoMode()) {
                Log.d("LivingZoneSync", "Not checking living zone in demo mode");
                return null;
            } else if (!MdgProxy.isControlConnected()) {
                Log.d("LivingZoneSync", "Not doing any work as we are not connected to MDG");
                return null;
            }

            House house = HouseManager.getInstance().getSelectedHouse();
            if (house == null || house.getThermostatsSorted().isEmpty()) {
                Log.d("LivingZoneSync", "No house or empty house selected.");
                return null;
            }

            // Only HomeImpl houses are checked. onPostExecute repeats the same type test on the
            // house selected when the task finishes.
            if (!(house instanceof HomeImpl)) {
                Log.d("LivingZoneSync", "Not doing anything as not dominion house...");
                return null;
            }

            // Each nullable or -1 local holds the first value seen, and null or -1 means nothing
            // has been seen yet.
            List<List<ModeSchedule>> previous = null;
            int offset = -1;
            Boolean overrides = null;
            Long overrideStartTime = null;
            Long overrideEndTime = null;
            Boolean paused = null;
            Boolean atHome = null;
            Boolean manual = null;
            for (Thermostat thermostat : house.getThermostatsSorted()) {
                if (cancelled) {
                    Log.d("LivingZoneSync", "Synchronization has been invalidated, stopping");
                    return null;
                } else if (!house.hasDevice(thermostat)) {
                    continue;
                } else if (!thermostat.isConnectedNow()) {
                    // do not require all living zone thermostats to be connected

                    continue;
                }

                List<List<ModeSchedule>> schedule = thermostat.getSchedule();
                // equals compares the day lists element by element through ModeSchedule.equals. A
                // null schedule resets previous to null, so the next thermostat's schedule is
                // accepted as a new first value.
                if (previous == null || schedule == null || previous.equals(schedule)) {
                    previous = schedule;
                } else {
                    scheduleDiffers = true;
                }

                // Raw offsets are in milliseconds, so +3600000 against +7200000 sets
                // timezoneDiffers. -1 is the "unseen" marker.
                int areaOffset = thermostat.getTimeZone().getRawOffset();
                if (offset == -1 || areaOffset == offset) {
                    offset = areaOffset;
                } else {
                    timezoneDiffers = true;
                }

                boolean overrideActive = thermostat.isTimedOverrideActive();
                Date endTime = thermostat.getOverrideEndTime();
                Date startTime = thermostat.getOverrideStartTime();
                // If thermostats disagree on whether a timed override is active, the window counts
                // as differing. If all are active, their start and end times must also match.
                if (overrides == null || overrides == overrideActive) {
                    overrides = overrideActive;

                    if (overrideActive) {
                        // A missing date becomes -1, so two thermostats that both lack an end time
                        // still match.
                        long startTimeLong = -1, endTimeLong = -1;
                        if (endTime != null)
                            endTimeLong = endTime.getTime();
                        // The boxed Long is unboxed against the long, so this compares values, not
                        // references.
                        if (overrideEndTime == null || overrideEndTime == endTimeLong) {
                            overrideEndTime = endTimeLong;
                        } else {
                            overrideWindowDiffers = true;
                        }

                        if (startTime != null)
                            startTimeLong = startTime.getTime();
                        if (overrideStartTime == null || overrideStartTime == startTimeLong) {
                            overrideStartTime = startTimeLong;
                        } else {
                            overrideWindowDiffers = true;
                        }
                    }
                } else {
                    overrideWindowDiffers = true;
                }

                ControlSource mode = thermostat.getControlSource();
                // Only these five modes are compared. Thermostats in any other control source add
                // nothing to the pause, temporary-at-home or manual flags.
                if (mode == ControlSource.Manual || mode == ControlSource.AtHome || mode == ControlSource.Away || mode == ControlSource.Pause || mode == ControlSource.AtHomeOverride) {
                    boolean pauseActive = mode == ControlSource.Pause;
                    if (paused == null || paused == pauseActive) {
                        paused = pauseActive;
                    } else {
                        pauseDiffers = true;
                    }

                    boolean atHomeActive = mode == ControlSource.AtHomeOverride;
                    if (atHome == null || atHome == atHomeActive) {
                        atHome = atHomeActive;
                    } else {
                        atHomeOverrideDiffers = true;
                    }

                    boolean manualActive = mode == ControlSource.Manual;
                    if (manual == null || manual == manualActive) {
                        manual = manualActive;
                    } else {
                        manualDiffers = true;
                    }
                }
            }

            // All thermostats should have the same timezone.
            if (timezoneDiffers) {
                // The table is written as a system-level property in one MessageWriter. The same
                // writer is later sent to every connected thermostat.
                byte[] table = SettingsHelper.getOffsetTable();
                messageWriter = new MessageWriter();
                messageWriter.writeBytes(DominionDeviceType.DOMINION_SYSTEM.code, PropertyId.SYSTEM_TIME_OFFSET_TABLE.code, table);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Results are dropped unless this is still the newest task. A check started before a
            // later scheduleSync cannot overwrite newer flags.
            if (task == this) {
                if (messageWriter != null) {
                    // The selection is read again here, so the message goes to the house selected
                    // now, which may not be the one that was scanned.
                    House currentHouse = HouseManager.getInstance().getSelectedHouse();
                    if (currentHouse instanceof HomeImpl) {
                        Log.d("LivingZoneSync", "Updating timezone for all living zone thermostats");

                        for (Thermostat t : currentHouse.getThermostatsSorted()) {
                            if (t.isConnectedNow()) {
                                ConnectManager.getInstance().sendToPeer(t.getPeerId(), messageWriter);
                            }
                        }
                    }
                }

                // Pause, temporary-at-home and manual mismatches are merged into one state flag.
                boolean stateDiffers = pauseDiffers || atHomeOverrideDiffers || manualDiffers;
                Log.d("LivingZoneSync", "Setting living zone differences: schedule=" + scheduleDiffers + " vacation=" + overrideWindowDiffers + " state=" + stateDiffers);

                HeatingController.getInstance().setOverrides(scheduleDiffers, overrideWindowDiffers, stateDiffers);
            }
        }

        /**
         * This only sets the flag that the background loop checks. It is a different method from
         * AsyncTask.cancel(boolean).
         */
        public void cancel() {
            this.cancelled = true;
        }
    }
}
