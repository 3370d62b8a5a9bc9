/*
 * Stores tasks in the local SQLite database and answers the visibility questions the app asks
 * about them. insertOrReplace applies a downloaded batch in one transaction: it deletes tasks
 * flagged as deleted, rewrites each remaining task's links in the junction DAOs, then writes the
 * task row through one precompiled statement. The read methods build SQL that keeps only open
 * tasks whose validity window contains today's midnight. They decide whether a task applies to a
 * sales point directly, through a POS list, or because it is assigned to none, and they drop
 * once-per-agent or once-per-sales-point tasks already completed. The dbr/dbw handles and dbHelper
 * come from BaseDao, and the sibling DAOs are fetched from DbHelper once in the constructor.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.TaskCursorWrapper;
import net.jalraro.eorder2.data.cursor.TaskDocumentCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.TaskTable;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.TaskHead;
import net.jalraro.eorder2.entity.data.TaskModel;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.JsonUtils;
import net.jalraro.eorder2.util.ObjectConverter;
import net.jalraro.eorder2.util.TaskModelUtils;
import net.jalraro.eorder2.util.Utils;

public class TaskDao extends BaseDao implements TaskTable, InsertOrReplaceItems<TaskModel> {
    /**
     * Compiled once and reused for every task row, so each use must start with clearBindings; bind
     * index N is the Nth column in the array passed in the constructor.
     */
    private final SQLiteStatement insertOrReplaceStatement;
    
    /**
     * Sibling DAOs for the junction and lookup tables, all taken from the same DbHelper so they
     * work on the same database as this DAO.
     */
    private final TaskTeamDao   taskTeamsDao;
    private final TeamDao       teamDao;
    private final TaskUserDao   taskUsersDao;
    private final UserDao       userDao;
    private final SalesPointDao salesPointDao;
    private final TaskCompletedSalesPointDao taskCompletedSalesPointDao;
    private final TaskCompletedUserDao taskCompletedUserDao;
    private final TaskPosListDao taskPosListDao;
    private final TaskSalesPointDao taskSalesPointDao;

    public TaskDao(DbHelper dbHelper) {
        super(dbHelper);
        taskCompletedSalesPointDao        = dbHelper.getTaskCompletedSalesPointDao();
        taskCompletedUserDao              = dbHelper.getTaskCompletedUserDao();
        taskPosListDao                    = dbHelper.getTaskPosListDao();
        taskSalesPointDao                 = dbHelper.getTaskSalesPointDao();
        taskUsersDao = dbHelper.getTaskUsersDao();
        taskTeamsDao = dbHelper.getTaskTeamsDao();
        teamDao = dbHelper.getTeamsDao();
        userDao = dbHelper.getUsersDao();
        salesPointDao = dbHelper.getSalesPointDao();
        
        // The column order here fixes the bind indexes used in insertOrReplace: taskid is 1,
        // divisionid 2, and so on up to fields at 27, so adding or reordering a column means
        // renumbering every bind call.
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "tasks", new String[] {
                "taskid", "divisionid", "userid", "title", "description", "imgurls", "mandatoryresults",
                "isclosed", "isprivate", "created", "updated", "multiple", "user", "tags", "validfrom",
                "validto", "possiblevalues", "oncepersalespoint", "onceperagent", "completedsalespointids",
                "completeduserids", "mandatory", "multiplepossiblevalues", "isposlistids", "issalespointids",
                "isassignedtosalespoint", "fields"
        });
    }

    @Override
    public void insertOrReplace(List<TaskModel> taskModels) {
        // A null or empty batch returns before a transaction is opened.
        if (Utils.isCollectionEmpty(taskModels)) {
            return;
        }
        // separate entities into two holders.
        EntityUtils.SeparatedEntitiesByDeletedValue result = EntityUtils.separateEntitiesByDeletedValue(taskModels);
        // Example: for [A(deleted), B, C], deletedIds is [A] and nonDeletedIds is [B, C].
        List<String> deletedIds = TaskModelUtils.getIdsFromTasks(result.deletedEntities);
        List<String> nonDeletedIds = TaskModelUtils.getIdsFromTasks(result.nonDeletedEntities);

        TaskSalesPointDao taskSalesPointDao = dbHelper.getTaskSalesPointDao();
        // Everything below commits together or not at all; if any step throws, endTransaction in
        // the finally block rolls back the deletions and the inserts of the whole batch.
        dbw.beginTransactionNonExclusive();
        try {
            // delete tasks which marked as deleted
            deleteTasksByIds(deletedIds);

            // remove sales point from entities to update
            taskSalesPointDao.deleteSalesPointIds(nonDeletedIds);

            // delete junction rows of the deleted tasks
            taskCompletedSalesPointDao.deleteTaskSalesPointIds(deletedIds);
            taskCompletedUserDao.deleteCompletedUserIds(deletedIds);

            taskSalesPointDao.deleteSalesPointIds(deletedIds);

            // Walks the original list in its given order and skips the deleted entries, which were
            // handled above.
            for (TaskModel taskModel : taskModels) {
                if (taskModel.deleted) {
                    continue;
                }
                // The old sales point links of every non-deleted id were removed before the loop,
                // so the links written here reflect only the incoming salesPointIds.
                taskSalesPointDao.createSalesPointIdsByTaskId(taskModel.taskId, taskModel.salesPointIds);
                taskCompletedSalesPointDao.updateTaskSalesPointIds(taskModel.taskId, taskModel.completedForSalesPointIds);
                taskCompletedUserDao.updateCompletedUserIds(taskModel.taskId, taskModel.completedUserIds);

                // Needed because the statement is reused: an optional column that is skipped for
                // this task would otherwise keep the value bound for the previous task, while
                // after clearing, every unbound parameter is written as NULL.
                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindString(1, taskModel.taskId);
                // A null or empty divisionId, title or description leaves its column NULL.
                if (!Utils.isStringEmpty(taskModel.divisionId)) {
                    insertOrReplaceStatement.bindString(2, taskModel.divisionId);
                }
                insertOrReplaceStatement.bindLong(3, taskModel.userId);
                if (!Utils.isStringEmpty(taskModel.title)) {
                    insertOrReplaceStatement.bindString(4, taskModel.title);
                }

                if (!Utils.isStringEmpty(taskModel.description)) {
                    insertOrReplaceStatement.bindString(5, taskModel.description);
                }

                // Image URLs are stored as one JSON array string written by Jackson; if
                // serialization fails the error is reported, the column stays NULL, and the row is
                // still written.
                if (!Utils.isCollectionEmpty(taskModel.imageUrls)) {
                    try {
                        String imgRawUrls = Utils.getObjectMapper().writeValueAsString(taskModel.imageUrls);
                        insertOrReplaceStatement.bindString(6, imgRawUrls);
                    }
                    catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }

                // The same as the image URLs, except that a serialization failure here is only
                // printed to the stack trace.
                if (!Utils.isCollectionEmpty(taskModel.mandatoryResults)) {
                    try {
                        String list = Utils.getObjectMapper().writeValueAsString(taskModel.mandatoryResults);
                        insertOrReplaceStatement.bindString(7, list);
                    }
                    catch (JsonProcessingException ignored) {
                        ignored.printStackTrace();
                    }
                }

                // Booleans are stored as integers through ObjectConverter; the read queries
                // compare these columns with 0 and 1.
                insertOrReplaceStatement.bindLong(8, ObjectConverter.booleanToInt(taskModel.isClosed));
                insertOrReplaceStatement.bindLong(9, ObjectConverter.booleanToInt(taskModel.isPrivate));
                // Dates are stored as epoch milliseconds from Date.getTime(), which is the unit
                // the queries compare against today's midnight.
                if (taskModel.created != null) {
                    insertOrReplaceStatement.bindLong(10, taskModel.created.getTime());
                }
                if (taskModel.updated != null) {
                    insertOrReplaceStatement.bindLong(11, taskModel.updated.getTime());
                }
                insertOrReplaceStatement.bindLong(12, ObjectConverter.booleanToInt(taskModel.isMultiple));
                if (taskModel.user!= null) {
                    try {
                        String user = Utils.getObjectMapper().writeValueAsString(taskModel.user);
                        insertOrReplaceStatement.bindString(13, user);
                    } catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }
                }
                if (!Utils.isCollectionEmpty(taskModel.tags)) {
                    try {
                        String list = Utils.getObjectMapper().writeValueAsString(taskModel.tags);
                        insertOrReplaceStatement.bindString(14, list);
                    }
                    catch (JsonProcessingException e) {
                        CrashReporter.sendException(e);
                    }

                }
                // A null validFrom or validTo stays NULL, which the read queries treat as no lower
                // or upper bound.
                if (taskModel.validFrom!= null) {
                    insertOrReplaceStatement.bindLong(15, taskModel.validFrom.getTime());
                }
                if (taskModel.validTo!= null) {
                    insertOrReplaceStatement.bindLong(16, taskModel.validTo.getTime());
                }
                if (!CollectionUtils.isEmpty(taskModel.possibleValues)) {
                    insertOrReplaceStatement.bindString(17, JsonUtils.encode(taskModel.possibleValues));
                }
                insertOrReplaceStatement.bindLong(18, ObjectConverter.booleanToInt(taskModel.oncePerSalesPoint));
                insertOrReplaceStatement.bindLong(19, ObjectConverter.booleanToInt(taskModel.isOncePerAgent));

                // The completed ids are kept twice: as JSON in this column and as junction rows
                // written above, and the visibility queries use only the junction tables.
                if (!CollectionUtils.isEmpty(taskModel.completedForSalesPointIds)) {
                    insertOrReplaceStatement.bindString(20, JsonUtils.encode(taskModel.completedForSalesPointIds));
                }

                if (!CollectionUtils.isEmpty(taskModel.completedUserIds)) {
                    insertOrReplaceStatement.bindString(21, JsonUtils.encode(taskModel.completedUserIds));
                }
                insertOrReplaceStatement.bindLong(22, ObjectConverter.booleanToInt(taskModel.isMandatory));
                insertOrReplaceStatement.bindLong(23, ObjectConverter.booleanToInt(taskModel.isMultiplePossibleValues));
                // Three flags are derived instead of copied: columns 24 and 25 are set when
                // posListIds or salesPointIds is non-empty, and column 26 when either is. Example:
                // posListIds [P1] and no salesPointIds give 1, 0, 1. The queries read
                // isassignedtosalespoint = 0 as "applies to every sales point".
                insertOrReplaceStatement.bindLong(24, ObjectConverter.booleanToLong(!CollectionUtils.isEmpty(taskModel.posListIds)));
                insertOrReplaceStatement.bindLong(25, ObjectConverter.booleanToLong(!CollectionUtils.isEmpty(taskModel.salesPointIds)));
                insertOrReplaceStatement.bindLong(26, ObjectConverter.booleanToLong(!CollectionUtils.isEmpty(taskModel.posListIds) || !CollectionUtils.isEmpty(taskModel.salesPointIds)));
                if (!CollectionUtils.isEmpty(taskModel.fields)) {
                    insertOrReplaceStatement.bindString(27, JsonUtils.encode(taskModel.fields));
                }
                // Writes the row with all 27 parameters bound as set above.
                insertOrReplaceStatement.execute();

                // User, team and POS list links are written after the task row, still inside the
                // batch transaction.
                taskUsersDao.createUserIdsByTaskId(taskModel.taskId, taskModel.userIds);
                taskTeamsDao.createTeamIdsByTaskId(taskModel.taskId, taskModel.teamIds);
                taskPosListDao.replacePosListIds(taskModel.taskId, taskModel.posListIds);
            }
            // Reached only when every task was written; without this call, endTransaction discards
            // the batch.
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }

    /**
     * Counts distinct tasks the user could still do today. A task qualifies if it is open, valid
     * today, and linked to some sales point (directly or through a POS list that has sales points)
     * or assigned to none. A once-per-agent task is dropped if this user completed it. The user
     * must also either be assigned to the task directly or through a team on an unassigned,
     * non-once-per-sales-point task, or the task is such a task with no user or team links, or the
     * user created it.
     */
    public int getUnfinishedTasksCount(int userId, boolean oncePerSalesPoint) {
        // Midnight of the current date in milliseconds; with validfrom <= today and validto >=
        // today, a task whose validTo equals today's midnight still counts today.
        final long today = DateUtils.getOnlyDate(new Date()).getTime();
        // The LEFT JOINs to users and teams can return a task several times, once per matching
        // user or team row, so the count is of distinct task ids.
        final String SQL = "SELECT COUNT(DISTINCT t.taskid) " +
                "FROM tasks t " +
                    "LEFT OUTER JOIN task_users tu ON ( t.taskid = tu.task_id) " +
                    "LEFT OUTER JOIN tasksalespoints ts ON (t.taskid = ts.taskid) " +
                    "LEFT OUTER JOIN task_teams tt ON (t.taskid = tt.task_id) " +
                    "LEFT OUTER JOIN team_users ttu ON (tt.team_id = ttu.team_id) " +
                "WHERE " +
                    "(t.taskid IN ("
                        + "SELECT DISTINCT tsp.taskid FROM tasksalespoints tsp "
                        + "UNION "
                        + "SELECT tpl.taskid FROM taskposlist tpl INNER JOIN poslistsalespoint plsp ON(plsp.poslistid = tpl.poslistid)"
                        + ") OR t.isassignedtosalespoint = 0) "
                        + "AND t.isclosed = 0 "
                        + "AND (t.validfrom <= " + today + " OR t.validfrom IS NULL) "
                        + "AND (t.validto >= " + today + " OR t.validto IS NULL) "
                        + "AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND (t.taskid NOT IN (SELECT DISTINCT taskid FROM taskcompletedusers WHERE userid = ?)))) ";
        String query;
        String[] args;

        query = SQL +
                "AND (((tu.user_id = ? OR ttu.user_id = ?) " +
                        "AND t.isassignedtosalespoint = 0 " +
                        "AND t.oncepersalespoint = 0) " +
                        "OR " +
                        "(t.oncepersalespoint = 0 " +
                        "AND t.isassignedtosalespoint = 0 " +
                        "AND tu.user_id IS NULL " +
                        "AND ttu.user_id IS NULL) " +
                        "OR t.userid = ?)" +
                        " ";
        // The four placeholders, in order, are the taskcompletedusers subquery, tu.user_id,
        // ttu.user_id and t.userid, all filled with the same userId.
        args = new String[]{
                String.valueOf(userId),
                String.valueOf(userId),
                String.valueOf(userId),
                String.valueOf(userId)
        };

        MLog.d(this, query);
        // Runs the query and returns the single count value through DataBaseUtils.readIntValue.
        return DataBaseUtils.readIntValue(dbr, query, args);
    }

    /**
     * Returns true when at least one mandatory, open task valid today applies to salesPointId and
     * has no task result created since midnight at that sales point by the current user, taken
     * from getUserId(). A task applies if it is linked to the sales point directly or through a
     * POS list, or is assigned to no sales point. A once-per-sales-point task already completed
     * there is excluded. The userId argument is used only when forOwnTasksOnly is set.
     */
    public boolean isMandatoryTask(String salesPointId, String userId, boolean forOwnTasksOnly) {
        final long today = DateUtils.getOnlyDate(new Date()).getTime();
        String query;
        query = "SELECT 1 FROM tasks t " +
                "LEFT OUTER JOIN taskdocuments td " +
                "ON (t.taskid = td.taskid) " +
                "WHERE (t.taskid IN (" +
                "SELECT DISTINCT tsp.taskid FROM tasksalespoints tsp " +
                "WHERE tsp.salespointid = ? " +
                "UNION " +
                "SELECT tpl.taskid FROM taskposlist tpl " +
                "INNER JOIN poslistsalespoint plsp ON(plsp.poslistid = tpl.poslistid AND plsp.salespointid = ?)) " +
                "OR t.isassignedtosalespoint = 0) " +
                "AND t.isclosed = 0 " +
                "AND (t.validfrom <= " + today + " OR t.validfrom IS NULL) " +
                "AND (t.validto >= " + today + " OR t.validto IS NULL) " +
                "AND (t.oncepersalespoint = 0 OR (t.oncepersalespoint = 1 AND t.taskid NOT IN (" +
                "SELECT DISTINCT taskid FROM taskcompletedsalespoints WHERE salespointid = ? " +
                ")) ) " +
                "AND t.mandatory = 1 " +
                "AND t.taskid NOT IN (SELECT taskid FROM taskresults WHERE salespointid = ? AND created >= " + today + " AND userid = ? ) ";

        // Restricts the check to tasks created by userId, which adds the sixth placeholder.
        if (forOwnTasksOnly) {
            query += "AND t.userid = ? ";
        }

        // Only whether a row exists matters, so the query stops at the first match.
        query += "LIMIT 1";

        MLog.d(this, query);
        // Placeholders in order: tasksalespoints, poslistsalespoint, taskcompletedsalespoints,
        // taskresults salespointid, taskresults userid, and, when forOwnTasksOnly is set,
        // t.userid.
        String[] args = forOwnTasksOnly
                ? new String[] {salesPointId, salesPointId, salesPointId, salesPointId, getUserId(), String.valueOf(userId)}
                : new String[] {salesPointId, salesPointId, salesPointId, salesPointId, getUserId()};
        Cursor cursor = dbr.rawQuery(query, args);

        try {
            // moveToFirst succeeds exactly when a matching row exists; the cursor is closed on
            // both paths.
            if (cursor.moveToFirst()) {
                return true;
            }
            else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

   /**
    * Lists heads without a sales point filter and without restricting them to the user's own
    * tasks.
    */
   public List<TaskHead> readTaskHeads(final String userId, boolean oncePerSalesPoint) {
       return readTaskHeads(null, userId, oncePerSalesPoint, false);
   }

   /**
    * Builds the query in pieces and keeps args matched to the placeholders the pieces add. With
    * salesPointId "S" and oncePerSalesPoint false there are three sales point placeholders, one
    * once-per-agent placeholder and three user filter placeholders, giving {S,S,S,u,u,u,u}. With
    * oncePerSalesPoint true the user filter is skipped and args becomes {S,S,S,u}. With no sales
    * point, the one creator placeholder plus four more give five userIds. forOwnTasksOnly appends
    * one more userId.
    */
   public List<TaskHead> readTaskHeads(final String salesPointId, String userId, boolean oncePerSalesPoint, boolean forOwnTasksOnly) {
       final String SQL                    = "SELECT t.taskid, t.title, t.description, t.updated, t.imgurls, t.tags, td.imglocations, td.state, t.mandatory, t.isassignedtosalespoint FROM tasks t " +
                                             "LEFT OUTER JOIN task_users tu ON (t.taskid = tu.task_id) " +
                                             "LEFT OUTER JOIN taskdocuments td ON (t.taskid = td.taskid) " +
                                             "LEFT OUTER JOIN task_teams tt ON (t.taskid = tt.task_id) " +
                                             "LEFT OUTER JOIN team_users ttu ON (tt.team_id = ttu.team_id) " +
                                             "WHERE t.isclosed = 0 ";
       StringBuilder sb = new StringBuilder(SQL);
       String query      = null;
       String[] args     = null;

       // With a sales point: tasks linked to it directly or through a POS list, or assigned to no
       // sales point, leaving out once-per-sales-point tasks already completed there.
       if (salesPointId != null) {
           sb.append(
                "AND (t.taskid IN (" +
                   "SELECT DISTINCT tsp.taskid FROM tasksalespoints tsp " +
                   "WHERE tsp.salespointid = ? " +
                   "UNION " +
                   "SELECT tpl.taskid FROM taskposlist tpl " +
                   "INNER JOIN poslistsalespoint plsp ON (plsp.poslistid = tpl.poslistid AND plsp.salespointid = ?)" +
                ") " +
                "OR t.isassignedtosalespoint = 0) " +
                "AND (t.oncepersalespoint = 0 OR " +
                "(t.oncepersalespoint = 1 AND t.taskid NOT IN (" +
                "SELECT DISTINCT cts.taskid FROM taskcompletedsalespoints cts " +
                "WHERE cts.salespointid = ?" +
                "))) ");
           args = new String[] {
            salesPointId, salesPointId, salesPointId,
            userId, userId, userId, userId};
       } else {
           // Without a sales point, only tasks tied neither to sales points nor to
           // once-per-sales-point rules are kept, unless the user created the task.
           sb.append(
                "AND ((t.isassignedtosalespoint = 0 AND t.oncepersalespoint = 0) " +
                "OR t.userid = ?) "
           );
               args = new String[] {userId, userId, userId, userId, userId};

       }

       sb.append("AND (t.onceperagent = 0 OR (t.onceperagent = 1 AND t.taskid NOT IN (" +
                 "SELECT DISTINCT taskid FROM taskcompletedusers WHERE userid = ? " +
                  ")" +
                  ")) ");

       // For a once-per-sales-point listing of a given sales point, the user and team assignment
       // filter is not applied, so args is reset to the four values still needed.
       if (oncePerSalesPoint && salesPointId != null) {
           args = new String[] {
                salesPointId, salesPointId, salesPointId, userId};
       }
       else {
           // A task shows if it has no user or team links, was created by the user, or is assigned
           // to the user directly or through a team.
           sb.append("AND ((tu.user_id IS NULL AND ttu.user_id IS NULL) " +
                     "OR t.userid = ? " +
                     "OR (tu.user_id = ? OR ttu.user_id = ?)) ");
       }

       final long today = DateUtils.getOnlyDate(new Date()).getTime();
       sb.append("AND (t.validfrom <= " + today + " OR t.validfrom IS NULL) ");
       sb.append("AND (t.validto >= " + today + " OR t.validto IS NULL) ");

       if (forOwnTasksOnly) {
           sb.append(" AND t.userid = ? ");
           // Grows the array by one slot so the extra t.userid placeholder gets the userId.
           args = Arrays.copyOf(args, args.length + 1);
           args[args.length - 1] = userId;
       }
       // GROUP BY collapses the duplicate rows produced by the joins into one per task; SQLite
       // then takes the non-aggregated columns, including td.imglocations and td.state, from one
       // of the grouped rows. Newest updates come first.
       sb.append("GROUP BY t.taskid " + "ORDER BY t.updated DESC");

       query = sb.toString();
       MLog.d(this, query);

       // Both wrappers read the same cursor, so moving one moves the other; only taskCursorWrapper
       // is closed, and closing a CursorWrapper closes the wrapped cursor.
       Cursor cursor = dbr.rawQuery(query, args);
       TaskCursorWrapper taskCursorWrapper = new TaskCursorWrapper(cursor);
       TaskDocumentCursorWrapper taskDocumentCursorWrapper = new TaskDocumentCursorWrapper(cursor);
       // Stays empty when no row matches.
       List<TaskHead> tasks = new ArrayList<>(0);
       try {
           if (taskCursorWrapper.moveToFirst()) {
               tasks = new ArrayList<>(taskCursorWrapper.getCount());
               do {
                   TaskHead task = null;
                   String imgLocation = null;
                   List<ImageLocation> taskImageLocations  = taskDocumentCursorWrapper.getImageLocations();
                   List<String> taskImageUrls              = taskCursorWrapper.getImageUrls();
                   // The head image is the first document image location if there is one,
                   // otherwise the first task image URL, otherwise null.
                   if (!Utils.isCollectionEmpty(taskImageLocations)) {
                       imgLocation = ImageLocationUtils.mergeImageLocation(taskImageLocations.get(0));
                   }
                   else {
                       if (!Utils.isCollectionEmpty(taskImageUrls))
                           imgLocation = taskImageUrls.get(0);
                   }

                   task = new TaskHead();
                   task.taskId                = taskCursorWrapper.getTaskId();
                   task.title                 = taskCursorWrapper.getTitle();
                   task.description           = taskCursorWrapper.getDescription();
                   task.lastModifiedDate      = taskCursorWrapper.getUpdated();
                   task.tags                  = taskCursorWrapper.getTags();
                   task.imgLocation           = imgLocation;
                   task.state                 = taskDocumentCursorWrapper.getState();
                   task.isMandatory           = taskCursorWrapper.isMandatory();
                   // Each row triggers separate lookups for its teams and users, so the number of
                   // queries grows with the number of tasks listed.
                   final List<String> teamIds = taskTeamsDao.getTeamIdsByTaskId(task.taskId);
                   task.teams                 = teamDao.getTeamsByIds(teamIds);
                   final List<String> userIds = taskUsersDao.getUserIdsByTaskId(task.taskId);
                   task.users                 = userDao.getUsersByUserIds(userIds);
                   // The same salesPointId argument is read for every head in the list.
                   task.salesPoint            = salesPointDao.readSalesPoint(salesPointId);
                   tasks.add(task);
               } while (taskCursorWrapper.moveToNext());
           }
        } finally {
            taskCursorWrapper.close();
        }
        return tasks;
    }

    /**
     * Removes the task rows and their sales point, completion, POS list, team and user links
     * together. A null or empty list does nothing. When called from insertOrReplace, this
     * transaction nests inside the outer one on Android's SQLiteDatabase, so nothing is committed
     * until the outer transaction succeeds.
     */
    public void deleteTasksByIds(List<String> taskIds) {
        if (Utils.isCollectionEmpty(taskIds)) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            dbHelper.getTaskSalesPointDao().deleteSalesPointIds(taskIds);
            taskCompletedSalesPointDao.deleteTaskSalesPointIds(taskIds);
            taskCompletedUserDao.deleteCompletedUserIds(taskIds);
            // The id list is inlined into the IN clause by DataBaseUtils.prepareListForInQuery
            // rather than bound as parameters.
            dbw.execSQL("DELETE FROM tasks WHERE taskid IN (" + DataBaseUtils.prepareListForInQuery(taskIds) + ") ");
            taskPosListDao.deletePosListIds(taskIds);
            dbHelper.getTaskTeamsDao().deleteTeamIds(taskIds);
            dbHelper.getTaskUsersDao().deleteUserIds(taskIds);
            dbw.setTransactionSuccessful();
        }
        finally {
            dbw.endTransaction();
        }
    }
    
    /**
     * Wraps the single id in a list so the linked rows are removed along with the task.
     */
    public void deleteTask(String taskId) {
        deleteTasksByIds(CollectionUtils.getList(new String[] {taskId}));
    }

    /**
     * Rebuilds a TaskModel from the stored row. Sales point and POS list ids come from their
     * junction DAOs, and every other field is decoded by TaskCursorWrapper from the row's columns.
     * Returns null when no row has this taskId.
     */
    public TaskModel readTaskModel(String taskId) {
        String query = "SELECT * FROM tasks WHERE taskid = ? ";
        TaskCursorWrapper taskCursorWrapper = new TaskCursorWrapper(dbr.rawQuery(query, new String[] {
                taskId
        }));

        try {
            if (taskCursorWrapper.moveToFirst()) {
                final TaskModel model = new TaskModel();
                model.taskId        = taskCursorWrapper.getTaskId();
                model.divisionId    = taskCursorWrapper.getDivisionId();
                model.imageUrls     = taskCursorWrapper.getImageUrls();
                model.created       = taskCursorWrapper.getCreated();
                model.description   = taskCursorWrapper.getDescription();
                model.title         = taskCursorWrapper.getTitle();
                model.isClosed      = taskCursorWrapper.isClosed();
                model.isPrivate     = taskCursorWrapper.isPrivate();
                model.mandatoryResults = taskCursorWrapper.getMandatoryResults();

                model.salesPointIds = taskSalesPointDao.getSalesPointIds(taskId);
                model.posListIds = taskPosListDao.getPosListIds(taskId);
                model.userId        = taskCursorWrapper.getUserId();
                model.updated       = taskCursorWrapper.getUpdated();
                model.isMultiple    = taskCursorWrapper.isMultiple();
                model.user          = taskCursorWrapper.getUser();
                model.tags          = taskCursorWrapper.getTags();
                model.validFrom     = taskCursorWrapper.getValidFrom();
                model.validTo       = taskCursorWrapper.getValidTo();
                model.possibleValues = taskCursorWrapper.getPossibleValues();
                model.oncePerSalesPoint = taskCursorWrapper.isOncePerSalesPoint();
                model.isOncePerAgent = taskCursorWrapper.isOncePerAgent();
                model.completedForSalesPointIds = taskCursorWrapper.getCompletedSalesPointIds();
                model.completedUserIds  = taskCursorWrapper.getCompletedUserIds();
                model.isMandatory = taskCursorWrapper.isMandatory();
                model.isMultiplePossibleValues = taskCursorWrapper.isMultiplePossibleValues();

                model.fields = taskCursorWrapper.getFields();
                return model;
            }
        }
        finally {
            taskCursorWrapper.close();
        }
        return null;
    }

    /**
     * Checks for a row whose taskid column equals taskId through DataBaseUtils.isRowExists.
     */
    public boolean isTaskExists(String taskId) {
        Map<String, String> whereParams = new HashMap<>(1);
        whereParams.put("taskid", taskId);
        return DataBaseUtils.isRowExists(dbr, "tasks", whereParams);
    }

    /**
     * Looks up the taskid of the given task result, then checks that the task row exists; it
     * returns false if either the result or the task is absent.
     */
    public boolean isTaskExistsByTaskResultId(String taskResultId) {
        final String query = "SELECT 1 FROM tasks t " +
                "WHERE t.taskid = (SELECT tr.taskid FROM taskresults tr WHERE tr.taskresultid = ? LIMIT 1)";

        Cursor cursor = dbr.rawQuery(query, new String[]{
                taskResultId
        });

        try {
            if (cursor.moveToFirst()) { return true; }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the stored divisionid of the task, read through DataBaseUtils.readValue.
     */
    public String readTaskDivisionId(String taskId) {
        return DataBaseUtils.readValue(dbr, "SELECT divisionid FROM tasks WHERE taskid = ? ", new String[] {taskId});
    }

    /**
     * Only sets the flag and keeps the row; every read query here filters on isclosed = 0, so a
     * closed task stops appearing in counts, heads and the existence checks.
     */
    public void closeTask(String taskId) {
        dbw.execSQL("UPDATE tasks SET isclosed = 1 " +
                "WHERE taskid = ? ", new String[] {taskId});
    }

    /**
     * True if some open task valid today is assigned to no sales point, no user and no team, and
     * is neither once-per-agent nor once-per-sales-point. The LEFT JOIN with tu.task_id IS NULL
     * and tm.task_id IS NULL keeps only tasks with no user or team link rows.
     */
    public boolean isExistsNotClosedTaskForAllSalesPoints() {
        final long today = DateUtils.getOnlyDate(new Date()).getTime();
        final String SQL = "SELECT 1 FROM tasks t LEFT JOIN "
                + "task_users tu ON t.taskid = tu.task_id LEFT JOIN "
                + "task_teams tm ON t.taskid = tm.task_id "
                + "WHERE t.isclosed = 0 AND t.isassignedtosalespoint = 0 " +
                " AND t.onceperagent = 0 AND tu.task_id IS NULL AND tm.task_id IS NULL "
                + "AND (t.validfrom <= " + today + " OR t.validfrom IS NULL) "
                + "AND (t.validto >= " + today + " OR t.validto IS NULL)"
                + "AND (t.oncepersalespoint = 0)";
        Cursor cursor = dbr.rawQuery(SQL, null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * The same check as above, narrowed to tasks that are not private and were created by a user
     * other than currentUserId, which is bound as a string.
     */
    public boolean isExistsNotClosedOtherUserPublicTaskForAllSalesPoints(int currentUserId) {
        final long today = DateUtils.getOnlyDate(new Date()).getTime();
        final String SQL = "SELECT 1 FROM tasks t LEFT JOIN "
                + "task_users tu ON t.taskid = tu.task_id LEFT JOIN "
                + "task_teams tm ON t.taskid = tm.task_id "
                + "WHERE t.isclosed = 0 AND t.isassignedtosalespoint = 0 AND tu.task_id IS NULL AND tm.task_id IS NULL "
                + "AND t.onceperagent = 0 AND t.userid != ? AND t.isprivate = 0 "
                + "AND (t.validfrom <= " + today + " OR t.validfrom IS NULL) "
                + "AND (t.validto >= " + today + " OR t.validto IS NULL) "
                + "AND (t.oncepersalespoint = 0)";
        Cursor cursor = dbr.rawQuery(SQL, new String[] {currentUserId +""});
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Reads the first open task valid today that is assigned to no sales point and is not
     * once-per-sales-point, and returns the isSpecialTaskCreator flag of the user stored as JSON
     * on that row. Without ORDER BY, which matching row comes first is up to SQLite. Returns false
     * when no row matches.
     */
    public boolean isExistsNotClosedGlobalSpecialTaskCreatorTasks() {
        final long today = DateUtils.getOnlyDate(new Date()).getTime();
        final String SQL = "SELECT * FROM tasks WHERE isclosed = 0 AND isassignedtosalespoint = 0 "
                + "AND (validfrom <= " + today + " OR validfrom IS NULL) "
                + "AND (validto >= " + today + " OR validto IS NULL)"
                + "AND (oncepersalespoint = 0)";
        Cursor cursor = dbr.rawQuery(SQL, null);
        // The same SQL is run a second time through the wrapper, and only the wrapper's cursor is
        // read; both cursors are closed in the finally block.
        TaskCursorWrapper taskCursorWrapper = new TaskCursorWrapper(dbr.rawQuery(SQL, new String[]{}));
        try {
            if (taskCursorWrapper.moveToFirst()) {
                return taskCursorWrapper.getUser().isSpecialTaskCreator;
            }
        }
        finally {
            cursor.close();
            taskCursorWrapper.close();
        }
        return false;
    }
}
