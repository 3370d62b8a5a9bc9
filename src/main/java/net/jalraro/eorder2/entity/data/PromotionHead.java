/*
 * Holds a promotion's id, description and validity end date.
 */
package net.jalraro.eorder2.entity.data;

import java.util.Date;

public class PromotionHead {
    public String promoId;
    public String description;
    public Date validUntil;
}
