/*
 * Holds a price list id, a priority flag and a visit Schedule, mapped to JSON with unknown keys
 * ignored. The priority flag is read and written through the project's Boolean serializer pair
 * rather than as a plain JSON boolean. The Schedule holds start, offset and interval as ints,
 * which stay 0 unless set, plus a list of repeat values that its getter creates when it is absent.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Visits {

    private static final String JSON_FIELD_PRICELIST_ID = "pricelistid";
    private static final String JSON_FIELD_SCHEDULE = "schedule";
    private static final String JSON_FIELD_PRIORITY = "priority";

    @JsonProperty(JSON_FIELD_PRICELIST_ID)
    private String priceListId;
    @JsonProperty(JSON_FIELD_SCHEDULE)
    private Schedule schedule;
    /**
     * Read and written through BooleanJsonDeserializer and BooleanJsonSerializer. As a primitive,
     * the field is false until it is set.
     */
    @JsonProperty(JSON_FIELD_PRIORITY)
    @JsonDeserialize(using = BooleanJsonDeserializer.class)
    @JsonSerialize(using = BooleanJsonSerializer.class)
    private boolean priority;

    public String getPriceListId() {
        return this.priceListId;
    }

    public void setPriceListId(String priceListId) {
        this.priceListId = priceListId;
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public boolean isPriority() {
        return this.priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    /**
     * Inner, non-static class, so each Schedule instance is tied to an enclosing Visits instance.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Schedule {
        private static final String JSON_FIELD_START = "start";
        private static final String JSON_FIELD_OFFSET = "offset";
        private static final String JSON_FIELD_INTERVAL = "interval";
        private static final String JSON_FIELD_REPEAT = "repeat";

        @JsonProperty(JSON_FIELD_START)
        private int start;
        @JsonProperty(JSON_FIELD_OFFSET)
        private int offset;
        @JsonProperty(JSON_FIELD_INTERVAL)
        private int interval;
        @JsonProperty(JSON_FIELD_REPEAT)
        private List<Integer> repeat;

        public int getStart() {
            return this.start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getOffset() {
            return this.offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int getInterval() {
            return this.interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        /**
         * Creates and stores an empty list the first time the list is null, so callers never get
         * null. The stored list itself is returned, so adding to it changes this schedule. After
         * setRepeat(null), the next call creates a new empty list.
         */
        public List<Integer> getRepeat() {
            if (this.repeat == null) {
                this.repeat = new ArrayList<>();
            }
            return this.repeat;
        }

        public void setRepeat(List<Integer> repeat) {
            this.repeat = repeat;
        }
    }
}
