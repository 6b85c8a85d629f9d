/*
 * Drives the room overview list: a RoomAdapter shows a hidden outdoor heading, then zone headings
 * and room rows sorted by zone, and each room row binds its status icons and a ScrollSelectorView
 * of setpoint temperatures. The controller registers with the HeatingController singleton in its
 * constructor and stays registered until stop(). Room updates reload the list except while
 * editing, and a lost connection drops pending changes. The edit button toggles an edit mode in
 * which selectors take touches and store picks in pendingAdjustments. exitEditMode, reached by the
 * button or a 2-second timer, sends those picks as setpoint controls.
 */
package app.lanvaza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.StatusActivity;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.capability.HeatingSource;
import app.control.TemperatureSource;
import app.capability.WindowSource;
import app.client.ConnectManager;
import app.dominion.mapping.ControlSource;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HeatingController.StatusListener;
import app.dominion.mapping.HeatingController.StatusListener.UpdateType;
import app.dominion.mapping.House;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.SetpointMode;
import app.dominion.mapping.Thermostat;
import app.ui.util.Refreshable;
import app.ui.util.ViewUtils;
import app.wifi.DeviceGateway;

public class LanvaZaController implements StatusListener {
    private final Activity activity;
    private final ListView listView;
    private final LayoutInflater inflater;
    private final RoomAdapter roomAdapter;
    private final ImageButton editButton;
    /**
     * Temperatures picked while editing, keyed by room; a later pick for the same room key
     * replaces the earlier one, and nothing is sent until exitEditMode.
     */
    private Map<Room, Float> pendingAdjustments = new HashMap<Room, Float>();
    /**
     * Handed to every editable selector: it reports edit mode as the refreshing state, and a
     * refresh restarts the 2-second exit timer so activity keeps edit mode alive.
     */
    private Refreshable stateController = new Refreshable() {
        @Override public boolean isRefreshing() {
            return editMode;
        }

        @Override public void refresh() {
            resetEditTimer();
        }
    };

    /**
     * Posted on the edit button by resetEditTimer, so edit mode ends when the timer runs out.
     */
    private Runnable exitEditRunnable = new Runnable() {
        @Override public void run() {
            exitEditMode();
        }
    };

