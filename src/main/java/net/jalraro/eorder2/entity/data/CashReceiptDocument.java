/*
 * Wraps a CashReceiptModel together with its Order.State, last modified time, error message and
 * image locations for JSON exchange; unknown keys are ignored. The setters replace a null receipt
 * with a new CashReceiptModel and a null image list with a new empty list. The no-argument
 * constructor only sets up the empty image list, so the receipt stays null until setCashReceipt is
 * called. The one-argument constructor runs the no-argument one first and then sets the receipt,
 * so an instance built that way has neither field null.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.IsoDateTimeJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CashReceiptDocument implements Serializable {
	private static final String JSON_FIELD_CASH_RECEIPT = "cashreceipt";
	private static final String JSON_FIELD_ERROR_MESSAGE = "errormessage";
	private static final String JSON_FIELD_IMAGE_LOCATIONS = "imglocations";
	private static final String JSON_FIELD_LAST_MODIFIED_DATE = "lastmodifieddate";
	private static final String JSON_FIELD_STATE = "state";

	@JsonProperty(JSON_FIELD_CASH_RECEIPT)
	private CashReceiptModel cashReceipt;
	@JsonProperty(JSON_FIELD_STATE)
	private Order.State state;
	/**
	 * Written and read with the ISO date-time serializer pair.
	 */
	@JsonProperty(JSON_FIELD_LAST_MODIFIED_DATE)
	@JsonSerialize(using = IsoDateTimeJsonSerializer.class)
	@JsonDeserialize(using = IsoDateTimeJsonDeserializer.class)
	private Date lastModifiedDate;
	@JsonProperty(JSON_FIELD_ERROR_MESSAGE)
	private String errorMessage;
	@JsonProperty(JSON_FIELD_IMAGE_LOCATIONS)
	private List<ImageLocation> imageLocations;

	/**
	 * Leaves cashReceipt null; only the image list is set up here.
	 */
	public CashReceiptDocument() {
		setImageLocations(null);
	}

	/**
	 * A null argument still gives a new, empty CashReceiptModel.
	 */
	public CashReceiptDocument(CashReceiptModel cashReceipt) {
		this();
		setCashReceipt(cashReceipt);
	}

	public void setCashReceipt(CashReceiptModel cashReceipt) {
		this.cashReceipt = cashReceipt;
		if (cashReceipt == null) {
			this.cashReceipt = new CashReceiptModel();
		}
	}

	public CashReceiptModel getCashReceipt() {
		return cashReceipt;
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

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public List<ImageLocation> getImageLocations() {
		return imageLocations;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show up here; null becomes a new
	 * empty list, so getImageLocations returns null only if the field is set some other way.
	 */
	public void setImageLocations(List<ImageLocation> imageLocations) {
		this.imageLocations = imageLocations;
		if (imageLocations == null) {
			this.imageLocations = new ArrayList<>(0);
		}
	}
}
