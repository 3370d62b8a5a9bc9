/*
 * Carries the settings of one division as received in JSON: its id and name, two counts, and flags
 * and lists that govern which items the document details show. Unlike the sibling entities, its
 * fields are private. Jackson binds them through their @JsonProperty annotations, while the public
 * getters and setters read and write the same fields. The boolean flags pass through the custom
 * boolean serializer pair, and deleted and updatedInc are inherited from Entity.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import net.jalraro.eorder2.misc.serializer.BooleanJsonDeserializer;
import net.jalraro.eorder2.misc.serializer.BooleanJsonSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Division extends Entity {
	private static final String JSON_FIELD_ACTIVITY_NAME = "name";
	private static final String JSON_FIELD_DIVISION_ID = "divisionid";
	private static final String JSON_FIELD_PRODUCT_HISTORY_LINES_COUNT = "producthistorylinecount";
	private static final String JSON_FIELD_SHOW_CATEGORIES_IN_FULFILMENT_ON_COUNT = "showcategoriesinfulfilmentoncount";
	private static final String JSON_FIELD_SHOW_SIGNATURE_IN_DOCUMENT_DETAILS = "showsignatureindocumentdetails";
	private static final String JSON_FIELD_SHOW_COMMENT_IN_DOCUMENT_DETAILS = "showcommentindocumentdetails";
	private static final String JSON_FIELD_SHOW_CLIENT_ORDER_NO_IN_DOCUMENT_DETAILS = "showclientordernoindocumentdetails";
	private static final String JSON_FIELD_SHOW_SEPARATE_INVOICE_IN_DOCUMENT_DETAILS = "showseparateinvoiceindocumentdetails";
	private static final String JSON_FIELD_SHOW_CALL_CENTER_IN_DOCUMENT_DETAILS = "showcallcenterindocumentdetails";
	private static final String JSON_FIELD_SHOW_TAKE_MONEY_IN_DOCUMENT_DETAILS = "showtakemoneyindocumentdetails";
	private static final String JSON_FIELD_SHOW_DELIVERY_TYPE_IN_DOCUMENT_DETAILS = "showdeliverytypeindocumentdetails";
	private static final String JSON_FIELD_TRANSPORT_TYPES_IN_DOCUMENT_DETAILS = "transporttypesindocumentdetails";
	private static final String JSON_FIELD_LOADING_WAREHOUSES_IN_DOCUMENT_DETAILS = "loadingwarehousesindocumentdetails";

	/**
	 * Nothing in this class applies these defaults. Both count fields start at 0 and take only
	 * what the JSON supplies, so a missing key leaves 0, not 1 or 40.
	 */
	public static final int DEFAULT_PRODUCT_HISTORY_LINES_COUNT = 1;
	public static final int DEFAULT_SHOW_CATEGORIES_IN_FULFILMENT_ON_COUNT = 40;

	@JsonProperty(JSON_FIELD_DIVISION_ID)
	private String divisionId;
	@JsonProperty(JSON_FIELD_ACTIVITY_NAME)
	private String name;

	@JsonProperty(JSON_FIELD_PRODUCT_HISTORY_LINES_COUNT)
	private int productHistoryLinesCount;
	@JsonProperty(JSON_FIELD_SHOW_CATEGORIES_IN_FULFILMENT_ON_COUNT)
	private int showCategoriesInFulfilmentOnCount;

	/**
	 * Each flag uses BooleanJsonDeserializer and BooleanJsonSerializer, so those classes set its
	 * JSON form rather than Jackson's plain true/false.
	 */
	@JsonProperty(JSON_FIELD_SHOW_SIGNATURE_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showSignatureInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_COMMENT_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showCommentInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_CLIENT_ORDER_NO_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showClientOderNoInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_SEPARATE_INVOICE_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showSeparateInvoiceInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_CALL_CENTER_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showCallCenterInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_TAKE_MONEY_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showTakeMoneyInDocumentDetails;
	@JsonProperty(JSON_FIELD_SHOW_DELIVERY_TYPE_IN_DOCUMENT_DETAILS)
	@JsonDeserialize(using = BooleanJsonDeserializer.class)
	@JsonSerialize(using = BooleanJsonSerializer.class)
	private boolean showDeliveryTypeInDocumentDetails;

	/**
	 * The lists are never initialised here, so they stay null when the key is missing from the
	 * JSON.
	 */
	@JsonProperty(JSON_FIELD_TRANSPORT_TYPES_IN_DOCUMENT_DETAILS)
	private List<String> transportTypesInDocumentDetails;
	@JsonProperty(JSON_FIELD_LOADING_WAREHOUSES_IN_DOCUMENT_DETAILS)
	private List<String> loadingWarehousesInDocumentDetails;

	/**
	 * The accessors only read and write the fields and add no validation or defaults.
	 */
	public String getDivisionId() {
		return divisionId;
	}

	public void setDivisionId(String divisionId) {
		this.divisionId = divisionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getProductHistoryLinesCount() {
		return productHistoryLinesCount;
	}

	public void setProductHistoryLinesCount(int productHistoryLinesCount) {
		this.productHistoryLinesCount = productHistoryLinesCount;
	}

	public int getShowCategoriesInFulfilmentOnCount() {
		return showCategoriesInFulfilmentOnCount;
	}

	public void setShowCategoriesInFulfilmentOnCount(int showCategoriesInFulfilmentOnCount) {
		this.showCategoriesInFulfilmentOnCount = showCategoriesInFulfilmentOnCount;
	}

	/**
	 * The boolean accessors have no is or get prefix, so Jackson does not treat them as getters.
	 * Serialization takes each value from the annotated field instead.
	 */
	public boolean showSignatureInDocumentDetails() {
		return showSignatureInDocumentDetails;
	}

	public void setShowSignatureInDocumentDetails(boolean showSignatureInDocumentDetails) {
		this.showSignatureInDocumentDetails = showSignatureInDocumentDetails;
	}

	public boolean showCommentInDocumentDetails() {
		return showCommentInDocumentDetails;
	}

	public void setShowCommentInDocumentDetails(boolean showCommentInDocumentDetails) {
		this.showCommentInDocumentDetails = showCommentInDocumentDetails;
	}

	public boolean showClientOderNoInDocumentDetails() {
		return showClientOderNoInDocumentDetails;
	}

	public void setShowClientOderNoInDocumentDetails(boolean showClientOderNoInDocumentDetails) {
		this.showClientOderNoInDocumentDetails = showClientOderNoInDocumentDetails;
	}

	public boolean showSeparateInvoiceInDocumentDetails() {
		return showSeparateInvoiceInDocumentDetails;
	}

	public void setShowSeparateInvoiceInDocumentDetails(boolean showSeparateInvoiceInDocumentDetails) {
		this.showSeparateInvoiceInDocumentDetails = showSeparateInvoiceInDocumentDetails;
	}

	public boolean showCallCenterInDocumentDetails() {
		return showCallCenterInDocumentDetails;
	}

	public void setShowCallCenterInDocumentDetails(boolean showCallCenterInDocumentDetails) {
		this.showCallCenterInDocumentDetails = showCallCenterInDocumentDetails;
	}

	public boolean showTakeMoneyInDocumentDetails() {
		return showTakeMoneyInDocumentDetails;
	}

	public void setShowTakeMoneyInDocumentDetails(boolean showTakeMoneyInDocumentDetails) {
		this.showTakeMoneyInDocumentDetails = showTakeMoneyInDocumentDetails;
	}

	public boolean showDeliveryTypeInDocumentDetails() {
		return showDeliveryTypeInDocumentDetails;
	}

	public void setShowDeliveryTypeInDocumentDetails(boolean showDeliveryTypeInDocumentDetails) {
		this.showDeliveryTypeInDocumentDetails = showDeliveryTypeInDocumentDetails;
	}

	/**
	 * Returns the stored list itself, so any change the caller makes alters this division's
	 * settings. The setter likewise keeps the list it is given rather than a copy.
	 */
	public List<String> getTransportTypesInDocumentDetails() {
		return transportTypesInDocumentDetails;
	}

	public void setTransportTypesInDocumentDetails(List<String> transportTypesInDocumentDetails) {
		this.transportTypesInDocumentDetails = transportTypesInDocumentDetails;
	}

	public List<String> getLoadingWarehousesInDocumentDetails() {
		return loadingWarehousesInDocumentDetails;
	}

	public void setLoadingWarehousesInDocumentDetails(List<String> loadingWarehousesInDocumentDetails) {
		this.loadingWarehousesInDocumentDetails = loadingWarehousesInDocumentDetails;
	}
}
