/*
 * Builds a read-only list of one thermostat's details (status, temperatures, installation
 * settings, setpoints, weekly schedule and usage counters) grouped under header rows, and shows it
 * in a ListView through ReadingAdapter. onCreateView gets the room from the hosting
 * IndividualRoomActivity and closes that activity when the room is not a Thermostat of the
 * selected house. Otherwise it appends ReadingItem rows in display order. ReadingAdapter picks one
 * of three row layouts for each item from its header and big flags. onCreate turns on the action
 * bar's up button, and onOptionsItemSelected maps it to back navigation; debug builds also get a
 * row listing the thermostat's scanned Wi-Fi networks, built by describeWifiSignal.
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import androidx.fragment.app.Fragment;

import app.client.ConnectManager;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.InstallationCode;
import com.obronex.smartapp.R;

import app.dominion.mapping.Constants;
import app.dominion.mapping.DeviceDataModel;
import app.dominion.mapping.DeviceSession;
import app.dominion.mapping.DominionMapping;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.NotificationItem;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

import app.ui.DisplayFormat;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Advanced readings screen.
 */

public class AdvancedReadingsFragment extends Fragment {

	/**
	 * One list row; header rows are built with an empty value and only their title is shown.
	 */
	public class ReadingItem {
		private String title;
		private String value;
		private boolean header;
		private boolean big;

		/**
		 * The argument order is big before header, unlike the field order, so new ReadingItem(t,
		 * "", false, true) makes a header row.
		 */
		public ReadingItem(String title, String value, boolean big, boolean header) {
			this.title = title;
			this.value = value;
			this.header = header;
			this.big = big;
		}

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

		public boolean isBig() {
			return big;
		}

		public boolean isHeader() {
			return header;
		}
	}

	public class ReadingAdapter extends ArrayAdapter<ReadingItem> {

		private final List<ReadingItem> mData;

		public ReadingAdapter(List<ReadingItem> data) {
			super(AdvancedReadingsFragment.this.getContext(), R.layout.settings_list_item, data);
			mData = data;
		}

		// 0: group header, 1: name and value, 2: name and big value
		@Override
		public int getItemViewType(int position) {
			// The header flag is checked first, so an item flagged both header and big is drawn as
			// a header.
			if (getItem(position).isHeader()) {
				return 0;
			} else if (getItem(position).isBig()) {
				return 2;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			// Must cover every value getItemViewType returns (0, 1 and 2), because ListView keeps
			// a separate pool of recycled views for each type.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ReadingItem data = mData.get(position);

			int type = getItemViewType(position);

			// Each call inflates a new row for its type and replaces the passed convertView, so
			// rows never carry state from an earlier position.
			switch (type) {
				case 0: {
					convertView = inflater.inflate(R.layout.settings_group_item, parent, false);
					((TextView) convertView.findViewById(R.id.textView)).setText(data.getTitle());
					break;
				}
				case 1: {
					convertView = inflater.inflate(R.layout.settings_list_item_name_value, parent, false);
					((TextView) convertView.findViewById(R.id.textName)).setText(data.getTitle());
					((TextView) convertView.findViewById(R.id.textValue)).setText(data.getValue());
					break;
				}
				case 2: {
					convertView = inflater.inflate(R.layout.settings_list_item_name_value_big, parent, false);
					((TextView) convertView.findViewById(R.id.textName)).setText(data.getTitle());
					((TextView) convertView.findViewById(R.id.textValue)).setText(data.getValue());
					break;
				}
				default: break;
			}

			return convertView;
		}
	}

	/**
	 * Set in onCreateView once the room is known to be a Thermostat of the selected house.
	 */
	private Thermostat thermostat;
	
