/*
 * Parses visit schedules from JSON and expands each schedule into concrete calendar dates. A
 * schedule's origin is 1 January of its start year (1970 when unset), moved forward by its offset
 * in days. From the origin, blocks of interval days repeat, and the 1-based repeat entries mark
 * the visit days inside each block. getVisitDatesFromSchedule expands a window around one month,
 * getVisitDates merges several schedules with priority, getNextVisitsDate picks the first date
 * after a given one, and isScheduleInDates checks given dates without expanding.
 */
package net.jalraro.eorder2.util;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.Visits;

public class VisitsManager {

    public static final String LOG_TAG = VisitsManager.class.getSimpleName();

    private static final int DEFAULT_START_YEAR = 1970;
    private static final int DEFAULT_OFFSET = 0;

    private static VisitsManager instance;

    private final ObjectMapper objectMapper = Utils.getObjectMapper();
    private final TypeFactory typeFactory = objectMapper.getTypeFactory();

    /**
     * Created lazily on first call and reused afterwards.
     */
    public static VisitsManager getInstance() {
        if (instance == null) {
            instance = new VisitsManager();
        }

        return instance;
    }

    /**
     * Returns a LinkedList of Visits. Null or empty input, and any parse IOException, give null.
     */
    public List<Visits> makeVizitsFromJsonObject(String json) {
        if (json != null && json.length() != 0) {
            try {
                return Utils.getObjectMapper().readValue(json, typeFactory.constructCollectionType(LinkedList.class, Visits.class));
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("eorder", "Parsing json from string error");
            }
        }

        return null;
    }

    private static Calendar getDefaultStartCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        calendar.set(Calendar.YEAR, DEFAULT_START_YEAR);
        calendar.add(Calendar.DATE, DEFAULT_OFFSET);

