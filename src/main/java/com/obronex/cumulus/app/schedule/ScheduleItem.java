/*
 * Holds one row of the schedule lists, which is one of three kinds set by its constructor: a zone
 * header with only zoneName, a single room, or a group of rooms. The adapters read the fields
 * directly to choose views and sort rows. sortOrder puts the "Living" header first, then any room
 * group, then zones by name, with each header ahead of its rooms.
 */
package com.obronex.cumulus.app.schedule;

import java.util.Comparator;
import java.util.List;

import app.dominion.mapping.Room;

class ScheduleItem
{
	String zoneName;
	Room room;
	List<Room> rooms;

	public ScheduleItem(String zoneName)
	{
		this.zoneName = zoneName;
	}

	public ScheduleItem(Room room)
	{
		this.room = room;
	}

	public ScheduleItem(List<Room> rooms)
	{
		this.rooms = rooms;
	}

	@Override
	public String toString()
	{
		return "Item{" +
				"zone='" + zoneName + '\'' +
				", room=" + room +
				", rooms=" + rooms +
				'}';
	}

	public static final Comparator<ScheduleItem> sortOrder = new Comparator<ScheduleItem>()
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
				// Equal zone names fall through to -1, so a header precedes the rooms of its own
				// zone.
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
					// Within one zone, rooms keep their stored sort order, for example 2 before 5.
					return a.room.getSortOrder() - b.room.getSortOrder();
				}

				return c;
			}
		}
	};
}
