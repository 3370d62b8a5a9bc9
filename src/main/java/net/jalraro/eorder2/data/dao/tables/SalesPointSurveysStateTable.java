/*
 * Names the salespointsurveysstates table. Its day column is day_of_the_year, not the day_of_year
 * used in salespointstates.
 */
package net.jalraro.eorder2.data.dao.tables;

public interface SalesPointSurveysStateTable {
    String TABLE_SALESPOINTS_SURVEYS_STATES = "salespointsurveysstates";
    String COLUMN_SALESPOINT_ID = "salespointid";
    String COLUMN_DAY_OF_THE_YEAR = "day_of_the_year";
    String COLUMN_SURVEY_IDS_WITH_COUNTS = "survey_ids_with_counts";
}
