/*
 * Runs the vacation-plan overlay. It combines a CalendarPickerView in range mode for the leave and
 * return dates with two hour selectors that set the hour of each date. The chosen start and end
 * are held in vacationStart and vacationEnd, shared by the calendar callback, the hour selectors
 * and the confirm button. Both hour selectors are detached from the layout after setup and are
 * added back one at a time when their time text is tapped. On confirm, a valid range is written to
 * the selected house's settings and the given listener is notified.
 */
package app.home;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.shared.view.ScrollSelectorView;
import com.obronex.smartapp.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.dominion.mapping.HeatingController;
import app.dominion.mapping.HouseManager;
import app.dominion.mapping.OverrideWindow;
import app.dominion.mapping.Thermostat;
import app.ui.util.WrappedListAdapter;
import app.wifi.AppUtils;

public class VacationPlanView
{
	public interface OnPlanConfirmedListener
	{
		public void onPlanConfirmed();
	}

	private ScrollSelectorView leaveSelector;
	private ScrollSelectorView returnSelector;
	private LinearLayout dateTimeSection;

	private boolean leaveTimesExpanded = false;
	private boolean returnTimesExpanded = false;

	private Date vacationStart;
	private Date vacationEnd;
	private View leavingPlaceholder;
	private View leavingDetails;
	private View returningPlaceholder;
	private View returningDetails;
	private TextView leaveDateText;
	private TextView leaveTimeText;
	private TextView returnDateText;
	private TextView returnTimeText;
	private Activity activity;

