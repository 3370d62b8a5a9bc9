/*
 * Holds one turnover figure, with and without VAT, for a division and channel on a date. It is
 * read from JSON with unknown keys ignored. Instances sort by date through compareTo. getId builds
 * a text key from division, channel and date. getDate and setDate turn the date into ISO text and
 * back through DateUtils.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.DateUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTurnover implements Comparable<UserTurnover>{

    /**
     * Channel name made available to other code as the default channel id.
     */
    public static final String CHANNEL_ID_DEFAULT="eorder";

    private static final String JSON_FIELD_DIVISION_ID ="divisionid";
    private static final String JSON_FIELD_TURNOVER = "turnover";
    private static final String JSON_FIELD_TURNOVER_WITHOUT_VAT = "turnoverwithoutvat";
    private static final String JSON_FIELD_CHANNEL_ID = "channelid";
    private static final String JSON_FIELD_DATE = "date";
    private static final String JSON_FIELD_UPDATED = "updated";
    private static final String JSON_FIELD_UPDATED_INC = "updatedinc";

    public static final String MODEL_NAME = "userturnover";

    @JsonProperty(JSON_FIELD_DIVISION_ID)
    public String divisionId;
    @JsonProperty(JSON_FIELD_TURNOVER)
    public BigDecimal turnover;
    @JsonProperty(JSON_FIELD_TURNOVER_WITHOUT_VAT)
    public BigDecimal turnoverWithoutVat;
    @JsonProperty(JSON_FIELD_CHANNEL_ID)
    public String channelId;
    @JsonProperty(JSON_FIELD_DATE)
    public Date date;
    @JsonProperty(JSON_FIELD_UPDATED)
    public Date updated;
    @JsonProperty(JSON_FIELD_UPDATED_INC)
    public int updatedInc;

    /**
     * Joins division, channel and date millis with "|". For example, division "d1", channel
     * "eorder" and a date of 1000 ms give "d1|eorder|1000". A null division or channel appears as
     * the text null, while a null date throws NullPointerException.
     */
    public String getId() {
        return divisionId+"|"+channelId+"|"+date.getTime();
    }

    /**
     * Formats through a new ISO format from DateUtils on each call, so no formatter object is
     * shared between calls.
     */
    public String getDate() {
        return DateUtils.getNewIsoDateFormat().format(date);
    }

    /**
     * If parsing fails, the exception goes to CrashReporter and the field keeps its previous
     * value, because the assignment never runs.
     */
    public void setDate(String date) {
        try {
            this.date = DateUtils.getNewIsoDateFormat().parse(date);
        } catch (ParseException parseException) {
            CrashReporter.sendException(parseException);
        }
    }

    @Override
    public String toString() {
        return "turnover: "+this.turnover+", date: "+this.date+", updated: "+this.updated;
    }

    @Override
    public int compareTo(UserTurnover another) {
        if(this.date==null && another.date==null){
            // they are equal
            return 0;
        }else{
            if(this.date==null){
                // first is small
                return -1;
            }else{
                if(another.date==null){
                    // second is small
                    return 1;
                }else{
                    // they are not null so compare
                    return this.date.compareTo(another.date);
                }
            }
        }
    }
}