        return calendar;
    }

    /**
     * clear() resets every field, so the result is midnight. Example: start 2020 with offset 3
     * gives 4 January 2020. A start or offset of 0 falls back to 1970 and a zero shift.
     */
    private static Calendar getStartCalendarFromSchedule(Visits.Schedule schedule) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();

        if (schedule.getStart() != 0) {
            calendar.set(Calendar.YEAR, schedule.getStart());
        } else {
            calendar.set(Calendar.YEAR, DEFAULT_START_YEAR);
        }

        Integer offset = schedule.getOffset();
        if (offset != 0) {
            calendar.add(Calendar.DATE, schedule.getOffset());
        } else {
            calendar.add(Calendar.DATE, DEFAULT_OFFSET);
        }

        return calendar;
    }

    /**
     * Returns the earliest expanded date strictly after startDate, or null. Only dates from the
     * window around startDate's month are considered.
     */
    public static Date getNextVisitsDate(List<Visits> visitsList, Date startDate) {
        Date nextVisitsDate = null;
        if (!Utils.isCollectionEmpty(visitsList)) {
            Map<Date, Boolean> visitDatesMap = getVisitDates(visitsList, startDate);
            if (visitDatesMap != null && visitDatesMap.size() != 0) {
                // the map is unordered, so pick the earliest date after startDate
                for (Date visitsDate : visitDatesMap.keySet()) {
                    if (visitsDate.compareTo(startDate) > 0
                            && (nextVisitsDate == null || visitsDate.compareTo(nextVisitsDate) < 0)) {
                        nextVisitsDate = visitsDate;
                    }
                }
            }
        }

        return nextVisitsDate;
    }

    /**
     * Maps each date to whether it came from a priority schedule. A priority schedule overwrites
     * an existing date; a non-priority one only adds new dates. So a date seen from both ends up
     * true in either order. A null or empty list gives an empty map.
     */
    public static Map<Date, Boolean> getVisitDates(List<Visits> visitsList, Date selectedDate) {
        if (visitsList != null && visitsList.size() != 0) {
            Map<Date, Boolean> visitDatesMap = new HashMap<>();

            List<Date> visitsDates;
            for (Visits visits : visitsList) {
                visitsDates = getVisitDatesFromSchedule(visits.getSchedule(), selectedDate);
                if (visitsDates != null) {
                    for (Date visitsDate : visitsDates) {
                        if (visitsDate != null && visitDatesMap.containsKey(visitsDate) && !visits.isPriority()) {
                            continue;
                        } else {
                            visitDatesMap.put(visitsDate, visits.isPriority());
                        }
                    }
                }
            }

            return visitDatesMap;
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * Returns the visit dates of the schedule from 37 days before the start of the selected date's month
     * up to 37 days after its end.
     */
    public static List<Date> getVisitDatesFromSchedule(Visits.Schedule schedule, Date selectedDate) {
        if (schedule == null || selectedDate == null) {
            return null;
        }

        Calendar startCalendar = getStartCalendarFromSchedule(schedule);

        Calendar startValidCalendar = Calendar.getInstance();
        startValidCalendar.setTime(selectedDate);
        startValidCalendar.set(Calendar.DATE, 1);
        startValidCalendar.add(Calendar.DATE, -37);

        Calendar endValidCalendar = Calendar.getInstance();
        endValidCalendar.setTime(selectedDate);
        endValidCalendar.set(Calendar.DATE, endValidCalendar.getActualMaximum(Calendar.DATE));
        endValidCalendar.add(Calendar.DATE, 37);

        // The offset is rounded down to a whole number of intervals, so expansion starts on a
        // block boundary. Example: 100 days with interval 7 gives 98. An interval of 0 throws
        // ArithmeticException.
        int daysFromStartCalendarAndStartValidCalendar =
                DateUtils.daysDiferentBetwenDates(startCalendar.getTime(), startValidCalendar.getTime());
        int daysFromStartCalendarToStartValidCalendar =
                daysFromStartCalendarAndStartValidCalendar / schedule.getInterval() * schedule.getInterval();

        List<Date> visitDates = new ArrayList<>();
        startCalendar.add(Calendar.DATE, daysFromStartCalendarToStartValidCalendar); // moving to the start
        // Each block that starts before the window end emits one date per repeat entry. Dates are
        // not clipped to the window, so a block can emit days past its end.
        while (startCalendar.compareTo(endValidCalendar) < 0) {
            Calendar additionCalendar = (Calendar) startCalendar.clone();
            additionCalendar.add(Calendar.DATE, -1); // repeat days are counted from one

            for (Integer visitsRepeat : schedule.getRepeat()) {
                // Adding and then undoing each repeat measures every entry from the same block
                // start. Example: repeat [1,4] on a block starting Monday gives Monday and
                // Thursday.
                additionCalendar.add(Calendar.DATE, visitsRepeat);
                visitDates.add(additionCalendar.getTime());

                additionCalendar.add(Calendar.DATE, visitsRepeat * -1);
            }

            startCalendar.add(Calendar.DATE, schedule.getInterval());
        }

        return visitDates;
    }

    /**
     * Returns true as soon as any schedule hits any date, and false for a null or empty list.
     */
    public static boolean isVisitsInDates(List<Visits> visitsList, List<Date> dates) {
        if (visitsList != null && visitsList.size() != 0) {
            for (Visits visits : visitsList) {
                if (isScheduleInDates(visits.getSchedule(), dates)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each date is snapped to the start of its block, and every repeat day in that block is
     * compared with the date by calendar day. Example: interval 14, repeat [3], and a date 30 days
     * after the origin give block start 28; day 28+2 is 30, which matches.
     */
    public static boolean isScheduleInDates(Visits.Schedule schedule, List<Date> dates) {
        if (schedule != null && dates != null && dates.size() != 0) {
            Calendar startCal = getStartCalendarFromSchedule(schedule);
            for (Date date : dates) {
                Calendar currInterval = (Calendar) startCal.clone();
                int daysFromStartCalToDate = DateUtils.daysDiferentBetwenDates(startCal.getTime(), date);
                daysFromStartCalToDate = daysFromStartCalToDate / schedule.getInterval() * schedule.getInterval();
                currInterval.add(Calendar.DATE, daysFromStartCalToDate);

                for (Integer scheduleDays : schedule.getRepeat()) {
                    Calendar currAddition = (Calendar) currInterval.clone();
                    currAddition.add(Calendar.DATE, scheduleDays - 1);

                    Calendar calendarDate = Calendar.getInstance();
                    calendarDate.setTime(date);
                    if (DateUtils.isSameDay(currAddition, calendarDate)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
