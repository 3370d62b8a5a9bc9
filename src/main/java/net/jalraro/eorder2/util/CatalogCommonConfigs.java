package net.jalraro.eorder2.util;

/**
 * Display flags and colours merged from all catalogs of one product (see
 * CatalogUtils.findCatalogCommonConfigurations). A colour of 0 means "use the default colour".
 */
public class CatalogCommonConfigs {
    public boolean isBold;
    public boolean isPromo;
    public int promoColor;
    public boolean isRecommended;
    public int recommendedColor;
    public boolean isBackground;
    public int bacgroundColor;
}
