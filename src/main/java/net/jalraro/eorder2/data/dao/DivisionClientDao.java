/*
 * Keeps per-client credit rows for divisions in the division_client table and reads them back for
 * a sales point. insertOrReplace runs a delete pass and then an insert pass over each chunk inside
 * one transaction, so an entry flagged deleted is removed and not written again. The two
 * precompiled statements are shared by every call. readDivisionClientLines joins these rows with
 * division names and with type names taken from the point's sales point types.
 */
package net.jalraro.eorder2.data.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.behavior.InsertOrReplaceItems;
import net.jalraro.eorder2.data.DivisionClientLine;
import net.jalraro.eorder2.data.cursor.DivisionClientCursorWrapper;
import net.jalraro.eorder2.data.cursor.DivisionCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.DivisionClientTable;
import net.jalraro.eorder2.entity.data.DivisionClient;
import net.jalraro.eorder2.util.DataBaseUtils;

public class DivisionClientDao extends BaseDao implements DivisionClientTable, InsertOrReplaceItems<DivisionClient> {

	/**
	 * The order matches bind indices 1 to 6 in createDivisionClients, so changing it shifts every
	 * bind.
	 */
	public static final String[] COLUMNS_FOR_INSERT_STATEMENT = new String[]{
			"client_id",
			"divisionid",
			"credit_limit",
			"availablecredit",
			"blocked",
			"delayed"
	};

	private final SQLiteStatement insertStatement;
	private final SQLiteStatement deleteStatement;




	public DivisionClientDao(DbHelper dbHelper){
		super(dbHelper);
		insertStatement = DataBaseUtils.makeInsertStatement(dbw, "division_client", COLUMNS_FOR_INSERT_STATEMENT);
		deleteStatement = dbw.compileStatement("DELETE FROM division_client WHERE client_id = ? AND divisionid = ?");
	}

	@Override
	public void insertOrReplace(List<DivisionClient> chunk) {
		// A null or empty chunk returns before any transaction is opened.
		if(chunk == null || chunk.size() == 0) return;

		dbw.beginTransactionNonExclusive();
		try{
			// Deleting each (client_id, divisionid) pair first lets the plain INSERT replace an
			// existing row without a conflict. It is also the only step that entries flagged
			// deleted go through.
			deleteDivisionClients(chunk);
			createDivisionClients(chunk);
			dbw.setTransactionSuccessful();
		}finally {
			dbw.endTransaction();
		}
	}

	private void createDivisionClients(List<DivisionClient> chunk) {
		for(DivisionClient dc : chunk)
			if(!dc.deleted){
				// Clearing is needed because the credit fields are bound only when non-null.
				// Without it, a null value would keep the previous row's amount instead of being
				// stored as NULL.
				insertStatement.clearBindings();
				insertStatement.bindString(1, dc.getClientId());
				insertStatement.bindString(2, dc.getDivisionId());
				if(dc.getCreditLimit() != null) insertStatement.bindString(3, dc.getCreditLimit().toString());
				if(dc.getAvailableCredit() != null) insertStatement.bindString(4, dc.getAvailableCredit().toString());
				insertStatement.bindLong(5,dc.isBlockedInt());
				insertStatement.bindLong(6,dc.isDelayedInt());
				insertStatement.execute();
			}
	}

	private void deleteDivisionClients(List<DivisionClient> chunk) {
		for(DivisionClient dc : chunk)
		{
			deleteStatement.clearBindings();
			deleteStatement.bindString(1,dc.getClientId());
			deleteStatement.bindString(2, dc.getDivisionId());
			deleteStatement.execute();
		}
	}

	/**
	 * Prosta metoda agregująca dane o wartości kredytu i statusie odbiorcy w różnych działach.
	 * Wykonywana jest dla ostatniej zaznaczonej placówki - dlatego z bazy wyciągamy tylko te działy
	 * (tj. listy cenowe) które są dla tej placówki dostępne
	 */
	public List<DivisionClientLine> readDivisionClientLines(String pointId, String userClientId){
		// Maps each division reachable through the point's sales point types to a type name. GROUP
		// BY keeps one row per division, so a division with several types gets just one of them.
		String sql = "SELECT pl.divisionid, spt.typename FROM salespointtypes spt INNER JOIN pricelists pl ON (pl.pricelist_id = spt.pricelistid) " +
				"WHERE salespointid = ? GROUP BY divisionid";
		Cursor c = dbr.rawQuery(sql, new String[]{pointId});
		Map<String, String> divToType;
		try {
			if(c.moveToFirst()){
				divToType = new HashMap<String, String>(c.getCount());
				do {
					divToType.put(c.getString(0), c.getString(1));
				} while (c.moveToNext());
			}else{
				divToType = new HashMap<String, String>(0);
			}
		}finally {
			c.close();
		}
		// The user's client credit rows, limited to divisions that have a price list assigned to
		// the point through salespointpricelists.
		sql = "SELECT a.name, dc.divisionid, dc.availablecredit, dc.credit_limit, dc.blocked, dc.delayed " +
				"FROM division_client dc INNER JOIN division a ON (a.divisionid = dc.divisionid)" +
				"WHERE dc.client_id = ? AND dc.divisionid IN (";
		sql += "SELECT pl.divisionid FROM pricelists pl INNER JOIN salespointpricelists sppl ON (pl.pricelist_id = sppl.pricelist_id) WHERE sppl.salespoint_id = ?";
		sql += ")";
		c = dbr.rawQuery(sql, new String[]{userClientId, pointId});
		// Both wrappers read the same cursor: dcc reads the credit columns and dvc reads the
		// division name. The finally block closes the cursor through dcc.
		DivisionClientCursorWrapper dcc = new DivisionClientCursorWrapper(c);
		DivisionCursorWrapper dvc = new DivisionCursorWrapper(c);
		try {
			if(dcc.moveToFirst()){
				List<DivisionClientLine> result = new ArrayList<DivisionClientLine>(dcc.getCount());
				do{
					DivisionClientLine dcl = new DivisionClientLine();
					final String divId = dcc.getDivisionId();
					dcl.divisionName = dvc.getName();
					dcl.divisionId = divId;
					// This is null when a division comes through salespointpricelists but not
					// through salespointtypes. For example, divToType {"D1"→"A"} and a credit row
					// for "D2" give the type null.
					dcl.type = divToType.get(divId);
					dcl.availableCredit = dcc.getAvailableCredit();
					dcl.creditLimit = dcc.getCreditLimit();
					dcl.blocked = dcc.isBlocked();
					dcl.delayed = dcc.isDelayed();
					result.add(dcl);
				}while (dcc.moveToNext());
				return result;
			}
		}finally{
			dcc.close();
		}
		// No matching rows give an empty list rather than null.
		return new ArrayList<DivisionClientLine>(0);
	}

}
