/*
 * Wraps a TaskModel with workflow data for JSON transfer: its state, last modification time, image
 * locations, sales point id and an error message. The setters for the task and the image locations
 * replace null with a new TaskModel or an empty list. As long as values arrive through those
 * setters, the task is never null. Unknown JSON keys are ignored on read.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskDocument {

    private static final String JSON_FIELD_TASK = "task";
    private static final String JSON_FIELD_STATE = "state";
    private static final String JSON_FIELD_LAST_MODIFIED_DATE = "lastmodifieddate";
    private static final String JSON_FIELD_IMAGE_LOCATIONS = "imglocations";
    private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
    private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";

    @JsonProperty(JSON_FIELD_TASK)
    private TaskModel task;

    /**
     * Reuses the state enum of Order, so a task document takes the same state values an order
     * does.
     */
    @JsonProperty(JSON_FIELD_STATE)
    private Order.State state;

    /**
     * Written and parsed by the project's ISO date-time serializer pair instead of Jackson's
     * default numeric timestamp.
     */
    @JsonProperty(JSON_FIELD_LAST_MODIFIED_DATE)
    @JsonSerialize(using = IsoDateTimeJsonSerializer.class)
    @JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
    private Date lastModifiedDate;

    @JsonProperty(JSON_FIELD_IMAGE_LOCATIONS)
    private List<ImageLocation> imageLocations;

    @JsonProperty(JSON_FIELD_SALES_POINT_ID)
    private String salesPointId;

    @JsonProperty(JSON_FIELD_ERROR_MESSAGE)
    public String errorMessage;

    /**
     * Passing null to setImageLocations is how the list gets initialised, because the setter swaps
     * null for an empty list.
     */
    public TaskDocument(final TaskModel task) {
        setTask(task);
        setImageLocations(null);
    }

    /**
     * Only the task is defaulted here. imageLocations stays null until JSON or a caller sets it,
     * so getImageLocations can return null on this path.
     */
    public TaskDocument() {
        setTask(null);
    }

    public TaskModel getTask() {
        return task;
    }

    /**
     * A null argument is replaced by a new TaskModel, so callers can read getTask() fields without
     * a null check.
     */
    public void setTask(final TaskModel task) {
        this.task = task;
        if (task == null) {
            this.task = new TaskModel();
        }
    }

    public Order.State getState() {
        return state;
    }

    public void setState(final Order.State state) {
        this.state = state;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(final Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public List<ImageLocation> getImageLocations() {
        return imageLocations;
    }

    public void setImageLocations(final List<ImageLocation> imageLocations) {
        this.imageLocations = imageLocations;
        if (this.imageLocations == null) {
            this.imageLocations = new ArrayList<ImageLocation>(0);
        }
    }

    public String getSalesPointId() {
        return salesPointId;
    }

    public void setSalesPointId(final String salesPointId) {
        this.salesPointId = salesPointId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