	/**
	 * Walks ten scan slots, reading each slot's SSID and signal property from the system device of
	 * the given model. Each usable slot adds one line, "ssid: <name> - strength: <n>\n". The
	 * string is empty when no slot qualifies. The strength is a signed Java byte, so a raw value
	 * of 0xC4 prints as -60.
	 */
	public static String describeWifiSignal(DeviceDataModel model) {
		// Property ids of each scanned network: SSID and signal strength
		Pair<Integer, Integer>[] scanSlots = new Pair[] {
				new Pair<>(Constants.INSTANCE.wifiScanSsid1, Constants.INSTANCE.wifiScanRssi1),
				new Pair<>(Constants.INSTANCE.wifiScanSsid2, Constants.INSTANCE.wifiScanRssi2),
				new Pair<>(Constants.INSTANCE.wifiScanSsid3, Constants.INSTANCE.wifiScanRssi3),
				new Pair<>(Constants.INSTANCE.wifiScanSsid4, Constants.INSTANCE.wifiScanRssi4),
				new Pair<>(Constants.INSTANCE.wifiScanSsid5, Constants.INSTANCE.wifiScanRssi5),
				new Pair<>(Constants.INSTANCE.wifiScanSsid6, Constants.INSTANCE.wifiScanRssi6),
				new Pair<>(Constants.INSTANCE.wifiScanSsid7, Constants.INSTANCE.wifiScanRssi7),
				new Pair<>(Constants.INSTANCE.wifiScanSsid8, Constants.INSTANCE.wifiScanRssi8),
				new Pair<>(Constants.INSTANCE.wifiScanSsid9, Constants.INSTANCE.wifiScanRssi9),
				new Pair<>(Constants.INSTANCE.wifiScanSsid10, Constants.INSTANCE.wifiScanRssi10)
			};

		StringBuilder sb = new StringBuilder();

		for (Pair<Integer, Integer> slot : scanSlots) {
			byte[] ssidBytes = model.getValue(Constants.INSTANCE.systemDevice, slot.first);
			String ssid = DominionMapping.decodeString(ssidBytes);
			byte[] rssi = model.getValue(Constants.INSTANCE.systemDevice, slot.second);
			// A slot is skipped unless the SSID decodes to non-null and the signal value is
			// exactly one byte long.
			if (ssid != null && rssi != null && rssi.length == 1) {
				sb.append("ssid: ");
				sb.append(ssid);
				sb.append(" - ");
				sb.append("strength: ");
				sb.append(rssi[0]);
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The up arrow in the action bar acts as the back key.
				getActivity().onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

		// Needed so that this fragment's onOptionsItemSelected receives the up arrow's item.
		setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.settings, container, false);
		ListView list = (ListView) fragmentView.findViewById(R.id.list);

		
		List<ReadingItem> data = new ArrayList<>();
		
		IndividualRoomActivity activity = (IndividualRoomActivity) getActivity();
		
		Room room = activity.findRoom();
		// The view needs a Thermostat that still belongs to the selected house; otherwise the
		// activity is finished and no view is returned.
		if(room == null || !(room instanceof Thermostat) || !HouseManager.getInstance().getSelectedHouse().hasDevice(room)) {
			getActivity().finish();
			return null;
		}
		thermostat = (Thermostat) room;
		
		// May be null, in which case isRoomMode is false and the installation settings rows are
		// left out.
		InstallationCode.SelectedSetupValues setup = thermostat.getFirstUseConfig();
		
		// Fixed two decimals in the default locale, so 21.5 shows as "21.50", or "21,50" in a
		// locale that uses a decimal comma.
		NumberFormat f = DecimalFormat.getNumberInstance();
		f.setMaximumFractionDigits(2);
		f.setMinimumFractionDigits(2);
		
		data.add(new ReadingItem(getString(R.string.show_thermostat_info), "", false, true));
		
		// The first block holds connection status and the thermostat's own clock, which is
		// formatted with the thermostat's zone offset.
		data.add(new ReadingItem(getString(R.string.wifi_signal_strength), DisplayFormat.formatDecibels(thermostat.getWifiSignalStrength()), false, false));
		
		String readingTime = DisplayFormat.formatDateTime(thermostat.getClockMillis(), thermostat.getTimeZone().getRawOffset());
		data.add(new ReadingItem(getString(R.string.advanced_reading_time), readingTime, false, false));

		data.add(new ReadingItem(getString(R.string.advanced_readings_temperatures), "", false, true));

		// Room mode applies only when a first-use config exists and names ROOM control; it
		// replaces all three floor readings (floor temperature, min and max floor) with the
		// disabled text.
		boolean isRoomMode = setup != null && setup.controlMode == InstallationCode.ControlMode.ROOM;

		Room.DeviceAlarm[] floorAlarms = thermostat.getAlarms();
		String floorTemperatureReading;
		// Room mode takes precedence over alarms. With no alarms, or an alarms array that is still
		// null, the floor temperature is shown. Only the first alarm is consulted.
		if (isRoomMode) {
			floorTemperatureReading = getString(R.string.advanced_readings_disabled);
		} else if (floorAlarms == null || floorAlarms.length == 0) { // null until the thermostat reports its alarms
			floorTemperatureReading = f.format(thermostat.getFloorTemperature());
		} else {
			// An alarm without a title (0) shows the floor reading instead.
			int alarmTitle = NotificationItem.getAlarmTitle(floorAlarms[0]);
			floorTemperatureReading = alarmTitle != 0 ? getString(alarmTitle) : f.format(thermostat.getFloorTemperature());
		}

		// The room temperature is always shown, whatever the control mode.
		data.add(new ReadingItem(getString(R.string.advanced_readings_temperatures_room), f.format(thermostat.getRoomTemperature()), false, false));

		data.add(new ReadingItem(getString(R.string.advanced_readings_temperatures_floor), floorTemperatureReading, false, false));

		data.add(new ReadingItem(getString(R.string.advanced_readings_settings), "", false, true));
		
		// Without a first-use config there are no installation settings to list.
		if (setup != null) {
		data.add(new ReadingItem(getString(R.string.setup_input_regulation_header), getString(InstallationCode.controlModeId(setup.controlMode)), false, false));
		data.add(new ReadingItem(getString(R.string.setup_input_sensor_header), getString(InstallationCode.sensorTypeId(setup.sensorType)), false, false));
		data.add(new ReadingItem(getString(R.string.setup_input_flooring_header), getString(InstallationCode.flooringTypeId(setup.flooringType)), false, false));
		data.add(new ReadingItem(getString(R.string.setup_input_roomtype_header), getString(InstallationCode.roomTypeId(setup.roomType)), false, false));
		
		data.add(new ReadingItem(getString(R.string.setup_input_output_header), InstallationCode.outputWattsText(getContext(), setup.outputWatts), false, false));
		}
		
		// The four setpoints (comfort, economy, away, frost) are listed whether or not a first-use
		// config exists.
		data.add(new ReadingItem(getString(R.string.advanced_readings_setpoint_comfort), f.format(thermostat.getAtHomeTemp()), false, false));
		
		data.add(new ReadingItem(getString(R.string.advanced_readings_setpoint_economy), f.format(thermostat.getAwayTemp()), false, false));
		
		data.add(new ReadingItem(getString(R.string.advanced_readings_setpoint_away), f.format(thermostat.getVacationTemp()), false, false));
		
		data.add(new ReadingItem(getString(R.string.advanced_readings_setpoint_frost), f.format(thermostat.getPauseTemp()), false, false));

		ReadingItem minFloorTemperatureReading =
			new ReadingItem(getString(R.string.advanced_readings_setpoint_min_floor),
							isRoomMode ? getString(R.string.advanced_readings_disabled) : f.format(thermostat.getMinFloorTemp()),
							false, false);
		data.add(minFloorTemperatureReading);

		ReadingItem maxFloorTemperatureReading =
			new ReadingItem(getString(R.string.advanced_readings_setpoint_max_floor),
							isRoomMode ? getString(R.string.advanced_readings_disabled) : f.format(thermostat.getMaxFloorTemp()),
							false, false);
		data.add(maxFloorTemperatureReading);

		// Indexed 0 to 6 as Monday to Sunday below, so the list must hold at least seven day
		// entries.
		List<List<ModeSchedule>> schedule = thermostat.getSchedule();
		
		data.add(new ReadingItem(getString(R.string.advanced_readings_schedule), "", false, true));

		// Schedule rows use the big value layout, since a day can hold several time ranges.
		data.add(new ReadingItem(getString(R.string.schedule_monday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(0)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_tuesday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(1)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_wednesday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(2)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_thursday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(3)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_friday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(4)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_saturday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(5)), true, false));
		data.add(new ReadingItem(getString(R.string.schedule_sunday_abbreviated), DisplayFormat.formatTimeRanges(schedule.get(6)), true, false));
		
		data.add(new ReadingItem(getString(R.string.advanced_readings_usage), "", false, true));

		// Runtime and relay-on time are durations; the relay shift count below is a plain integer.
		String operationsString = DisplayFormat.formatDuration(thermostat.getSystemRuntime());
		data.add(new ReadingItem(getString(R.string.advanced_readings_operations_time), operationsString, true, false));

		String relayOnTimeString = DisplayFormat.formatDuration(thermostat.getRelayOnTime());
		data.add(new ReadingItem(getString(R.string.advanced_readings_relay_on_time), relayOnTimeString, true, false));

		String relayShifts = Long.toString(thermostat.getRelayCount());
		data.add(new ReadingItem(getString(R.string.advanced_readings_relay_shifts), relayShifts, false, false));

		// Debug builds only. The row is left out when ConnectManager has no session for this
		// thermostat's peer id.
		if (CumulusApplication.isDebugBuild()) {
			DeviceSession session = ConnectManager.getInstance().getPeerInfo(thermostat.getPeerId());
			if (session != null) {
				String wifiInfo = describeWifiSignal(session.getData());
				data.add(new ReadingItem("Wi-Fi from thermostat", wifiInfo, true, false));
			}
		}
			
		// The adapter holds the same list, so every row has to be added before this point.
		list.setAdapter(new ReadingAdapter(data));

		return fragmentView;
	}
	

}
