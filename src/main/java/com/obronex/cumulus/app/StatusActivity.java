/*
 * Lists current status notifications from the HeatingController, grouped under one header per
 * device. The adapter turns each NotificationItem into an item row, adds one header row per
 * distinct device, and sorts them so each header precedes its device's items. onCreate loads the
 * entries once. While the activity is resumed it is registered as a listener and rebuilds the list
 * on each Notifications update; onPause unregisters it. When there are no entries the list shows
 * the all-clear view instead.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dominion.mapping.HeatingController;
import app.dominion.mapping.NotificationItem;
import app.dominion.mapping.Room;
import app.dominion.mapping.RoomObserver;

public class StatusActivity extends AppCompatActivity implements HeatingController.StatusListener, RoomObserver {

	private ListView listView;
	private List<NotificationItem> items;
	private StatusListAdapter adapter;

	private class StatusListAdapter extends BaseAdapter {

		/**
		 * Wraps either a device header or a notification: one constructor sets only device and the
		 * other only item, and getItemViewType and getView branch on which one is set.
		 */
		private class StatusListItem {
			final Room device;
			final NotificationItem item;

			public StatusListItem(Room device) {
				this.device = device;
				this.item = null;
			}

			public StatusListItem(NotificationItem item) {
				this.device = null;
				this.item = item;
			}

			/**
			 * Equality and hash use both fields, so two headers for the same device are equal;
			 * createDeviceEntries relies on this to collapse them in its set.
			 */
			@Override
			public boolean equals(Object o) {
				if (this == o) {
					return true;
				}
				if (o == null || StatusListItem.class != o.getClass()) {
					return false;
				}

				StatusListItem that = (StatusListItem) o;

				if (device != null ? !device.equals(that.device)
						: that.device != null) {
					return false;
				}

				return !(item != null ? !item.equals(that.item)
						: that.item != null);

			}

			@Override
			public int hashCode() {
				int result;
				result = (device != null ? device.hashCode() : 0);
				result = 31 * result + (item != null ? item.hashCode() : 0);
				return result;
			}
		}


		public int headerViewType = 0;
		public int itemViewType = 1;
		private LayoutInflater inflater;

		private List<StatusListItem> entries = new ArrayList<>();

		private StatusListAdapter() {
			this.inflater = LayoutInflater.from(StatusActivity.this);
		}

		/**
		 * Returns a set, so a device with several notifications yields a single header entry; its
		 * iteration order is arbitrary, which the later sort makes irrelevant.
		 */
		private Collection<? extends StatusListItem> createDeviceEntries(
				List<NotificationItem> newItems) {
			Set<StatusListItem> retVal = new HashSet<>(
					newItems.size());
			for (NotificationItem item : newItems) {
				retVal.add(new StatusListItem(item.getDevice()));
			}
			return retVal;
		}

		private Collection<? extends StatusListItem> createItemEntries(
				List<NotificationItem> newItems) {
			List<StatusListItem> retVal = new ArrayList<>(
					newItems.size());
			for (NotificationItem item : newItems) {
				retVal.add(new StatusListItem(item));
			}
			return retVal;
		}

		/**
		 * Item entries are added before headers and the sort then fixes the final order;
		 * Collections.sort is stable, so entries that compare equal keep the order they had in
		 * newItems.
		 */
		public void setItems(List<NotificationItem> newItems) {
			entries.clear();
			entries.addAll(createItemEntries(newItems));
			entries.addAll(createDeviceEntries(newItems));
			Collections.sort(entries, new Comparator<StatusListItem>() {
				@Override
				public int compare(StatusListItem lhs, StatusListItem rhs) {
					// Compares by the sort order of the device behind each entry. Example: a
					// header for a device with sort order 2 against an item whose device also has
					// order 2 gives 0, forced to -1 so the header comes first. Against an item
					// whose device has order 1 it gives 1, so that item goes before the header.
					int comparison = 0;
					if (lhs.device != null && rhs.device == null) {
						comparison = lhs.device.getSortOrder()
								- rhs.item.getDevice().getSortOrder();
						if (comparison == 0) { /* Device is before item */
							comparison = -1;
						}
					} else if (lhs.device == null && rhs.device != null) {
						comparison = lhs.item.getDevice().getSortOrder()
								- rhs.device.getSortOrder();
						if (comparison == 0) { /* Item is after device */
							comparison = 1;
						}
					} else {
						if (lhs.device != null && rhs.device != null) {
							comparison = lhs.device.getSortOrder()
									- rhs.device.getSortOrder();
						} else {
							comparison = lhs.item.getDevice()
									.getSortOrder()
									- rhs.item.getDevice()
									.getSortOrder();
						}
					}
					return comparison;
				}
			});
			// Makes the ListView redraw with the rebuilt entries.
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows carry no ids of their own, so every position reports 0.
			return 0;
		}

		/**
		 * This particular adapter contains 2 types of items, device names in
		 * header form and status items.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			final int retVal;
			// Rows holding a device are headers; the two values returned match the count given by
			// getViewTypeCount.
			if (this.entries.get(position).device != null) {
				retVal = headerViewType;
			} else {
				retVal = itemViewType;
			}
			return retVal;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StatusListItem data = this.entries.get(position);
			View v = null;
			// The layout is chosen by which field is set, matching the type getItemViewType
			// reports for the same position.
			if (data.item != null) {
				v = this.inflater.inflate(R.layout.systemstatus_list_item,
						parent, false);
				((TextView) v.findViewById(R.id.item_title)).setText(data.item
						.getTitle());
				((TextView) v.findViewById(R.id.item_subtitle))
						.setText(data.item.getDescription());
			} else if (data.device != null) {
				v = this.inflater
						.inflate(R.layout.list_item_header, parent, false);
				((TextView) v.findViewById(R.id.header_text))
						.setText(data.device.getName());
			}
			return v;
		}

	}

	@Override
	public void onUpdate(HeatingController.StatusListener.UpdateType type) {
		// Other update types are ignored; on Notifications the list is rebuilt from the
		// controller's current entries.
		if (type == HeatingController.StatusListener.UpdateType.Notifications) {
			items = HeatingController.getInstance().getEntries();
			adapter.setItems(items);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_status);
		setTitle(R.string.system_status_title);
		getSupportActionBar()
			.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar()
			.setHomeButtonEnabled(true);
		// The entries are read here so the list is filled before onResume registers for updates.
		this.items = HeatingController.getInstance().getEntries();

		adapter = new StatusListAdapter();
		adapter.setItems(this.items);

		listView = (ListView) this.findViewById(R.id.status_list);
		listView.setAdapter(this.adapter);
		// Removing the dividers leaves the spacing between rows to the row layouts; the empty view
		// replaces the list while the adapter holds no entries.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setEmptyView(this.findViewById(R.id.status_everything_ok));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops updates while paused; onResume registers again and reloads the list.
		HeatingController.getInstance().removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the controller is not ready, the screen closes instead of listening. Changes made
		// while paused are picked up by reloading the list.
		if (HeatingController.getInstance().isReady()) {
			HeatingController.getInstance().addListener(this);
			onUpdate(HeatingController.StatusListener.UpdateType.Notifications);
		} else {
			finish();
		}
	}

}
