/*
 * Names the customkpihead table and its eleven columns; unlike CustomKpiTable, it declares no id
 * column.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface CustomKpiHeadTable {

    String TABLE_CUSTOM_KPI_HEAD = "customkpihead";

    String COLUMN_NAME = "name";
    String COLUMN_POSITION = "position";
    String COLUMN_FUNCTION = "function";
    /**
     * Same kpitype string as CustomKpiTable.COLUMN_KPI_TYPE.
     */
    String COLUMN_KPI_TYPE = "kpitype";
    String COLUMN_TOLERANCE_PERCENT = "tolerancepercent";
    String COLUMN_IS_BOLD = "isbold";
    String COLUMN_COLOR = "color";
    String COLUMN_IS_INVERSED = "isinversed";
    String COLUMN_FOR_SALES_POINT = "forsalespoint";
    String COLUMN_FOR_DASHBOARD = "fordashboard";
    String COLUMN_USE_TEXT_VALUE = "usetextvalue";

}
