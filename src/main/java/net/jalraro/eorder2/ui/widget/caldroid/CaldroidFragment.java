package net.jalraro.eorder2.ui.widget.caldroid;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a grid of the days of one month (six weeks, starting on the chosen weekday)
 * with buttons for the previous and next month. Tapping a day reports it to the CaldroidListener;
 * selected days and days given a background resource are marked. Placed in a container it is a
 * plain fragment; added without one (or shown) it is a dialog.
 * Arguments: "month" (1..12), "year", "startDayOfWeek" (Calendar.SUNDAY..SATURDAY), optional
 * "dialogTitle".
 */
public class CaldroidFragment extends DialogFragment {
    public static final int SUNDAY = Calendar.SUNDAY;
    public static final int MONDAY = Calendar.MONDAY;

    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String START_DAY_OF_WEEK = "startDayOfWeek";
    public static final String DIALOG_TITLE = "dialogTitle";

    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;
    private static final int SELECTED_COLOR = Color.rgb(135, 190, 235);
    private static final int OTHER_MONTH_TEXT_COLOR = Color.LTGRAY;

    /** Month shown, 1..12. */
    protected int month = -1;
    protected int year = -1;
    protected int startDayOfWeek = SUNDAY;

    private Date selectedFrom;
    private Date selectedTo;
    private final Map<Long, Integer> backgroundForDates = new HashMap<Long, Integer>();
    private CaldroidListener caldroidListener;

    private TextView monthTitleView;
    private LinearLayout weeksContainer;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /**
     * Marks the days from..to (both included, by day). A null bound clears the selection.
     */
    public void setSelectedDates(Date from, Date to) {
        if (from == null || to == null) {
            selectedFrom = null;
            selectedTo = null;
        } else if (from.after(to)) {
            selectedFrom = startOfDay(to);
            selectedTo = startOfDay(from);
        } else {
            selectedFrom = startOfDay(from);
            selectedTo = startOfDay(to);
        }
    }

    /**
     * Gives each day in the map (by day) the background resource (drawable or colour) mapped to
     * it, replacing the earlier map, and redraws.
     */
    public void setBackgroundResourceForDates(Map<Date, Integer> backgroundForDateMap) {
        backgroundForDates.clear();
        if (backgroundForDateMap != null) {
            for (Map.Entry<Date, Integer> entry : backgroundForDateMap.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    backgroundForDates.put(startOfDay(entry.getKey()).getTime(), entry.getValue());
                }
            }
        }
        refreshView();
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    /**
     * Shows the given month (1..12) of the year.
     */
    public void moveToMonth(int month, int year) {
        this.month = month;
        this.year = year;
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    public void prevMonth() {
        if (month <= 1) {
            moveToMonth(12, year - 1);
        } else {
            moveToMonth(month - 1, year);
        }
    }

    public void nextMonth() {
        if (month >= 12) {
            moveToMonth(1, year + 1);
        } else {
            moveToMonth(month + 1, year);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar now = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            month = args.getInt(MONTH, month);
            year = args.getInt(YEAR, year);
            startDayOfWeek = args.getInt(START_DAY_OF_WEEK, startDayOfWeek);
        }
        if (savedInstanceState != null) {
            month = savedInstanceState.getInt(MONTH, month);
            year = savedInstanceState.getInt(YEAR, year);
        }
        if (month < 1 || month > 12) {
            month = now.get(Calendar.MONTH) + 1;
        }
        if (year < 0) {
            year = now.get(Calendar.YEAR);
        }
        if (startDayOfWeek < SUNDAY || startDayOfWeek > Calendar.SATURDAY) {
            startDayOfWeek = SUNDAY;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(MONTH, month);
        outState.putInt(YEAR, year);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        String title = args == null ? null : args.getString(DIALOG_TITLE);
        if (title != null) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 8);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button prevButton = new Button(context);
        prevButton.setText("<");
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevMonth();
            }
        });
        Button nextButton = new Button(context);
        nextButton.setText(">");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextMonth();
            }
        });
        monthTitleView = new TextView(context);
        monthTitleView.setGravity(Gravity.CENTER);
        monthTitleView.setTextSize(18);
        monthTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(prevButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.addView(monthTitleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        weekdays.setOrientation(LinearLayout.HORIZONTAL);
        WeekdayArrayAdapter weekdayAdapter = new WeekdayArrayAdapter(context, android.R.layout.simple_list_item_1, getWeekdayNames());
        for (int i = 0; i < weekdayAdapter.getCount(); i++) {
            View weekdayView = weekdayAdapter.getView(i, null, weekdays);
            weekdayView.setPadding(0, 0, 0, 0);
            weekdayView.setMinimumHeight(0);
            weekdays.addView(weekdayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(weekdays);

        weeksContainer = new LinearLayout(context);
        weeksContainer.setOrientation(LinearLayout.VERTICAL);
        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int day = 0; day < DAYS_IN_WEEK; day++) {
                SquareTextView cell = new SquareTextView(context);
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(14);
                cell.setOnClickListener(cellClickListener);
                cell.setOnLongClickListener(cellLongClickListener);
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            weeksContainer.addView(row);
        }
        root.addView(weeksContainer);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onCaldroidViewCreated();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        monthTitleView = null;
        weeksContainer = null;
    }

    /**
     * Draws the shown month again with the current selection and backgrounds.
     */
    public void refreshView() {
        if (weeksContainer == null || month < 1) {
            return;
        }
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        monthTitleView.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(first.getTime()));

        Calendar cellDay = (Calendar) first.clone();
        int shift = (first.get(Calendar.DAY_OF_WEEK) - startDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        cellDay.add(Calendar.DAY_OF_MONTH, -shift);

        for (int week = 0; week < WEEKS; week++) {
            ViewGroup row = (ViewGroup) weeksContainer.getChildAt(week);
            for (int day = 0; day < DAYS_IN_WEEK; day++) {
                TextView cell = (TextView) row.getChildAt(day);
                Date date = cellDay.getTime();
                bindCell(cell, date, cellDay.get(Calendar.MONTH) == month - 1);
                cellDay.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    private void bindCell(TextView cell, Date date, boolean inShownMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        cell.setTag(date);
        cell.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        cell.setTextColor(inShownMonth ? Color.BLACK : OTHER_MONTH_TEXT_COLOR);
        cell.setTypeface(DateUtils.isToday(date.getTime()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        cell.setSelected(isSelected(date));

        Integer background = backgroundForDates.get(date.getTime());
        if (cell.isSelected()) {
            cell.setBackgroundColor(SELECTED_COLOR);
        } else if (background != null) {
            cell.setBackgroundResource(background);
        } else {
            cell.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private boolean isSelected(Date date) {
        return selectedFrom != null && selectedTo != null
                && !date.before(selectedFrom) && !date.after(selectedTo);
    }

    private final View.OnClickListener cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (caldroidListener != null && v.getTag() instanceof Date) {
                caldroidListener.onSelectDate((Date) v.getTag(), v);
            }
        }
    };

    private final View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (caldroidListener != null && v.getTag() instanceof Date) {
                caldroidListener.onLongClickDate((Date) v.getTag(), v);
                return true;
            }
            return false;
        }
    };

    /** Short weekday names, from the start day of the week on. */
    private List<String> getWeekdayNames() {
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        List<String> result = new ArrayList<String>(DAYS_IN_WEEK);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            int weekday = (startDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
            result.add(names[weekday]);
        }
        return result;
    }

    /** Midnight at the start of the date's day, in the default time zone. */
    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
