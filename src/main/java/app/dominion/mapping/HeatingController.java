/*
 * Tracks the heating status of the selected house for the UI. It derives the control mode and away
 * state from the house's rooms, builds a notification list from room alarms, and keeps three
 * override flags. Changes go through refresh, which reposts refreshTask on a main-looper handler
 * and queues UpdateType callbacks, so listeners always run on the main thread. The mode is cached:
 * getMode returns whatever the last updateMode call derived from getCurrentMode. Every read goes
 * through HouseManager's selected house, so one must exist before these methods are called.
 */
package app.dominion.mapping;

import android.os.Handler;
import android.os.Looper;

import app.client.ConnectManager;
import app.client.MdgProxy;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HeatingController {
  /**
   * getInstance creates this on first use, with no locking.
   */
  private static HeatingController instance;

  private HouseManager appModel = HouseManager.getInstance();
  private List<NotificationItem> entries = new ArrayList<>();
  private boolean homeOverride;
  private boolean awayOverride;
  private boolean manualOverride;
  /**
   * Size of entries at the last refreshTask run, or zero after clearEntries; it is not updated by
   * any other change.
   */
  private int entryCount;
  private List<StatusListener> listeners = new ArrayList<>();

  private Handler handler = new Handler(Looper.getMainLooper());
  private ControlMode mode = ControlMode.UNKNOWN;

  public interface StatusListener {
    enum UpdateType {Notifications, OverrideModes, Rooms, SystemInfo, NO_CONNECTION, SystemSchedule}
    void onUpdate(UpdateType updateType);
  }

  private HeatingController() {
  }



  /**
   * Each callback is posted rather than run directly, so listeners are called later on the main
   * thread, in the order they were added.
   */
  private void notifyListeners(StatusListener.UpdateType updateType) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (int i = 0; i<listeners.size(); i++) {
          listeners.get(i).onUpdate(updateType);
        }
      }
    });
  }

  public static boolean isManual(Room room) {
    return room.getControlSource() == ControlSource.Manual;
  }

  private void updateEntryCount() {
    entryCount = getEntries().size();
  }

  public static HeatingController getInstance() {
    if (instance == null) {
      instance = new HeatingController();
    }
    return instance;
  }

  /**
   * Rebuilds entries from the non-living-zone thermostats. A room with a connected peer adds one
   * item per alarm, a room whose peer is only ready adds one room-only item, and any other room
   * adds nothing. Because refresh queues its four updates before this task runs, the Notifications
   * callback arrives after them.
   */
  private final Runnable refreshTask = new Runnable() {
    @Override
    public void run() {
      entries.clear();
      for (Room room: HouseManager.getInstance().getSelectedHouse().getThermostatList()) {
        if (room instanceof Thermostat) {
          Thermostat thermostat = (Thermostat) room;
          if (HouseManager.getInstance().getSelectedHouse().hasDevice(room)) {
            if (thermostat.getAlarms() != null) {
              for (Room.DeviceAlarm alarm: thermostat.getAlarms()) {
                entries.add(new NotificationItem(room, alarm));
              }
            }
          }
          else if(ConnectManager.getInstance().isPeerReady(thermostat.getPeerId())){
            entries.add(new NotificationItem(room));
          }
        }
      }
      updateEntryCount();
      notifyListeners(StatusListener.UpdateType.Notifications);
    }
  };

  public void removeListener(StatusListener listener) {
    listeners.remove(listener);
  }

  /**
   * Stores the override flags and refreshes if any of them changed.
   */
  public void setOverrides(boolean homeOverride, boolean awayOverride, boolean manualOverride) {
    // The old values are compared before they are overwritten, so repeating the same flags causes
    // no refresh.
    boolean changed = this.homeOverride != homeOverride ||
                        this.awayOverride != awayOverride ||
                        this.manualOverride != manualOverride;
    this.homeOverride = homeOverride;
    this.awayOverride = awayOverride;
    this.manualOverride = manualOverride;

    if (changed) {
      refresh();
    }
  }

  /**
   * Configuring, Off and Fatal map to UNKNOWN, and Away and AtHome both map to AUTO; the result is
   * kept for getMode.
   */
  public void updateMode() {
    switch (getCurrentMode()) {
      case Configuring:
      case Off:
      case Fatal:
        mode = ControlMode.UNKNOWN;
        break;

      case AtHomeOverride:
        mode = ControlMode.AT_HOME_OVERRIDE;
        break;

      case Away:
      case AtHome:
        mode = ControlMode.AUTO;
        break;

      case Manual:
        mode = ControlMode.MANUAL;
        break;

      case Vacation:
        mode = ControlMode.VACATION;
        break;

      case Pause:
        mode = ControlMode.PAUSE;
        break;
    }
  }

  public boolean isReady() { return true; }
  public void addListener(StatusListener listener) {
    listeners.add(listener);
  }

  /**
   * Returns false for a house with no rooms. Disconnected rooms are ignored, so a connected manual
   * room plus a disconnected automatic room gives true.
   */
  public boolean isAllRoomsManual() {
    List<Thermostat> rooms = appModel.getSelectedHouse().getThermostatsSorted();
    boolean allManual = !rooms.isEmpty();
    for (Room room: rooms) {
      if (room.isConnectedNow() && !isManual(room)) {
        allManual = false;
        break;
      }
    }
    return allManual;
  }

  /**
   * Does not notify listeners; the next refreshTask run fills entries again.
   */
  public void clearEntries() {
    entries = new ArrayList<>();
    entryCount=0;
  }

  public int getEntryCount() {
    return entryCount;
  }

  public ControlMode getMode() {
    return mode;
  }

  /**
   * Returns a copy, so callers cannot change the controller's list.
   */
  public List<NotificationItem> getEntries() {
    return entries == null? Collections.emptyList(): new ArrayList<>(entries);
  }

  public Room getThermostat(int id) {
    return appModel.getSelectedHouse().getDevice(id);
  }

  /**
   * Returns the first non-living-zone thermostat with an active timed override and both start and
   * end times set, or null.
   */
  public OverrideWindow findActiveRoom() {
    for (Room room: HouseManager.getInstance().getSelectedHouse().getThermostatList()) {
      if(room instanceof Thermostat) {
        Thermostat thermostat = (Thermostat) room;
        if (thermostat.isTimedOverrideActive() &&
                thermostat.getOverrideEndTime() != null && thermostat.getOverrideStartTime() != null) {
          return thermostat;
        }
      }
    }
    return null;
  }

  /**
   * online is the opposite of isAway. The first room with a connected peer, a matching connection
   * state and one of the six listed sources decides the result, so Configuring and Fatal rooms are
   * skipped. When isAway is true, only disconnected rooms are considered; with no match the result
   * is Off.
   */
  public ControlSource getCurrentMode() {
    boolean online = ! isAway();
    for (Room room: appModel.getSelectedHouse().getThermostatsSorted()) {
      if (HouseManager.getInstance().getSelectedHouse().hasDevice(room) && room.isConnectedNow() == online) {
        ControlSource mode = room.getControlSource();
        switch(mode) {
          case AtHome:
          case AtHomeOverride:
          case Manual:
          case Away:
          case Pause:
          case Vacation:
            return mode;
        }
      }
    }
    return ControlSource.Off;
  }

  public ControlSource getModeAt(int slotIndex) {
    return appModel.getSelectedHouse().getModeAt(slotIndex);
  }

  /**
   * Uses the first connected non-living-zone thermostat that has a connected peer and a positive
   * vacation temperature. The value is formatted in the default locale with at most one fraction
   * digit, so 19.5 gives "19.5 ºC" and 20.0 gives "20 ºC"; otherwise "? ºC" is returned.
   */
  public String getTemperatureText() {
    for (Room room: HouseManager.getInstance().getSelectedHouse().getThermostatList()) {
      if(room instanceof Thermostat) {
        Thermostat thermostat = (Thermostat) room;
        if (HouseManager.getInstance().getSelectedHouse().hasDevice(room)
                && room.isConnectedNow()) {
          double temperature = thermostat.getVacationTemp();
          if(temperature > 0) {
            NumberFormat nf = DecimalFormat.getNumberInstance();
            nf.setMaximumFractionDigits(1);
            return nf.format(temperature) + " \u00baC";
          }
        }
      }
    }
    return "? \u00baC";
  }

  public boolean hasActiveRoom() {
    return findActiveRoom() != null;
  }

  /**
   * Needs the control connection, then returns true for any room with a connected peer that passes
   * the same online filter as getCurrentMode, whatever its mode.
   */
  public boolean hasActiveOverride() {
    if(MdgProxy.isControlConnected()) {
    boolean online = !isAway();
      for (Room room : HouseManager.getInstance().getSelectedHouse().getThermostatsSorted()) {
        if (room.isConnectedNow() == online && HouseManager.getInstance().getSelectedHouse().hasDevice(room)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The override branch depends on the cached mode, so it counts only after updateMode has run.
   */
  public boolean isAtHome(int slotIndex) {
    return getMode() == ControlMode.AT_HOME_OVERRIDE || getModeAt(slotIndex) == ControlSource.AtHome;
  }

  public boolean getHomeOverride() {
    return homeOverride;
  }

  public boolean getManualOverride() {
    return manualOverride;
  }

  public boolean getAwayOverride() {
    return awayOverride;
  }

  /**
   * Any connected non-living-zone thermostat makes this false. With none connected, it is true
   * only when the house also has no living-zone thermostats.
   */
  public boolean isAway() {
    for (Room thermostat: HouseManager.getInstance().getSelectedHouse().getThermostatList()) {
      if(thermostat.isConnectedNow()) {
        return false;
      }
    }
    if (HouseManager.getInstance().getSelectedHouse().getThermostats().size() == 0) {
      return true;
    }
    return false;
  }

  public boolean hasAnyOverride() {
    return homeOverride || awayOverride || manualOverride;
  }

  /**
   * Called when a main-screen overlay closes: updates dropped while it was open are replayed, and
   * the living-zone disagreement the user has just seen is cleared until LivingZoneSync finds it
   * again, so its overlay does not reopen at once.
   */
  public void onOverlayClosed() {
    // Clearing all three flags means the next setOverrides with any true flag counts as a change
    // and refreshes.
    homeOverride = awayOverride = manualOverride = false;
    refresh();
  }

  public void refresh() {
    // Removing the pending task first merges several refresh calls, made before the handler runs,
    // into one rebuild. The four update callbacks are still posted on every call.
    handler.removeCallbacks(refreshTask);
    handler.post(refreshTask);
    notifyListeners(StatusListener.UpdateType.OverrideModes);
    notifyListeners(StatusListener.UpdateType.SystemInfo);
    notifyListeners(StatusListener.UpdateType.SystemSchedule);
    notifyListeners(StatusListener.UpdateType.Rooms);
  }
}
