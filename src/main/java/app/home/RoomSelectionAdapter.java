/*
 * Backs a list with one master row followed by one row per non-living room of the selected house.
 * The master row stands for all living-zone rooms together. It keeps a checked flag per row in a
 * parallel array, where row 0 is the master and row i is items[i - 1]. Clicks toggle a flag unless
 * the row is manual, and each change is reported to the subclass through onCheckedChanged with
 * whether any row is now checked. Callers read the result with isMasterChecked and
 * getSelectedItems.
 */
package app.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.dominion.mapping.House;
import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.Room;
import app.dominion.mapping.Thermostat;

public abstract class RoomSelectionAdapter extends BaseAdapter
{

	/**
	 * The lists are filled once in the constructor and not changed afterwards, so the length of
	 * checkedStates stays equal to items.size() + 1.
	 */
	private final LayoutInflater inflater;
	private final List<Room> items = new ArrayList<Room>();
	private final List<Room> pinnedItems = new ArrayList<Room>();
	private final boolean[] checkedStates;

	/**
	 * Shared by whole rows and their checkboxes, and each carries its row index as an Integer tag.
	 * Clicks on manual rows, or on the master row when all rooms are manual, are ignored. When the
	 * clicked view is the checkbox itself, findViewById returns that view because it carries the
	 * item_checked id.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Integer roomIndex = (Integer) v.getTag();
			if (roomIndex == 0)
			{
				if (HeatingController.getInstance().isAllRoomsManual())
					return;
			}
			else
			{
				final Room roomItem = items.get(roomIndex - 1);
				if (HeatingController.isManual(roomItem))
					return;

			}
			checkedStates[roomIndex] = !checkedStates[roomIndex];
			CheckBox boxClicked = (CheckBox) v.findViewById(R.id.item_checked);
			boxClicked.setChecked(checkedStates[roomIndex]);
			onCheckedChanged(anyChecked());
		}
	};

	/**
	 * Living-zone rooms go to the pinned list and the rest to items, and both lists are sorted by
	 * sort order. The master flag starts checked unless every room is manual, and the other flags
	 * start unchecked. The initial state is reported at once, so the subclass hears about it
	 * before any click.
	 */
	public RoomSelectionAdapter(LayoutInflater inflater)
	{
		this.inflater = inflater;
		House selectedHouse = HouseManager.getInstance().getSelectedHouse();
		if (selectedHouse != null)
		{
			List<Thermostat> list = selectedHouse.getThermostatList();
			for (int i = 0; i < list.size(); i++)
			{
				Room room = list.get(i);
				if (room.isLivingRoom())
					pinnedItems.add(room);
				else
					items.add(room);
			}
		}

		Collections.sort(pinnedItems, BY_POSITION);
		Collections.sort(items, BY_POSITION);
		checkedStates = new boolean[items.size() + 1];
		checkedStates[0] = !HeatingController.getInstance().isAllRoomsManual();
		onCheckedChanged(anyChecked());
	}

	/**
	 * A recycled view is reused only if it has the living-zone layout, because the same recycled
	 * view may come from an item row. Room names are inflated once, when the view is created.
	 */
	private View getPinnedView(View convertView, ViewGroup parent)
	{
		if (convertView == null || convertView.getId() != R.id.overlay_room_livingzone)
		{
			convertView = inflater.inflate(R.layout.overlay_room_livingzone, parent, false);
			convertView.setOnClickListener(clickListener);
			convertView.setTag(0);

			CheckBox boxClicked = (CheckBox) convertView.findViewById(R.id.item_checked);
			boxClicked.setOnClickListener(clickListener);
			boxClicked.setTag(0);

			ViewGroup rooms = (ViewGroup) convertView.findViewById(R.id.item_room_names);

			for (int i = 0; i < pinnedItems.size(); i++)
			{
				inflater.inflate(R.layout.overlay_room_livingzone_name, rooms, true);

				TextView roomName = (TextView) rooms.getChildAt(i).findViewById(R.id.item_name);
				roomName.setText(pinnedItems.get(i).getName());
			}
		}

		// Child 1 of the switcher is the manual display. showNext flips the switcher only when its
		// current child disagrees with the state, so it stays in step after recycling.
		ViewSwitcher checkboxswitcher = (ViewSwitcher) convertView.findViewById(R.id.checkboxswitcher);
		final boolean allManual = HeatingController.getInstance().isAllRoomsManual();
		final boolean isSwitcherManual = checkboxswitcher.getDisplayedChild() == 1;
		if (allManual != isSwitcherManual)
			checkboxswitcher.showNext();

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_checked);
		checkBox.setChecked(checkedStates[0]);

