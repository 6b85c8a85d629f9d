// Stand-in for com.squareup.timessquare.CalendarPickerView (android-times-square): the month list
// date picker, with the members VacationPlanView calls.
package com.squareup.timessquare;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per month between the init dates (maximum exclusive); a tap on a day selects it. In RANGE
 * mode the second tap (on or after the first) selects every day between the two, and a further
 * tap starts a new range.
 */
public class CalendarPickerView extends ListView {

    public enum SelectionMode { SINGLE, MULTIPLE, RANGE }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public interface OnInvalidDateSelectedListener {
        void onInvalidDateSelected(Date date);
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            selected.clear();
            adapter.notifyDataSetChanged();
            return this;
        }

        /**
         * The library throws IllegalArgumentException for more than one date in SINGLE mode or
         * more than two in RANGE mode. Here SINGLE keeps only the last date, and in RANGE a third
         * date starts a new range.
         */
        public FluentInitializer withSelectedDates(Collection<Date> dates) {
            for (Date date : dates) {
                selectDate(date);
            }
            return this;
        }
    }

    private static final int SELECTED_COLOR = 0xffd32f2f;
    private static final int RANGE_COLOR = 0xffef9a9a;

    private final MonthAdapter adapter = new MonthAdapter();
    private final List<Calendar> months = new ArrayList<Calendar>();
    /** Selected days at midnight, sorted. */
    private final List<Date> selected = new ArrayList<Date>();
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private Date minDate;
    private Date maxDate;
    private OnDateSelectedListener dateListener;
    /**
     * The library starts with a default listener that shows a toast for a date outside the range.
     * Here the field stays null until set, so a tap on such a date does nothing.
     */
    private OnInvalidDateSelectedListener invalidDateListener;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDividerHeight(0);
        setAdapter(adapter);
    }

    /**
     * The library throws IllegalArgumentException for a null date or for a minDate that is not
     * before maxDate; this stub checks neither.
     */
    public FluentInitializer init(Date minDate, Date maxDate) {
        this.minDate = midnight(minDate);
        this.maxDate = maxDate;
        months.clear();
        selected.clear();
        Calendar month = Calendar.getInstance();
        month.setTime(this.minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.getTime().before(maxDate)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        adapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void setOnInvalidDateSelectedListener(OnInvalidDateSelectedListener listener) {
        invalidDateListener = listener;
    }

    public List<Date> getSelectedDates() {
        return new ArrayList<Date>(selected);
    }

    private static Date midnight(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private boolean isSelectable(Date day) {
        return !day.before(minDate) && day.before(maxDate);
    }

    private boolean selectDate(Date date) {
        Date day = midnight(date);
        if (!isSelectable(day)) {
            return false;
        }
        switch (selectionMode) {
            case RANGE:
                if (selected.size() > 1 || (selected.size() == 1 && day.before(selected.get(0)))) {
                    selected.clear();
                }
                if (selected.size() == 1) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selected.get(0));
                    for (cal.add(Calendar.DATE, 1); !cal.getTime().after(day); cal.add(Calendar.DATE, 1)) {
                        selected.add(cal.getTime());
                    }
                } else {
                    selected.add(day);
                }
                break;
            case MULTIPLE:
                if (selected.remove(day)) {
                    adapter.notifyDataSetChanged();
                    if (dateListener != null) dateListener.onDateUnselected(day);
                    return false;
                }
                selected.add(day);
                Collections.sort(selected);
                break;
            default:
                selected.clear();
                selected.add(day);
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    private void onDayTapped(Date day) {
        if (!isSelectable(day)) {
            if (invalidDateListener != null) invalidDateListener.onInvalidDateSelected(day);
        } else if (selectDate(day) && dateListener != null) {
            dateListener.onDateSelected(day);
        }
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            Calendar month = months.get(position);

            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 8);
            title.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
            monthView.addView(title);

            Calendar day = (Calendar) month.clone();
            int firstDay = day.getFirstDayOfWeek();
            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            LinearLayout header = newWeekRow(context);
            for (int i = 0; i < 7; i++) {
                addCell(header, weekdays[(firstDay - 1 + i) % 7 + 1], Color.GRAY, 0, null);
            }
            monthView.addView(header);

            day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7));
            do {
                LinearLayout week = newWeekRow(context);
                for (int i = 0; i < 7; i++) {
                    final Date date = day.getTime();
                    if (day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
                        addCell(week, "", 0, 0, null);
                    } else {
                        int index = selected.indexOf(date);
                        boolean end = index == 0 || index == selected.size() - 1;
                        int background = index < 0 ? 0 : end ? SELECTED_COLOR : RANGE_COLOR;
                        int text = !isSelectable(date) ? Color.LTGRAY : index >= 0 ? Color.WHITE : Color.BLACK;
                        addCell(week, "" + day.get(Calendar.DAY_OF_MONTH), text, background, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onDayTapped(date);
                            }
                        });
                    }
                    day.add(Calendar.DATE, 1);
                }
                monthView.addView(week);
            } while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH));
            return monthView;
        }

        private LinearLayout newWeekRow(Context context) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            return row;
        }

        private void addCell(LinearLayout row, String text, int textColor, int background, OnClickListener listener) {
            TextView cell = new TextView(row.getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 12, 0, 12);
            cell.setText(text);
            cell.setTextColor(textColor);
            cell.setBackgroundColor(background);
            cell.setOnClickListener(listener);
            cell.setClickable(listener != null);
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }
}
