/*
 * Helpers over UserTurnover records: finding the largest updatedInc, picking the earliest or
 * latest record across a map of per-key lists, and padding a date-ordered list with zero entries
 * for missing days. The map helpers read only the first or last element of each list, relying on
 * non-empty lists ordered as compareTo orders records.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.entity.data.UserTurnover;

public class UserTurnoverUtils {

    /**
     * Throws IllegalArgumentException on null or empty input. The running maximum starts at 0, so
     * values 3, 7, 5 give 7 and all-negative values give 0.
     */
    public static <T extends UserTurnover> int getHighestUpdatedInc(List<T> entityList) {
        if (entityList == null || entityList.size() == 0) {
            throw new IllegalArgumentException("Entities can't be empty");
        }

        int selectedUpdatedInc = 0;
        for (T e : entityList) {
            if (selectedUpdatedInc < e.updatedInc) {
                selectedUpdatedInc = e.updatedInc;
            }
        }

        return selectedUpdatedInc;
    }

    /**
     * Compares only each list's first element. An empty map gives null, and on ties the entry
     * iterated first wins.
     */
    public static UserTurnover getEarliestTurnoverFromMap(Map<?, List<UserTurnover>> turnoverMap) {
        UserTurnover earliestTurnover = null;
        for (Map.Entry<?, List<UserTurnover>> entry : turnoverMap.entrySet()) {
            if (earliestTurnover == null) {
                earliestTurnover = entry.getValue().get(0);
            } else if (earliestTurnover.compareTo(entry.getValue().get(0)) > 0) {
                earliestTurnover = entry.getValue().get(0);
            }
        }
        return earliestTurnover;
    }

    /**
     * Compares only each list's last element; an empty map gives null.
     */
    public static UserTurnover getLatestTurnoverFromMap(Map<?, List<UserTurnover>> turnoverMap) {
        UserTurnover latestTurnover = null;
        for (Map.Entry<?, List<UserTurnover>> entry : turnoverMap.entrySet()) {
            List<UserTurnover> turnovers = entry.getValue();
            if (latestTurnover == null) {
                latestTurnover = turnovers.get(turnovers.size() - 1);
            } else if (latestTurnover.compareTo(turnovers.get(turnovers.size() - 1)) < 0) {
                latestTurnover = entry.getValue().get(turnovers.size() - 1);
            }
        }
        return latestTurnover;
    }

    /**
     * Mon and Thu in gives Mon, Tue (0), Wed (0), Thu. Each date must be at least one calendar day
     * after the previous one, since the inner loop stops only when the advancing calendar reaches
     * turnover2's day. An empty list is returned as is; a single record comes back in a new list.
     */
    public static List<UserTurnover> fillGapBetweenTurnovers(List<UserTurnover> turnovers) {
        if (turnovers.size() == 0) {
            return turnovers;
        }

        List<UserTurnover> filledTurnovers = new ArrayList<>(turnovers.size());

        Calendar cal = Calendar.getInstance();

        int i = 0;
        while (i < turnovers.size() - 1 && turnovers.size() != i) {
            UserTurnover turnover1 = turnovers.get(i++);
            UserTurnover turnover2 = turnovers.get(i);

            filledTurnovers.add(turnover1);

            // Gap entries keep turnover1's time of day, because only the day is advanced, in the
            // default Calendar time zone.
            cal.setTime(turnover1.date);
            cal.add(Calendar.DATE, 1);

            while (true) {
                if (!DateUtils.isSameDay(cal.getTime(), turnover2.date)) {
                    UserTurnover emptyTurnover = new UserTurnover();
                    emptyTurnover.turnover = BigDecimal.ZERO;
                    emptyTurnover.turnoverWithoutVat = BigDecimal.ZERO;
                    emptyTurnover.date = cal.getTime();
                    filledTurnovers.add(emptyTurnover);
                    cal.add(Calendar.DATE, 1);
                } else {
                    break;
                }
            }
        }
        // The loop adds only the first record of each pair, so the final record is appended here.
        filledTurnovers.add(turnovers.get(turnovers.size() - 1));

        return filledTurnovers;
    }
}