		return convertView;
	}

	private View getItemView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null || convertView.getId() != R.id.overlay_room_item)
		{

			convertView = inflater.inflate(R.layout.overlay_room_item, parent, false);
			convertView.setOnClickListener(clickListener);

			CheckBox boxClicked = (CheckBox) convertView.findViewById(R.id.item_checked);
			boxClicked.setOnClickListener(clickListener);
			boxClicked.setTag(position);
		}
		// Position p maps to items[p - 1] because row 0 is the master. The tag is reset on every
		// bind, so a recycled view reports its new row.
		final Room roomItem = items.get(position - 1);
		ViewSwitcher checkboxswitcher = (ViewSwitcher) convertView.findViewById(R.id.checkboxswitcher);
		final boolean isManual = HeatingController.isManual(roomItem);
		final boolean isSwitcherManual = checkboxswitcher.getDisplayedChild() == 1;
		if (isManual != isSwitcherManual)
			checkboxswitcher.showNext();

		convertView.setTag(position);
		TextView name = (TextView) convertView.findViewById(R.id.item_name);
		name.setText(roomItem.getName());

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.item_checked);
		checkBox.setTag(position);
		final boolean isChecked = checkedStates[position];
		checkBox.setChecked(isChecked);
		return convertView;
	}

	/**
	 * Returns true as soon as any flag is set, and false for an all-unchecked array.
	 */
	private boolean anyChecked()
	{
		for (int i = 0; i < checkedStates.length; i++)
		{
			if (checkedStates[i])
				return true;
		}
		return false;
	}

	@Override
	public Room getItem(int position)
	{
		// The master row stands for the first living-zone room, and for none when there is none.
		if (position == 0)
			return pinnedItems.isEmpty() ? null : pinnedItems.get(0);
		return items.get(position - 1);
	}

	/**
	 * Only non-living rooms are returned. Whether the pinned rooms are chosen comes from
	 * isMasterChecked instead. For example, with items [A, B] and flags [true, false, true], the
	 * result is [B].
	 */
	List<Room> getSelectedItems()
	{
		List<Room> selected = new ArrayList<Room>();
		for (int i = 0; i < items.size(); i++)
		{
			// the first item is master "check all" so we have to add 1 to the index when getting room number from
			// checkbox state
			if (checkedStates[i + 1])
			{
				selected.add(items.get(i));
			}
		}
		return selected;
	}

	/**
	 * The count is the number of rooms plus the master row, which is always present even when the
	 * house has no rooms.
	 */
	@Override
	public int getCount()
	{
		return checkedStates.length;
	}

	@Override
	public long getItemId(int position)
	{
		Room room = getItem(position);
		return room != null ? room.getId() : AdapterView.INVALID_ROW_ID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0)
			return getPinnedView(convertView, parent);
		return getItemView(position, convertView, parent);
	}

	boolean isMasterChecked()
	{
		return checkedStates[0];
	}

	protected abstract void onCheckedChanged(boolean anyCheckedRoom);

	/**
	 * Sorts ascending by getSortOrder().
	 */
	public static final Comparator<Room> BY_POSITION = new Comparator<Room>()
	{
		@Override
		public int compare(Room lhs, Room rhs)
		{
			// Returns a negative value when lhs sorts first. For sort orders 3 and 5, the result
			// is -2.
			return lhs.getSortOrder() - rhs.getSortOrder();
		}
	};

}
