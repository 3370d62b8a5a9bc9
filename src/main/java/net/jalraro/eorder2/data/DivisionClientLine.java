/*
 * Plain data holder for a client's standing in one division, with flags and BigDecimal credit
 * amounts and no behaviour of its own.
 */
package net.jalraro.eorder2.data;

import java.math.BigDecimal;

public class DivisionClientLine {
    public String divisionId;
    public String divisionName;
    public boolean delayed;
    public String type;
    public boolean blocked;
    public BigDecimal creditLimit;
    public BigDecimal availableCredit;
}