	/**
	 * The hour selectors are built before the calendar, because setupCalendar may call
	 * updateSelection, which positions them.
	 */
	public VacationPlanView(MainActivity activity, View root, OnPlanConfirmedListener listener)
	{
		this.activity = activity;
		final CalendarPickerView calendarView = (CalendarPickerView) root.findViewById(R.id.overlay_calendar_view);
		leavingPlaceholder = root.findViewById(R.id.calendar_leaving_placeholder_text);
		leavingDetails = root.findViewById(R.id.calendar_leaving_details);
		leaveDateText = (TextView) root.findViewById(R.id.calendar_leave_date_text);
		leaveTimeText = (TextView) root.findViewById(R.id.calendar_leave_time_text);
		returningPlaceholder = root.findViewById(R.id.calendar_returning_placeholder_text);
		returningDetails = root.findViewById(R.id.calendar_returning_details);
		returnDateText = (TextView) root.findViewById(R.id.calendar_return_date_text);
		returnTimeText = (TextView) root.findViewById(R.id.calendar_return_time_text);

		setupTimeSelectors(root);
		setupCalendar(calendarView);

		calendarView.setOnInvalidDateSelectedListener(null);
		// An open return-hour selector is closed before the new range is applied.
		calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(Date date)
			{
				if (returnTimesExpanded)
					toggleReturnSelector();

				List<Date> selectedDates = calendarView.getSelectedDates();
				updateSelection(selectedDates);
			}

			@Override
			public void onDateUnselected(Date date)
			{
			}
		});
		final View confirmButton = root.findViewById(R.id.main_overlay_ok);
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The plan needs both dates, a start strictly before the end, and an end still in
				// the future. For example, leaving at 12:00 and returning at 12:00 on the same day
				// is rejected with a toast.
				boolean validSelection = (vacationStart != null && vacationEnd != null);
				Date now = new Date();
				validSelection = validSelection && vacationStart.before(vacationEnd) && vacationEnd.after(now);
				if (!validSelection)
				{
					Toast.makeText(root.getContext(), R.string.vacation_activate_plan_vacation_need_two_dates, Toast.LENGTH_SHORT).show();
				}
				else
				{
					confirmButton.setActivated(true);
					// start holiday dates
					HouseManager.getInstance().getSelectedHouse().getSettings().onVacationChanged(true, vacationStart,
						vacationEnd);
					listener.onPlanConfirmed();
				}
			}
		});

	}

	/**
	 * On the lenient default Calendar, setting HOUR_OF_DAY to 24 rolls over to midnight, so the 24
	 * entries run from 00:00 upward and entry i shows hour i in the app's time format.
	 */
	private List<String> buildHourList()
	{
		List<String> entries = new ArrayList<String>();
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		for (int i = 0; i < 24; ++i)
		{
			final String date = formatTime(cal.getTime());
			entries.add(date);
			cal.add(Calendar.HOUR, 1);
		}
		return entries;
	}

	private int hourOfDay(Date time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	private String formatTime(Date time)
	{
		return AppUtils.getTimeFormat(activity).format(time);
	}

	private void refreshDateTexts()
	{
		if (vacationStart != null)
		{
			leaveDateText.setText(AppUtils.formatDate(vacationStart, activity));
			leaveTimeText.setText(formatTime(vacationStart));
		}
		if (vacationEnd != null)
		{
			returnDateText.setText(AppUtils.formatDate(vacationEnd, activity));
			returnTimeText.setText(formatTime(vacationEnd));
		}
	}

	/**
	 * Only the hour field changes, so minutes and seconds are kept from the given date.
	 */
	private Date withHour(Date time, int hours)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		cal.set(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();
	}

	/**
	 * When HeatingController has an active override window, that window is cast to a Thermostat.
	 * Its clock plus the raw zone offset gives "today", and the calendar opens on the earlier of
	 * that and the window's start, so an ongoing vacation stays selectable. Otherwise the calendar
	 * starts at the device's now with nothing selected. In both cases the range ends one year from
	 * the device's current time.
	 */
	private void setupCalendar(final CalendarPickerView calendarView)
	{
		Date today = new Date();
		TimeZone zone = TimeZone.getDefault();
		OverrideWindow activeHoliday = HeatingController.getInstance().findActiveRoom();
		if (activeHoliday != null)
		{
			Thermostat thermostat = (Thermostat) activeHoliday;

			long thermostatUTCMs = thermostat.getClockMillis();
			long timeZoneOffset = thermostat.getTimeZone().getRawOffset();

			// Shift the thermostat clock by its zone offset to get its local time
			today = new Date(thermostatUTCMs + timeZoneOffset);

			vacationStart = activeHoliday.getOverrideStartTime();
			vacationEnd = activeHoliday.getOverrideEndTime();
			List<Date> dates = new ArrayList<Date>(2);
			dates.add(vacationStart);
			dates.add(vacationEnd);

			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			calendarView.init(vacationStart.before(today) ? vacationStart
				: today, nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(dates);
			updateSelection(dates);

			refreshDateTexts();

		}
		else
		{
			List<Thermostat> thermostats = HouseManager.getInstance().getSelectedHouse().getThermostatList();

			zone = thermostats.get(0).getTimeZone();
			Calendar nextYear = Calendar.getInstance();
			nextYear.add(Calendar.YEAR, 1);
			calendarView.init(today, nextYear.getTime()).inMode(CalendarPickerView.SelectionMode.RANGE);
			updateSelection(Collections.<Date> emptyList());
			refreshDateTexts();

		}

	}

	/**
	 * Both selectors share one hour adapter, each wrapped in WrappedListAdapter. A reported
	 * position is reduced with % 24 to an hour before it is applied. A selected hour is ignored
	 * while its date is still unset.
	 */
	private void setupTimeSelectors(View root)
	{
		ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(activity, R.layout.time_selector_item);
		hourAdapter.addAll(buildHourList());

		dateTimeSection = (LinearLayout) root.findViewById(R.id.date_time_section);

		leaveSelector = (ScrollSelectorView) root.findViewById(R.id.leave_selector);
		leaveSelector.setGradientColor(root.getResources().getColor(R.color.background_color));
		leaveSelector.setAdapter(new WrappedListAdapter(hourAdapter));
		leaveSelector.setSelectionListener(new ScrollSelectorView.SelectionListener()
		{
			@Override
			public void onItemSelected(int item)
			{
				if (vacationStart != null)
				{
					vacationStart = withHour(vacationStart, item % 24);
					refreshDateTexts();
				}
			}
		}, 500L);

		returnSelector = (ScrollSelectorView) root.findViewById(R.id.return_selector);
		returnSelector.setGradientColor(root.getResources().getColor(R.color.background_color));
		returnSelector.setAdapter(new WrappedListAdapter(hourAdapter));
		returnSelector.setSelectionListener(new ScrollSelectorView.SelectionListener()
		{
			@Override
			public void onItemSelected(int item)
			{
				if (vacationEnd != null)
				{
					vacationEnd = withHour(vacationEnd, item % 24);
					refreshDateTexts();
				}
			}
		}, 500L);

		// The selectors start detached, which matches the two expanded flags starting false.
		dateTimeSection.removeView(leaveSelector);
		dateTimeSection.removeView(returnSelector);

		root.findViewById(R.id.calendar_leave_time_text_wrapper).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleLeaveSelector();
			}
		});
		root.findViewById(R.id.calendar_return_time_text_wrapper).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleReturnSelector();
			}
		});

	}

	/**
	 * Only one selector is open at a time. An open return selector is closed first, and the leave
	 * selector is inserted at index 1 of the section.
	 */
	private void toggleLeaveSelector()
	{
		if (returnTimesExpanded)
			toggleReturnSelector();

		if (!leaveTimesExpanded)
		{
			dateTimeSection.addView(leaveSelector, 1);
		}
		else
		{
			dateTimeSection.removeView(leaveSelector);
		}

		leaveTimesExpanded = !leaveTimesExpanded;
	}

	/**
	 * Mirrors toggleLeaveSelector. Closing the leave selector first keeps index 2 valid for the
	 * return selector.
	 */
	private void toggleReturnSelector()
	{
		if (leaveTimesExpanded)
			toggleLeaveSelector();

		if (!returnTimesExpanded)
		{
			dateTimeSection.addView(returnSelector, 2);
		}
		else
		{
			dateTimeSection.removeView(returnSelector);
		}

		returnTimesExpanded = !returnTimesExpanded;
	}

	/**
	 * An empty selection shows the leaving placeholder and hides the returning one with INVISIBLE.
	 * A non-empty one uses its first and last dates and keeps any hour already chosen, with 12 as
	 * the default. For example, a start set to 08:00 stays at 08:00 on a newly picked day. A
	 * single picked day gives the same date for both ends, which confirm then rejects unless the
	 * return hour is later.
	 */
	private void updateSelection(List<Date> selection)
	{
		if (selection.size() == 0)
		{
			leavingPlaceholder.setVisibility(View.VISIBLE);
			leavingDetails.setVisibility(View.GONE);

			returningPlaceholder.setVisibility(View.INVISIBLE);
			returningDetails.setVisibility(View.GONE);
		}
		else
		{
			leavingPlaceholder.setVisibility(View.GONE);
			returningPlaceholder.setVisibility(View.GONE);

			leavingDetails.setVisibility(View.VISIBLE);
			returningDetails.setVisibility(View.VISIBLE);

			Date start = selection.get(0);
			Date end = selection.get(selection.size() - 1);
			vacationStart = withHour(start, vacationStart != null ? (hourOfDay(vacationStart)) : 12);
			leaveSelector.setSelection(1073741807 + hourOfDay(vacationStart));

			vacationEnd = withHour(end, vacationEnd != null ? (hourOfDay(vacationEnd)) : 12);
			returnSelector.setSelection(1073741807 + hourOfDay(vacationEnd));
		}

		refreshDateTexts();
	}

}
