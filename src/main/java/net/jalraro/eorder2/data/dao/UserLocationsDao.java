/*
 * Stores SmartLocation objects as JSON text in user_locations, reads them back in batches of a
 * given size, and removes batches of rows. Each row holds only the serialized location. Reads and
 * deletes both select rows with LIMIT and no ORDER BY.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.SystemDbHelper;
import net.jalraro.eorder2.data.cursor.UserLocationCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.UserLocationsTable;
import net.jalraro.eorder2.entity.data.SmartLocation;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.util.Utils;

public class UserLocationsDao extends BaseSystemDBDao implements UserLocationsTable {
	
	public UserLocationsDao(SystemDbHelper systemDbHelper) {
		super(systemDbHelper);
	}
	
	public void create(SmartLocation smartLocation) {
		// A null location writes nothing.
		if (smartLocation == null) return;

		try {
			String jsonStr = Utils.getObjectMapper().writeValueAsString(smartLocation);

			String sql = "INSERT INTO user_locations (location) VALUES (?) ";

			dbw.execSQL(sql, new String[]{jsonStr});
		} catch (JsonProcessingException e) {
			CrashReporter.sendException(e);
			e.printStackTrace();
		}
	}
	
	public List<SmartLocation> readLocations(int limit) {
		// The limit is added to the SQL text, so at most that many rows come back.
		String sql = "SELECT * FROM user_locations LIMIT " + limit;
		Cursor cursor = dbr.rawQuery(sql, null);
		UserLocationCursorWrapper wrapper = new UserLocationCursorWrapper(cursor);
		try {
			if (wrapper.moveToFirst()) {
				List<SmartLocation> result = new ArrayList<>(cursor.getCount());
				do {
					result.add(wrapper.getLocation());
				} while (wrapper.moveToNext());
				return result;
			} else {
				// An empty table gives an empty list rather than null.
				return new ArrayList<>(0);
			}
		} finally {
			wrapper.close();
		}
	}

	public void deleteLocations(int maxNumberToBeDeleted) {
		// The subquery picks up to that many rowids, and only those rows are deleted.
		String sql = "DELETE FROM user_locations WHERE rowid IN (SELECT rowid FROM user_locations LIMIT " + maxNumberToBeDeleted
				+ ")";
		dbw.execSQL(sql);
	}

}
