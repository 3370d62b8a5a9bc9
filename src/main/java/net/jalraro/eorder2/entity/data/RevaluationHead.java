/*
 * Public-field holder for a revaluation's id, update time, sku and total.
 */
package net.jalraro.eorder2.entity.data;

import java.math.BigDecimal;
import java.util.Date;

public class RevaluationHead {

    public Date updated;
    public String revaluationId;
    public int sku;
    public BigDecimal total;

}
