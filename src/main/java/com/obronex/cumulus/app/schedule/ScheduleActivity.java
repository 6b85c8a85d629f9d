/*
 * Shows the schedule rooms of the selected house as a list grouped by zone. Tapping a room opens
 * EditScheduleActivity for it. The edit menu item swaps the list for a drag-sort list fed by
 * DragListAdapter. The OK item swaps back and calls saveRoomOrder, which turns the dragged row
 * order into each room's zone and sort order. The list is rebuilt on room or connection updates
 * from a listener registered in onCreate and removed in onDestroy. The screen closes when the
 * connection drops or when the controller is not ready on resume.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.RoomObserver;
import app.ui.GlassPaneActivity;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class ScheduleActivity extends GlassPaneActivity implements RoomObserver
{
	static final String TAG = "ScheduleActivity";

	/**
	 * The content pane holds only one of the two lists at a time: this list normally, or
	 * dragListView while editing.
	 */
	private ListView listView;
	private DragSortListView dragListView;
	private MenuItem okMenuItem;
	private MenuItem editMenuItem;
	private ViewGroup contentPane;

	private DragListAdapter dragAdapter;
	private ScheduleListAdapter scheduleAdapter;
	private HeatingController.StatusListener modelListener;

	@Override
	protected void onConnectionStateChanged(boolean connected)
	{
		super.onConnectionStateChanged(connected);

		if (!connected)
		{
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		setContentView(R.layout.schedule_list);
		setTitle(R.string.mainmenu_schedule);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The list is built in code and placed into the glass pane rather than taken from the
		// layout.
		listView = new ListView(this);
		contentPane = (ViewGroup) findViewById(R.id.glassPane);
		contentPane.addView(listView);

		scheduleAdapter = new ScheduleListAdapter();
		listView.setAdapter(scheduleAdapter);

		setupDragList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				ScheduleItem item = scheduleAdapter.getItem(position);
				Log.d(TAG, "onItemClick: position=" + position + ", item=" + item);
				openScheduleEditor(item);
			}
		});

		scheduleAdapter.reloadItems();

		modelListener = new HeatingController.StatusListener()
		{
			@Override
			public void onUpdate(final UpdateType updateType)
			{
				Log.d(TAG, "modelUpdated: " + updateType);
				// Only room changes and loss of connection rebuild the list; other update types
				// are logged and ignored.
				if (updateType == UpdateType.Rooms || updateType == UpdateType.NO_CONNECTION)
				{
					scheduleAdapter.reloadItems();
				}
			}
		};

		HeatingController.getInstance().addListener(modelListener);
	}

	@Override
	protected void onDestroy()
	{
		// Removing the listener here pairs with addListener in onCreate, so the controller stops
		// calling into a destroyed activity.
		HeatingController.getInstance().removeListener(modelListener);
		super.onDestroy();
	}

	private void setupDragList()
	{
		dragAdapter = new DragListAdapter(this);
		dragListView = new DragSortListView(this, null);

		DragSortListView.DropListener dropListener = new DragSortListView.DropListener()
		{
			@Override
			public void drop(int from, int to)
			{
				// For a move from row 4 to row 1, the item is taken out and reinserted at index 1,
				// shifting rows 1 to 3 down by one; equal positions change nothing.
				if (from != to)
				{
					ScheduleItem item = dragAdapter.getItem(from);
					dragAdapter.remove(item);
					dragAdapter.insert(item, to);
				}
			}
		};
		dragListView.setDropListener(dropListener);

		dragListView.setAdapter(dragAdapter);

		DragSortController controller = new DragSortController(dragListView)
		{
			// Keeps the dragged row from moving above the bottom of the first row
			@Override
			public void onDragFloatView(View floatView, Point position, Point touch)
			{
				// The bound is the first visible row, which after a reload is normally the
				// "Living" header. Keeping dragged rows below it means saveRoomOrder always finds
				// a header above each room.
				int headerHeight = dragListView.getChildAt(0).getBottom();
				if (position.y < headerHeight)
				{
					position.y = headerHeight;
				}
			}
		};
		// A drag starts as soon as the drag handle is touched, and the dragged copy is drawn at
		// 60% opacity.
		controller.setDragHandleId(R.id.drag_handle);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		dragListView.setFloatViewManager(controller);
		dragListView.setOnTouchListener(controller);
		dragListView.setFloatAlpha(0.6f);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_edit_action, menu);
		okMenuItem = menu.findItem(R.id.action_ok);
		editMenuItem = menu.findItem(R.id.action_edit);
		// OK stays hidden until edit mode is entered; the two items are then toggled so only one
		// shows at a time.
		okMenuItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_edit:
				// The drag list is rebuilt from the house each time, so edit mode always starts
				// from the current stored order.
				dragAdapter.reloadItems();
				contentPane.removeAllViews();
				contentPane.addView(dragListView);
				okMenuItem.setVisible(true);
				editMenuItem.setVisible(false);
				return true;
			case R.id.action_ok:
				contentPane.removeAllViews();
				contentPane.addView(listView);
				okMenuItem.setVisible(false);
				editMenuItem.setVisible(true);
				// Saving runs after the normal list is back in place. It reads the drag adapter,
				// which keeps the edited order until the next reload.
				saveRoomOrder();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (!HeatingController.getInstance().isReady())
		{
			finish();
		}
	}

	/**
	 * Builds the normal list. Living rooms are collapsed into one grouped row, every other room
	 * gets its own row, and one header is added per distinct zone.
	 */
	private class ScheduleListAdapter extends ArrayAdapter<ScheduleItem>
	{
		public ScheduleListAdapter()
		{
			super(ScheduleActivity.this, R.layout.settings_list_item, new ArrayList<ScheduleItem>());
		}

		private View createRoomView(Room item, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.settings_list_item, parent, false);

			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(item.getName());

			return view;
		}

		private View createZoneView(List<Room> livingRooms, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.schedule_livingzone_room_list, parent, false);

			// This sorts the group's own room list in place by sort order before the rows are
			// stacked.
			Collections.sort(livingRooms, new Comparator<Room>()
			{
				@Override
				public int compare(Room room1, Room room2)
				{
					return room1.getSortOrder() - room2.getSortOrder();
				}
			});

			int livingRoomsCount = livingRooms.size();
			for (int i = 0; i < livingRoomsCount; i++)
			{
				Room room = livingRooms.get(i);
				View view = inflater.inflate(R.layout.settings_list_item, rootLayout, false);
				((TextView) view.findViewById(R.id.textView)).setText(room.getName());

				rootLayout.addView(view);
				// A divider goes between rows but not after the last, so n rooms get n - 1
				// dividers. Its height is 1 dp, for example 2 px at density 2.0.
				if (i != livingRoomsCount - 1)
				{
					View separator = new View(getContext());
					separator.setBackgroundColor(getContext().getResources().getColor(R.color.divider_dark_grey));
					float density = getContext().getResources().getDisplayMetrics().density;
					float height = 1.0f * density;
					separator.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							(int) height));
					rootLayout.addView(separator);
				}
			}

			return rootLayout;

		}

		private View createGroupHeader(String title, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.settings_group_item, parent, false);

			TextView textView = (TextView) view.findViewById(R.id.textView);

			if ("Living".equals(title))
			{
				textView.setText(getResources().getString(R.string.schedule_living_room_header));
			}
			else if ("None".equals(title))
			{
				textView.setText(getResources().getString(R.string.individual_rooms));
			}
			else
			{
				textView.setText(title);
			}
			view.setEnabled(false);

			return view;
		}

		/**
		 * Produces one header per distinct zone, in first-seen order; the room rows come from
		 * buildRoomItems. A null list gives no headers.
		 */
		private Collection<? extends ScheduleItem> buildZoneHeaders(List<Room> list)
		{
			List<ScheduleItem> items = new ArrayList<ScheduleItem>();
			if (list != null)
			{
				for (Room room : list)
				{
					boolean found = false;
					for (ScheduleItem groupItem : items)
					{
						String zoneName = groupItem.zoneName;
						if (zoneName != null)
						{
							if (zoneName.equals(room.getZone()))
							{
								found = true;
							}
						}
					}
					if (!found)
					{
						items.add(new ScheduleItem(room.getZone()));
					}
				}
			}

			return items;
		}

		private Collection<? extends ScheduleItem> buildRoomItems(List<Room> list)
		{
			List<ScheduleItem> items = new ArrayList<ScheduleItem>();
			List<Room> livingRooms = new ArrayList<Room>();

			if (list != null)
			{
				for (Room room : list)
				{
					// Living rooms are held back and added as a single group item at the end, and
					// only when there is at least one.
					if (room.isLivingRoom())
					{
						livingRooms.add(room);
					}
					else
					{
						items.add(new ScheduleItem(room));
					}
				}
			}

			if (!livingRooms.isEmpty())
			{
				items.add(new ScheduleItem(livingRooms));
			}

			return items;
		}

		public void reloadItems()
		{
			ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
			List<Room> roomList = new ArrayList<Room>(HouseManager.getInstance().getSelectedHouse().getThermostatsSorted());

			items.addAll(buildRoomItems(roomList));
			items.addAll(buildZoneHeaders(roomList));

			// This matches ScheduleItem.sortOrder. The "Living" header comes first, then the
			// grouped living rooms, then zones by name with each header ahead of its own rooms.
			// For example, a header "Bed" against a room in zone "Bed" compares equal by name and
			// returns -1, so the header goes first.
			Collections.sort(items, new Comparator<ScheduleItem>()
			{
				@Override
				public int compare(ScheduleItem a, ScheduleItem b)
				{
					if (a.zoneName != null && "Living".equals(a.zoneName))
					{
						return -1;
					}
					else if (b.zoneName != null && "Living".equals(b.zoneName))
					{
						return 1;
					}
					else if (a.rooms != null)
					{
						return -1;
					}
					else if (b.rooms != null)
					{
						return 1;
					}
					else if (a.zoneName != null && b.zoneName == null)
					{
						int c = a.zoneName.compareTo(b.room.getZone());
						if (c != 0)
						{
							return c;
						}
						return -1;
					}
					else if (a.zoneName == null && b.zoneName != null)
					{
						int c = a.room.getZone().compareTo(b.zoneName);
						if (c == 0)
						{
							return 1;
						}
						return c;
					}
					else if (b.zoneName != null)
					{
						return a.zoneName.compareTo(b.zoneName);
					}
					else
					{
						int c = a.room.getZone().compareTo(b.room.getZone());
						if (c == 0)
						{
							return a.room.getSortOrder() - b.room.getSortOrder();
						}

						return c;
					}
				}
			});

			clear();
			addAll(items);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ScheduleItem item = getItem(position);

			View v = null;
			if (item.zoneName != null)
			{
				v = createGroupHeader(item.zoneName, convertView, parent);
			}
			else if (item.room != null)
			{
				v = createRoomView(item.room, convertView, parent);
			}
			else
			{
				// Items with neither a zone name nor a room are the grouped living rooms.
				v = createZoneView(item.rooms, convertView, parent);
			}

			return v;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			return getItem(position).zoneName != null ? 0 : getItem(position).room != null ? 1 : 2;
		}
	}

	private void openScheduleEditor(ScheduleItem item)
	{
		// A zone opens the editor of its first room that belongs to the selected house
		Room selectedRoom = null;
		// A group opens the first of its rooms that the selected house knows as a device. A single
		// room opens only if the house knows it. A header leaves selectedRoom null, and nothing
		// happens.
		if (item.rooms != null)
		{
			for (final Room room : item.rooms)
			{
				if (HouseManager.getInstance().getSelectedHouse().getDevice(room.getId()) != null)
				{
					selectedRoom = room;
					break;
				}
			}
		}
		else if (item.room != null && HouseManager.getInstance().getSelectedHouse().getDevice(item.room.getId()) != null)
		{
			selectedRoom = item.room;
		}
		if (selectedRoom != null)
		{
			int roomId = selectedRoom.getId();
			Intent intent = new Intent(this, EditScheduleActivity.class);
			EditScheduleActivity.putRoomId(intent, roomId);
			startActivity(intent);
		}
	}

	/**
	 * Walks the drag rows from top to bottom. A header row sets the zone for the rooms below it.
	 * Each room gets its position among room rows as its sort order. For example, rows Living, R1,
	 * None, R2, R3 give R1 order 0 in Living, R2 order 1 in None, and R3 order 2 in None.
	 */
	private void saveRoomOrder()
	{
		int startCount = 0;
		int count = dragAdapter.getCount();
		String previousZone = null;
		for (int i = 0; i < count; i++)
		{
			ScheduleItem item = dragAdapter.getItem(i);
			if (item.room != null)
			{
				Room room = item.room;
				// Only rooms whose order or zone differ from the computed values are sent and
				// stored; unchanged rooms are skipped.
				if (room.getSortOrder() != startCount || !room.getZone().equals(previousZone))
				{
					// Sends the room's new zone to its thermostat.
					room.createControl().setZoneName(previousZone);

					Log.d(TAG, "updateChangedRooms: " + room.getId() + "/" + room.getName() + "/" + startCount + "/" + previousZone + "(" + room.getSortOrder() + "/" + room.getZone() + ")");
					room.setSortOrder(startCount);
					room.setZone(previousZone);
					HouseManager.getInstance().getSelectedHouse().updateRoom(room);
				}

				startCount++;
			}
			else
			{
				previousZone = item.zoneName;
			}
		}
		// One controller refresh follows all the room writes.
		HeatingController.getInstance().refresh();
	}

}
