/*
 * Turns a past Date into a localized relative phrase using the largest whole unit: days, then
 * hours, then minutes, else a moment-ago text.
 */
package net.jalraro.eorder2.tool;

import android.content.Context;

import java.util.Date;

import net.jalraro.eorder2.R;

public class DateAgoFormatter {

    private final Context ctx;

    public DateAgoFormatter(Context ctx) {
        this.ctx = ctx;
    }

    public String format(Date d) {

        final Date now = new Date();

        final long diff = now.getTime() - d.getTime();

        // Minutes are taken modulo 60 but are only used when hours are zero, where they equal
        // total minutes; for example 90 s gives 1 minute and 25 h gives 1 day. A future date gives
        // negative values and falls through to the moment-ago text.
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);
        int diffDays = (int) ((now.getTime() - d.getTime()) / (1000 * 60 * 60 * 24));

        if(diffDays > 0) {

            return ctx.getString(R.string.days_ago, diffDays);

        } else if(diffHours > 0) {

            return ctx.getString(R.string.hours_ago, diffHours);

        } else if(diffMinutes > 0) {

            return ctx.getString(R.string.minutes_ago, diffMinutes);

        }
        else {

            return ctx.getString(R.string.moment_ago);

        }

    }

}
