/*
 * Names the table and columns for tasks. Beyond title, description, validity range and owner, a
 * row keeps flags for privacy, closing, mandatory results and once-per-sales-point or
 * once-per-agent limits. It also keeps the possible values, fields and image URLs, and the ids of
 * sales points and users that have completed the task.
 */
package net.jalraro.eorder2.data.dao.tables;

/**
 * Interface contains names of table and columns in SQLite database
 */
public interface TaskTable {
    String TABLE_TASKS = "tasks";

    String COLUMN_TASK_ID = "taskid";
    String COLUMN_DIVISION_ID = "divisionid";
    String COLUMN_TITLE = "title";
    String COLUMN_DESCRIPTION = "description";
    String COLUMN_USER_ID = "userid";
    String COLUMN_VALID_FROM = "validfrom";
    String COLUMN_VALID_TO = "validto";
    String COLUMN_IS_PRIVATE = "isprivate";
    String COLUMN_IS_CLOSED = "isclosed";
    /**
     * These two columns are separate flags for whether a task uses sales point ids or POS list
     * ids. TaskSalesPointsTable and TaskPosListTable each pair a task id with one of those ids.
     */
    String COLUMN_IS_SALES_POINT_IDS = "issalespointids";
    String COLUMN_IS_POS_LIST_IDS = "isposlistids";
    String COLUMN_IS_ASSIGNED_TO_SALES_POINT = "isassignedtosalespoint";
    String COLUMN_CREATED = "created";
    String COLUMN_USER = "user";
    String COLUMN_UPDATED = "updated";
    String COLUMN_TAGS = "tags";
    String COLUMN_FIELDS = "fields";
    String COLUMN_IMAGE_URLS = "imgurls";
    String COLUMN_POSSIBLE_VALUES = "possiblevalues";
    String COLUMN_MULTIPLE = "multiple";
    /**
     * Multiple possible values have their own column, apart from the possiblevalues column above,
     * and the two should not be mixed.
     */
    String COLUMN_MULTIPLE_POSSIBLE_VALUES = "multiplepossiblevalues";
    String COLUMN_MANDATORY = "mandatory";
    String COLUMN_ONCE_PER_SALES_POINT = "oncepersalespoint";
    String COLUMN_ONCE_PER_AGENT = "onceperagent";
    String COLUMN_MANDATORY_RESULTS = "mandatoryresults";
    /**
     * Completed sales point and user ids are also kept in TaskCompletedSalesPointsTable and
     * TaskCompletedUsersTable, each keyed by taskid.
     */
    String COLUMN_COMPLETED_SALES_POINT_IDS = "completedsalespointids";
    String COLUMN_COMPLETED_USER_IDS = "completeduserids";
}
