/*
 * Holds one task result as a JSON document. Jackson maps each private field to the lowercase key
 * in the matching constant and skips keys it does not know. The last-modified date is read and
 * written through the ISO date-time serializer pair. The task-result and image-location setters
 * swap null for an empty TaskResult or an empty list, and the constructor calls both with null, so
 * a new instance starts with both fields non-null.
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

/**
 * Unknown keys are dropped rather than failing, so extra server fields do not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskResultDocument
{
	private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";
	private static final String JSON_FIELD_LAST_MODIFIED_DATE = "lastmodified";
	private static final String JSON_FIELD_TASK_RESULT = "taskresult";
	private static final String JSON_FIELD_IMAGE_LOCATIONS = "imagelocations";
	private static final String JSON_FIELD_LOCATION = "location";
	private static final String JSON_FIELD_SALES_POINT_ID = "salespointid";
	private static final String JSON_FIELD_STATE = "state";

	@JsonProperty(JSON_FIELD_TASK_RESULT)
	private TaskResult taskResult;
	@JsonProperty(JSON_FIELD_IMAGE_LOCATIONS)
	private List<ImageLocation> imageLocations;
	@JsonProperty(JSON_FIELD_STATE)
	private Order.State state;
	/**
	 * Only this date uses the custom ISO date-time pair; the other fields use Jackson's handling
	 * for their types.
	 */
	@JsonProperty(JSON_FIELD_LAST_MODIFIED_DATE)
	@JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
	@JsonSerialize(using = IsoDateTimeJsonSerializer.class)
	private Date lastModifiedDate;
	@JsonProperty(JSON_FIELD_LOCATION)
	private SmartLocation location;
	@JsonProperty(JSON_FIELD_ERROR_MESSAGE)
	private String errorMessage;
	@JsonProperty(JSON_FIELD_SALES_POINT_ID)
	private String salesPointId;

	/**
	 * Passing null through the setters fills both fields with empty defaults instead of leaving
	 * them null.
	 */
	public TaskResultDocument() {
		this.setTaskResult(null);
		this.setImageLocations(null);
	}

	public String getSalesPointId()
	{
		return salesPointId;
	}

	public void setSalesPointId(String salesPointId)
	{
		this.salesPointId = salesPointId;
	}

	public TaskResult getTaskResult() {
		return taskResult;
	}

	/**
	 * A null argument stores a fresh empty TaskResult, so after any call through this setter
	 * getTaskResult returns an object and not null.
	 */
	public void setTaskResult(TaskResult taskResult) {
		this.taskResult = taskResult;
		if (taskResult == null) {
			this.taskResult = new TaskResult();
		}
	}

	/**
	 * A null argument stores a new empty list with capacity 0; a non-null list is stored as given,
	 * not copied, so later changes to it show here.
	 */
	public void setImageLocations(List<ImageLocation> imageLocations) {
		this.imageLocations = imageLocations;
		if (imageLocations == null) {
			this.imageLocations = new ArrayList<ImageLocation>(0);
		}
	}

	public List<ImageLocation> getImageLocations() {
		return imageLocations;
	}

	public Order.State getState() {
		return state;
	}

	public void setState(Order.State state) {
		this.state = state;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date date) {
		this.lastModifiedDate = date;
	}

	public SmartLocation getLocation() {
		return location;
	}

	public void setLocation(SmartLocation location) {
		this.location = location;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
