/*
 * Shared job group id and priorities for the sales point location jobs.
 */
package net.jalraro.eorder2.worker.job;

public interface TaskerJobsDetails {

    String GROUP_SALES_POINT_LOCATION_REGISTRATION = "sp_loc_reg";

    int PRIORITY_SALES_POINT_LOCATION_SAVING = 500;

    int PRIORITY_UPDATE_SALES_POINT_LOCATION_IN_API = 550;
}
