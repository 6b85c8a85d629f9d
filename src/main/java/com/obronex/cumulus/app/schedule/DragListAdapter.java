/*
 * Feeds the drag-and-drop list of the schedule screen. reloadItems takes the selected house's
 * sorted thermostat rooms and makes one row per room, plus one header row per zone. It sorts them
 * with ScheduleItem.sortOrder, so each header sits above the rooms of its zone. The activity moves
 * these rows in place and later reads their order back to give each room a zone and sort order.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class DragListAdapter extends ArrayAdapter<ScheduleItem>
{
	private final LayoutInflater inflater;

	public DragListAdapter(Context context)
	{
		// The backing list starts empty; rows appear only after reloadItems.
		super(context, R.layout.schedule_drag_list_item, new ArrayList<ScheduleItem>());

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private View createRoomView(Room room, View convertView, ViewGroup parent)
	{
		// convertView is not reused, so every call inflates a new row.
		View view = inflater.inflate(R.layout.schedule_drag_list_item, parent, false);

		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(room.getName());

		return view;
	}

	private View createGroupHeader(String title, View convertView, ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.settings_group_item, parent, false);

		TextView textView = (TextView) view.findViewById(R.id.textView);

		// The two built-in zone names "Living" and "None" are shown through string resources; any
		// other zone name is shown as stored.
		if ("Living".equals(title))
		{
			textView.setText(textView.getResources().getString(R.string.schedule_living_room_header));
		}
		else if ("None".equals(title))
		{
			textView.setText(textView.getResources().getString(R.string.individual_rooms));
		}
		else
		{
			textView.setText(title);
		}
		view.setEnabled(false);

		return view;
	}

	private Collection<? extends ScheduleItem> buildGroupedItems(List<Room> list)
	{
		List<ScheduleItem> items = new ArrayList<ScheduleItem>();

		// Both fixed headers are added before the loop. Rooms in zone "Living" or "None" therefore
		// match them and add nothing, and each other zone gets one header at its first room. For
		// example, zones None, Bed, Bed, Attic give the headers Living, None, Bed, Attic.
		items.add(new ScheduleItem("Living"));
		items.add(new ScheduleItem("None"));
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

		if (list != null)
		{
			for (Room room : list)
			{
				items.add(new ScheduleItem(room));
			}
		}

		return items;
	}

	public void reloadItems()
	{
		ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
		// Both builders read the same copied list of rooms.
		List<Room> roomList = new ArrayList<Room>(HouseManager.getInstance().getSelectedHouse().getThermostatsSorted());
		items.addAll(buildRoomItems(roomList));
		items.addAll(buildGroupedItems(roomList));

		// Headers sort ahead of the rooms of the same zone. Zones then follow by name, with rooms
		// in a zone ordered by their sort order.
		Collections.sort(items, ScheduleItem.sortOrder);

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
		// 0 is a header, 1 a single room and 2 a group of rooms, matching the three view types;
		// this adapter only builds the first two kinds.
		return getItem(position).zoneName != null
				? 0
				: getItem(position).room != null
				? 1
				: 2;
	}
}
