/*
 * Describes one entry of the system-status list for a room. An entry is either a lost connection
 * or a specific device alarm. Each entry resolves its header and description to string resource
 * ids. The constructor used fixes the kind, and only alarm entries carry an alarm value.
 */
package app.dominion.mapping;

import android.util.Log;

import com.obronex.smartapp.R;

import java.text.Collator;
import java.util.Comparator;

public class NotificationItem {
    static {
        new Comparator<NotificationItem>() {
            @Override
            public int compare(NotificationItem o1, NotificationItem o2) {
                int comparison = Collator.getInstance().compare(o1.device.getName(), o2.device.getName());
                if (comparison == 0) {
                    comparison = o1.type.compareTo(o2.type);
                }

                return comparison;
            }
        };
    }

    public enum NotificationType {
        Alarm,
        LostConnection
    }

    private final Room device;
    private final NotificationType type;
    private final Room.DeviceAlarm alarm;

    /**
     * Creates a lost-connection entry, whose alarm stays null.
     */
    public NotificationItem(Room device) {
        this.device = device;
        this.type = NotificationType.LostConnection;
        this.alarm = null;
    }

    public NotificationItem(Room device, Room.DeviceAlarm alarm) {
        this.device = device;
        this.alarm = alarm;
        this.type = NotificationType.Alarm;
    }

    /**
     * Lost-connection entries always use their own header. Alarm entries use the per-alarm mapping
     * in getAlarmTitle.
     */
    public int getTitle() {
        return type == NotificationType.LostConnection
                ? R.string.system_status_lost_connection_header
                : getAlarmTitle(alarm);
    }

    /**
     * Switching on a null alarm throws NullPointerException. An alarm the switch does not list
     * gives 0, which is not a string resource, and only logs a message.
     */
    public static int getAlarmTitle(Room.DeviceAlarm alarm) {
        int message;

        switch (alarm) {
            case DISCONNECTED:
                message = R.string.system_status_alarm_disconnected_header;
                break;
            case SHORT_CIRCUITED:
                message = R.string.system_status_alarm_short_circuit_header;
                break;
            case OVERHEAT:
                message = R.string.system_status_alarm_overheat_header;
                break;
            case UNRECOVERABLE:
                message = R.string.system_status_alarm_unrecoverable_header;
                break;
            default:
                message = 0;
                Log.d("NotificationItem", "Unknown alarm in system status");
                break;
        }

        return message;
    }

    public Room getDevice() {
        return device;
    }

    /**
     * Uses the same alarm mapping as getAlarmTitle, with the same 0 result and log for alarms the
     * switch does not list.
     */
    public int getDescription() {
        int message;

        if (type == NotificationType.LostConnection) {
            message = R.string.system_status_lost_connection_description;
        } else {
            switch (alarm) {
                case DISCONNECTED:
                    message = R.string.system_status_alarm_disconnected_description;
                    break;
                case SHORT_CIRCUITED:
                    message = R.string.system_status_alarm_short_circuit_description;
                    break;
                case OVERHEAT:
                    message = R.string.system_status_alarm_overheat_description;
                    break;
                case UNRECOVERABLE:
                    message = R.string.system_status_alarm_unrecoverable_description;
                    break;
                default:
                    message = 0;
                    Log.d("NotificationItem", "Unknown alarm in system status");
                    break;
            }
        }

        return message;
    }
}
