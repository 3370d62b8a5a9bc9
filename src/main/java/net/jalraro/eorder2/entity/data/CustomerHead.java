/*
 * Plain summary of one customer: name, address, location, credit figures, blocked and delayed
 * state, and task and reminder flags. It has no JSON annotations and does not extend Entity.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;

public class CustomerHead {
	public String address;
	public BigDecimal creditLimit;
	public BigDecimal availableCredit;
	public String clientName;
	public String salesPointId;
	public SmartLocation location;
	public boolean isBlocked;
	public boolean isDelayed;
	public boolean hasTaskResults;
	public boolean hasTasks;
	public boolean hasReminders;
}
