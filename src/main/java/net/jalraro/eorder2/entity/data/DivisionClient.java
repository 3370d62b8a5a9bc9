/*
 * Links a client to a division with its credit limit, available credit, and blocked and delayed
 * state, and also implements DivisionClientTable. Jackson maps the ids and credit amounts straight
 * from their fields. blocked and delayed are stored as booleans but exchanged in JSON as ints,
 * through the annotated int accessors and ObjectConverter.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import net.jalraro.eorder2.data.dao.tables.DivisionClientTable;
import net.jalraro.eorder2.util.ObjectConverter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DivisionClient extends Entity implements DivisionClientTable {
	private static final String FIELD_JSON_AVAILABLE_CREDIT = "availablecredit";
	private static final String FIELD_JSON_BLOCKED = "blocked";
	private static final String FIELD_JSON_CLIENT_ID = "clientid";
	private static final String FIELD_JSON_CREDIT_LIMIT = "creditlimit";
	private static final String FIELD_JSON_DELAYED = "delayed";
	private static final String FIELD_JSON_DIVISION_ID = "divisionid";

	@JsonProperty(FIELD_JSON_AVAILABLE_CREDIT)
	private BigDecimal availableCredit;
	/**
	 * The boolean fields and their boolean accessors are hidden from Jackson. The int-typed
	 * methods annotated with the same key carry the value instead.
	 */
	@JsonIgnore
	private boolean blocked;
	/**
	 * Has no JSON annotation, so Jackson maps it through getClientChannelId and setClientChannelId
	 * under the name clientChannelId.
	 */
	private long clientChannelId;
	@JsonProperty(FIELD_JSON_CLIENT_ID)
	private String clientId;
	@JsonProperty(FIELD_JSON_CREDIT_LIMIT)
	private BigDecimal creditLimit;
	@JsonIgnore
	private boolean delayed;
	@JsonProperty(FIELD_JSON_DIVISION_ID)
	private String divisionId;

	public long getClientChannelId() {
		return clientChannelId;
	}

	public void setClientChannelId(long clientChannelId) {
		this.clientChannelId = clientChannelId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getDivisionId() {
		return divisionId;
	}

	public void setDivisionId(String divisionId) {
		this.divisionId = divisionId;
	}

	public BigDecimal getCreditLimit() {
		return creditLimit;
	}

	public void setCreditLimit(BigDecimal creditLimit) {
		this.creditLimit = creditLimit;
	}

	public BigDecimal getAvailableCredit() {
		return availableCredit;
	}

	public void setAvailableCredit(BigDecimal availableCredit) {
		this.availableCredit = availableCredit;
	}

	@JsonIgnore
	public boolean isBlocked() {
		return blocked;
	}

	@JsonIgnore
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * Both int methods map the blocked key. Output goes through ObjectConverter.booleanToInt and
	 * input through intToBoolean. This setBlocked overload differs from the boolean one only by
	 * its parameter type.
	 */
	@JsonProperty(FIELD_JSON_BLOCKED)
	public int isBlockedInt() {
		return ObjectConverter.booleanToInt(blocked);
	}

	@JsonProperty(FIELD_JSON_BLOCKED)
	public void setBlocked(int blockedValue) {
		this.blocked = ObjectConverter.intToBoolean(blockedValue);
	}

	@JsonIgnore
	public boolean isDelayed() {
		return delayed;
	}

	@JsonIgnore
	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	/**
	 * Applies the same int mapping as blocked, to the delayed key.
	 */
	@JsonProperty(FIELD_JSON_DELAYED)
	public int isDelayedInt() {
		return ObjectConverter.booleanToInt(delayed);
	}

	@JsonProperty(FIELD_JSON_DELAYED)
	public void setDelayed(int delayedValue) {
		this.delayed = ObjectConverter.intToBoolean(delayedValue);
	}

}
