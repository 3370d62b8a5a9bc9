/*
 * Keeps the local users table and its full-text twin in step with incoming User lists, and answers
 * agent and ID lookups from them. A batch write first removes users marked deleted, then writes
 * the rest through one reused compiled statement, and finally hands the whole list to the
 * full-text DAO, all in a single transaction. Reads map each cursor row into a new User through
 * the cursor wrapper.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.cursor.UsersCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.UsersTable;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.EntityUtils;
import net.jalraro.eorder2.util.Utils;

public class UserDao extends BaseDao implements UsersTable, InsertOrReplaceItems<User> {

	/**
	 * The order of these columns fixes the bind indexes 1 to 4 used in insertOrReplace.
	 */
	private static final String COLS_FOR_INSERT_OR_REPLACE[] = new String[] {
	        "user_id",
	        "fullname",
	        "is_admin",
	        "email",
	};

    private final static String LOG_TAG = UserDao.class.getSimpleName();

	/**
	 * Both statements are compiled once per DAO and reused, so every use clears the old bindings
	 * before it binds new ones.
	 */
	private final SQLiteStatement insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw, "users", COLS_FOR_INSERT_OR_REPLACE);
    private final SQLiteStatement deleteStatement = dbw.compileStatement("DELETE FROM users WHERE user_id = ?");
    
    public UserDao(DbHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public void insertOrReplace(List<User> list) {

    	// A null or empty list returns before any transaction is opened.
    	if (Utils.isCollectionEmpty(list)) {
    		return;
    	}
    	
        List<User> deleteList = EntityUtils.filterEntitiesByDeletedValue(list, true);
    	
    	// The non-exclusive transaction covers the deletes, the inserts and the full-text update.
    	// If anything throws, endTransaction runs without setTransactionSuccessful, and all of it
    	// is rolled back.
    	dbw.beginTransactionNonExclusive();
    	try {
    		deleteUsers(deleteList);
            for (User user : list) {
                // Deleted users were already removed above, so they are not written again.
                if (user.deleted) continue;

                insertOrReplaceStatement.clearBindings();
                insertOrReplaceStatement.bindLong(1, user.getUserId());
                insertOrReplaceStatement.bindString(2, user.getFullName());
                insertOrReplaceStatement.bindLong(3, user.isAdmin() ? 1 : 0);
                insertOrReplaceStatement.bindString(4, user.getEmail());
                insertOrReplaceStatement.execute();
            }

            // The full list, deleted entries included, goes to the full-text DAO.
            dbHelper.getFtsUserDao().insertOrReplace(list);
        	dbw.setTransactionSuccessful();	
    	} finally {
        	dbw.endTransaction();
    	}
    }

    public List<User> getAgentsByQuery(String query) {
        List<String> whereArgs = new ArrayList<String>();

        String sql = "SELECT * FROM users WHERE is_admin = 0";
        // With a null query, every non-admin user is returned. Otherwise the query is de-accented
        // and a wildcard is appended, then matched against fullname in ftsusers.
        if (query != null) {
            sql = sql + " AND user_id IN (SELECT user_id FROM ftsusers WHERE fullname MATCH ? )";
            query = Utils.deAccent(query);
            whereArgs.add(DataBaseUtils.appendFTSWildcard(query));
        }
        // GROUP BY email leaves one row for each distinct email.
        sql += " GROUP BY email";

        MLog.d(LOG_TAG, sql);
        Cursor cursor = dbw.rawQuery(sql, whereArgs.toArray(new String[whereArgs.size()]));
        UsersCursorWrapper wrapper = new UsersCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                List<User> result = new ArrayList<User>();
                do {
                    User user = new User();
                    user.setUserId(wrapper.getUserId());
                    user.setFullName(wrapper.getFullName());
                    user.setAdmin(wrapper.isAdmin());
                    user.setEmail(wrapper.getEmail());
                    result.add(user);
                } while (wrapper.moveToNext());
                return result;
            } else {
                // No match gives an empty list, never null.
                return new ArrayList<User>();
            }
        } finally {
            wrapper.close();
            cursor.close();
        }
    }

    public List<User> getUsersByUserIds(List<String> userIds) {
        // Unlike getAgentsByQuery, this returns null both for empty input and for no matching
        // rows.
        if (Utils.isCollectionEmpty(userIds)) {
            return null;
        }

        // The IDs are built into the SQL text, so the query has no bind arguments.
        String sql = "SELECT * FROM users WHERE user_id IN( " + DataBaseUtils.prepareListForInQuery(userIds) + " )";

        MLog.d(LOG_TAG, sql);
        Cursor cursor = dbw.rawQuery(sql, null);
        UsersCursorWrapper wrapper = new UsersCursorWrapper(cursor);

        try {
            if (wrapper.moveToFirst()) {
                List<User> result = new ArrayList<>();
                do {
                    User user = new User();
                    user.setUserId(wrapper.getUserId());
                    user.setFullName(wrapper.getFullName());
                    user.setAdmin(wrapper.isAdmin());
                    user.setEmail(wrapper.getEmail());
                    result.add(user);
                } while (wrapper.moveToNext());
                return result;
            } else {
                return null;
            }
        } finally {
            wrapper.close();
            cursor.close();
        }
    }


    /**
     * A single user goes through the list path, so it gets the same transaction and full-text
     * update.
     */
    public void insertOrReplace(User user) {
    	List<User> list = new ArrayList<User>(1);
    	list.add(user);
    	insertOrReplace(list);
    }
    
    /**
     * Each user is one DELETE by user_id. When this is called from insertOrReplace, it runs inside
     * that transaction.
     */
    public void deleteUsers(Collection<User> deleteUsers) {
        if (Utils.isCollectionEmpty(deleteUsers)) {
            return;
        }
        for (User user : deleteUsers) {
            deleteStatement.clearBindings();
            deleteStatement.bindLong(1, user.getUserId());
            deleteStatement.execute();
            
        }
    }

}
