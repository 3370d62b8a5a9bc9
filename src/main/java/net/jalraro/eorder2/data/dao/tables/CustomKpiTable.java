/*
 * Names the customkpi table and its eight columns, including the kpitype column string it shares
 * with CustomKpiHeadTable.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface CustomKpiTable {

    String TABLE_CUSTOM_KPI = "customkpi";

    String COLUMN_ID = "customkpiid";
    String COLUMN_KPI_TYPE = "kpitype";
    String COLUMN_PERIOD_TYPE = "periodtype";
    String COLUMN_PERIOD_START = "periodstart";
    String COLUMN_VALUE = "value";
    String COLUMN_SALESPOINT_ID = "salespointid";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_TEXT_VALUE = "textvalue";

}