    /**
     * Shared by all room rows; the row's tag holds its Room, set in getRoomView.
     */
    private final OnClickListener roomClickListener = new OnClickListener() {
        // Matches by id against the selected house's thermostat list; a null list gives false.
        private boolean isListedRoom(Room room) {
            House house = HouseManager.getInstance().getSelectedHouse();
            List<Thermostat> thermostats = house.getThermostatList();

            if (thermostats != null) {
                for (Room thermostat : thermostats) {
                    if (thermostat.getId() == room.getId()) {
                        return true;
                    }
                }
            }
            return false;
        }
        @Override public void onClick(View view) {
            Room clickedRoom = (Room)view.getTag();
            ConnectManager.getInstance();
            // Only listed rooms whose device the house does not report as owned open the per-room
            // screen, with the room id as the "id" extra; every other click opens the status
            // screen.
            if (isListedRoom(clickedRoom) && (!HouseManager.getInstance().getSelectedHouse().isDeviceOwned(clickedRoom))) {
                Intent intent = new Intent(activity, IndividualRoomActivity.class);
                intent.putExtra("id", clickedRoom.getId());
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, StatusActivity.class);
                activity.startActivity(intent);
            }
            
        }
    };
    
    /**
     * Reacts only to Rooms and NO_CONNECTION updates; other types are ignored.
     */
    @Override
    public void onUpdate(UpdateType updateType) {
        if (updateType == UpdateType.Rooms) {
            Log.d("LanvaZaController", "modelUpdated: " + updateType);
            // Skipping the reload while editing keeps the visible rows and their selector
            // positions from being rebuilt under the user.
            if (!editMode) {
                roomAdapter.reload();
            }
        } else if (updateType == UpdateType.NO_CONNECTION) {
            Log.d("LanvaZaController", "modelUpdated: " + updateType);
            handleNoConnection();
        }
    }

    /**
     * True from enterEditMode until exitEditMode; read by the touch listener at touch time and by
     * stateController.
     */
    private boolean editMode = false;

    /**
     * The list and edit button must exist in layoutView; the closing reload fills the adapter once
     * inflater and editButton are set, since room rows need the inflater and editable selectors
     * restart the timer on editButton.
     */
    public LanvaZaController(MainActivity activity, View layoutView) {
        this.activity = activity;
        listView = (ListView) layoutView.findViewById(R.id.lanvaza_listview);
        roomAdapter = new RoomAdapter();
        listView.setAdapter(roomAdapter);
        inflater = (LayoutInflater) listView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        HeatingController.getInstance().addListener(this);
        editButton = (ImageButton) layoutView.findViewById(R.id.lanvaza_edit_button);
        editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_edit));
        editButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (editMode) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
            }
        });
        exitEditMode();
        roomAdapter.reload();
    }

    /**
     * Starts the exit timer and redraws all visible rows; the selectors then accept touches
     * because scrollTouchListener checks editMode on each event.
     */
    private void enterEditMode() {
        editMode = true;
        editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_action_done));
        resetEditTimer();
        listView.invalidateViews();
    }

    /**
     * Always hidden, along with its text. A recycled view is reused only if it is this heading's
     * layout, because the list mixes four row layouts.
     */
    private View createOutdoorHeadingView(int position, View view, ViewGroup viewGroup) {

        View own = view;
        if ((view == null) || (view.getId() != R.id.lanvaza_outdoorheading)) {
            own = inflater.inflate(R.layout.lanvaza_outdoorheading, viewGroup, false);
        }
        TextView text = (TextView) own.findViewById(R.id.outdoor_temp);

        own.setVisibility(View.GONE);
        text.setVisibility(View.GONE);

        return own;
    }


    /**
     * Binds one room row, reusing the recycled view only when it has the room layout.
     */
    private View getRoomView(final Room room, View view, ViewGroup viewGroup) {
        View own = view;
        if ((own == null) || (view.getId() != R.id.lanvaza_room)) {
            own = inflater.inflate(R.layout.lanvaza_room, viewGroup, false);
        }
        own.setTag(room);
        TemperatureSource thermostat = null;
        if (room instanceof TemperatureSource) {
            thermostat = (TemperatureSource)room;
        }
        final TextView title = (TextView) own.findViewById(R.id.title);
        final TextView curTemp = (TextView) own.findViewById(R.id.cur_temp);
        final ImageView heating = (ImageView) own.findViewById(R.id.heating);
        final ImageView windowOpen = (ImageView) own.findViewById(R.id.window_open);
        final ImageView temporarySetpoint = (ImageView) own.findViewById(R.id.temporary_setpoint);
        
        // Visible state is derived in order. A room is unknown when the house has no device for
        // it, or when it is not Off and lacks a temperature source or mode temperature. For
        // example, an Off room with a device is known and shows the off label. isNotConnected
        // marks owned rooms with no device.
        final boolean hasThermostat = HouseManager.getInstance().getSelectedHouse().hasDevice(room);
        final boolean hasOffMode = room.getControlSource() == ControlSource.Off;
        final boolean showUnknownState = !hasOffMode && ((thermostat == null) || (thermostat.getModeTemperature() == null)) || !hasThermostat;
        final boolean isNotConnected = !hasThermostat && HouseManager.getInstance().getSelectedHouse().isDeviceOwned(room);


        // The window, heating and temporary-setpoint icons show only for known rooms; the
        // temporary icon needs the AtHomeOverride control source.
        final boolean showWindowOpen = !showUnknownState && (room instanceof WindowSource) && ((WindowSource)room).isWindowOpen();
        final boolean showheating = !showUnknownState && (room instanceof HeatingSource) && ((HeatingSource)room).isHeating();
        final boolean showTempSetpoint;


        showTempSetpoint = !showUnknownState && room.getControlSource() == ControlSource.AtHomeOverride;

        heating.setVisibility(showheating ? View.VISIBLE : View.GONE);
        windowOpen.setVisibility(showWindowOpen ? View.VISIBLE : View.GONE);
        temporarySetpoint.setVisibility(showTempSetpoint ? View.VISIBLE : View.GONE);


        
        // The heating icon's background animation is started only when the icon is shown.
        if (heating.getVisibility() == View.VISIBLE) {
            ((AnimationDrawable)heating.getBackground()).start();
        }
        final ScrollSelectorView temperatureSelector = (ScrollSelectorView)own.findViewById(R.id.adjustable_temp);
        temperatureSelector.setGradientColor(activity.getResources().getColor(R.color.text_black));
        
        // Rooms that are owned but have no device show the status icon instead of the selector.
        if (isNotConnected) {
            ((RelativeLayout)own.findViewById(R.id.status_icon)).setVisibility(View.VISIBLE);
            temperatureSelector.setVisibility(View.GONE);
        } else {
            temperatureSelector.setVisibility(View.VISIBLE);
            ((RelativeLayout)own.findViewById(R.id.status_icon)).setVisibility(View.GONE);
        }
        
        // Unknown and Off rooms get a disabled selector with no selection listener, so they record
        // no pending adjustments.
        if (showUnknownState) {
            temperatureSelector.setAdapter(new TemperatureSpinnerAdapter());
            temperatureSelector.setSelectionListener(null, 0);
            temperatureSelector.setEnabled(false);
        } else if (hasOffMode) {
            String offLabel = activity.getString(R.string.room_overview_off);
            temperatureSelector.setAdapter(new TemperatureSpinnerAdapter(offLabel));
            temperatureSelector.setSelectionListener(null, 0);
            temperatureSelector.setEnabled(false);
        } else {
            temperatureSelector.setStateController(stateController);
            temperatureSelector.setEnabled(true);        
            temperatureSelector.setOnTouchListener(scrollTouchListener);
            temperatureSelector.setAdapter(new TemperatureAdapter());
            temperatureSelector.setSelectionListener(new ScrollSelectorView.SelectionListener() {
                @Override public void onItemSelected(int position) {
                    final ListAdapter adapter = temperatureSelector.getAdapter();
                    // The bounds check and null test skip the empty padding entries at each end of
                    // the TemperatureAdapter list.
                    if ((position >= 0) && (adapter != null) && (position < adapter.getCount())) {
                        Double temperature = (Double) adapter.getItem(position);
                        if (temperature != null) {
                            float newTemperature = temperature.floatValue();
                            Log.d("LanvaZaController", "itemSelected: sendRoomAdjustRequest for room id " + room.getId() + " to " + newTemperature);
                            // Only recorded here; the setpoint is sent when edit mode ends.
                            pendingAdjustments.put(room, newTemperature);
                        }
                    }
                }
            }, 0);

            TemperatureAdapter tempAdapter = (TemperatureAdapter) temperatureSelector.getAdapter();
            // The choices run from the current minimum to the current setpoint in 0.5 steps, and
            // the selector starts at the index indexOfTemperature gives for the mode temperature.
            tempAdapter.setTemperatureRange(thermostat.getCurrentMinimum(), thermostat.getCurrentSetpoint());
            temperatureSelector.setSelection(tempAdapter.indexOfTemperature(thermostat.getModeTemperature()));
        }
        
        title.setText(room.getName());
        if (!showUnknownState) {
            ViewUtils.setTemperatureText(curTemp, thermostat.getCurrentTemperature());
        } else {
            curTemp.setText("---");
        }
        own.setOnClickListener(roomClickListener);
        // Rows with neither a device nor the not-connected state are disabled.
        own.setEnabled(hasThermostat || isNotConnected);

        return own;
    }

    /**
     * Set on editable selectors. In edit mode it stops the list from taking over the gesture and
     * returns false so the selector scrolls. Otherwise it returns true, which consumes the event
     * so the selector cannot be scrolled.
     */
    public final OnTouchListener scrollTouchListener = new OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent motionEvent) {
            if (editMode) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
            return true;
        }
    };

    /**
     * The "Living" zone gets its own layout and title; every other zone shares the
     * individual-rooms heading. A recycled view is reused only when its id matches the needed
     * layout.
     */
    private View getZoneHeadingView(String zoneName, View view, ViewGroup viewGroup) {
        View own;

        boolean isLivingRoom = "Living".equals(zoneName);
        if (isLivingRoom) {
            if ((view == null) || (view.getId() != R.id.lanvaza_livingzoneheading)) {
                own = inflater.inflate(R.layout.lanvaza_livingzoneheading, viewGroup, false);
            } else {
                own = view;
            }
        } else {
            if ((view == null) || (view.getId() != R.id.lanvaza_otherzoneheading)) {
                own = inflater.inflate(R.layout.lanvaza_otherzoneheading, viewGroup, false);
            } else {
                own = view;
            }
        }
        TextView text = (TextView) own.findViewById(R.id.title);
        if (isLivingRoom) {
            text.setText(R.string.living_zone);
        } else {
            text.setText(R.string.individual_rooms);
        }

        return own;
    }

    /**
     * Cancels any pending exit before posting a new one, so edit mode ends 2000 ms after the last
     * reset.
     */
    private void resetEditTimer() {
        editButton.removeCallbacks(exitEditRunnable);
        editButton.postDelayed(exitEditRunnable, 2000);
    }

    /**
     * Position 0 is the outdoor heading. Positions from 1 map to items shifted by one, holding
     * room rows and zone headings in sorted order.
     */
    private class RoomAdapter extends BaseAdapter {

        List<RoomItem> items = new ArrayList<RoomItem>();

        /**
         * Rebuilds from the selected house and always notifies. With no house, only the outdoor
         * heading stays.
         */
        public void reload() {
            items.clear();
            final House house = HouseManager.getInstance().getSelectedHouse();
            if (house != null) {
                // Wrapped read-only so the builders cannot change the house's list.
                List<Thermostat> rooms = Collections.unmodifiableList(house.getThermostatList());
                
                items.addAll(buildRoomItems(rooms));
                items.addAll(buildZoneItems(rooms));
                
                Collections.sort(items, new Comparator<RoomItem>() {
                
                    // Zones sort in ascending String order, a
                    // heading sorts before rooms of its own zone, and rooms within a zone sort by
                    // ascending getSortOrder().
                    @Override public int compare(RoomItem lhs, RoomItem rhs) {
                        // Example: heading "A", a room in "A" with order 2, a room in "A" with
                        // order 1 and heading "B" sort as A, order 1, order 2, B.
                        int result;
                        if ((lhs.zoneName != null) && (rhs.zoneName == null)) {
                            int roomCompare = lhs.zoneName.compareTo(rhs.room.getZone());
                            if (roomCompare == 0) {
                                result = -1;
                            } else {
                                result = roomCompare;
                            }
                        } else if ((lhs.zoneName == null) && (rhs.zoneName != null)) {
                            int roomCompare = lhs.room.getZone().compareTo(rhs.zoneName);
                            if (roomCompare == 0) {
                                result = 1;
                            } else {
                                result = roomCompare;
                            }
                        } else if ((rhs.zoneName != null) && (lhs.zoneName != null)) {
                            result = lhs.zoneName.compareTo(rhs.zoneName);
                        } else {
                            result = lhs.room.getZone().compareTo(rhs.room.getZone());
                            if (result == 0) {
                                result = lhs.room.getSortOrder() - rhs.room.getSortOrder();
                            }
                        }
                        return result;
                    }
                });
            }
            notifyDataSetChanged();
        }

        /**
         * Yields one heading per distinct zone, in first-seen order, by scanning the headings
         * built so far.
         */
        private Collection<? extends RoomItem> buildZoneItems(List<Thermostat> rooms) {
            List<RoomItem> items = new ArrayList<RoomItem>();
            if (rooms != null) {
                for (Room room: rooms) {
                    boolean found = false;
                    for (RoomItem existingItem: items) {
                        if ((existingItem.zoneName != null) && existingItem.zoneName.equals(room.getZone())) {
                            found = true;
                        }
                    }
                    if (!found) {
                        items.add(new RoomItem(room.getZone()));
                    }
                }
            }
            return items;
        }

        /**
         * Yields one row item per room in list order; sorting happens in reload.
         */
        private Collection<? extends RoomItem> buildRoomItems(List<Thermostat> rooms) {
            List<RoomItem> items = new ArrayList<RoomItem>();
            if (rooms != null) {
                for (Room room: rooms) {
                    items.add(new RoomItem(room));
                }
            }
            return items;
        }


        @Override public int getCount() {
            // Adds one for the outdoor heading at position 0.
            return items.size() + 1;
        }

        @Override public Object getItem(int position) {
            // Shifted by one for the outdoor heading; getView never asks for position 0 here.
            return items.get(position - 1);
        }

        @Override public long getItemId(int position) {
            return 0;
        }

        @Override public boolean hasStableIds() {
            return false;
        }

        @Override public View getView(int position, View view, ViewGroup viewGroup) {
            if (position == 0) {
                return createOutdoorHeadingView(position, view, viewGroup);
            }
            RoomItem item = (RoomItem) getItem(position);
            // A non-null zoneName marks a heading; room items leave it null.
            if (item.zoneName != null) {
                return getZoneHeadingView(item.zoneName, view, viewGroup);
            } else {
                return getRoomView(item.room, view, viewGroup);
            }
        }

        /**
         * Holds either a room or a zone name, depending on the constructor used.
         */
        class RoomItem {
            private Room room;
            private String zoneName;

            public RoomItem(Room room) {
                this.room = room;
            }

            public RoomItem(String zoneName) {
                this.zoneName = zoneName;
            }
        }
    }

    /**
     * Does nothing outside edit mode. Pending picks go out after one DeviceGateway.beginUpdate
     * call and are then cleared; with none, the rows are just redrawn.
     */
    public void exitEditMode() {
        if (editMode) {
            if (!pendingAdjustments.isEmpty()) {
                DeviceGateway.beginUpdate();
                for (Room room: pendingAdjustments.keySet()) {
                    applyAdjustment(room, pendingAdjustments.get(room));
                }
                pendingAdjustments.clear();
            } else {
                listView.invalidateViews();
            }
            editMode = false;
            editButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_edit));
        }
    }

    /**
     * Rooms whose control source maps to no SetpointMode are skipped, so their pick is dropped.
     * The float from the map is widened to double.
     */
    private void applyAdjustment(Room room, double adjustment) {
        SetpointMode mode = SetpointMode.fromControlSource(room.getControlSource());
        if (mode != null) {
            room.createControl().setSetpoint(mode, adjustment);
        }
    }

    /**
     * Unregisters from the HeatingController singleton; call it when the owning screen stops so
     * updates no longer reach this controller.
     */
    public void stop() {
        HeatingController.getInstance().removeListener(this);
    }

    /**
     * Clearing the pending map first makes exitEditMode redraw instead of sending picks over the
     * lost connection. The controller's entries are then cleared and the list rebuilt.
     */
    public void handleNoConnection() {
        pendingAdjustments.clear();
        exitEditMode();
        HeatingController.getInstance().clearEntries();
        roomAdapter.reload();
    }
}
