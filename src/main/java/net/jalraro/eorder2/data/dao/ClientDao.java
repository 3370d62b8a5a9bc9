/*
 * Stores and queries client rows in the clients table through the database handles inherited from
 * BaseDao, mostly the writable dbw and, for a few reads, dbr. insertOrReplace runs one
 * transaction: it deletes clients flagged as deleted, upserts the rest through a statement
 * compiled once in the constructor, and then passes the whole list to the full-text client DAO
 * obtained from dbHelper. findClientsByName later searches that full-text table and maps the
 * matching ids back to rows in clients. The remaining methods read or update single columns by
 * client id, or reach a client through the sales_points table.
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
import net.jalraro.eorder2.data.cursor.ClientCursorWrapper;
import net.jalraro.eorder2.data.dao.tables.ClientTable;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.Entity;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.ClientUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.Utils;

public class ClientDao extends BaseDao implements ClientTable, InsertOrReplaceItems<Client> {

    private static final String LOG_TAG = ClientDao.class.getSimpleName();

    /**
     * The %s is replaced by the id list text built by DataBaseUtils.prepareListForInQuery, so all
     * flagged clients are removed with one statement.
     */
    private static final String DELETE_BY_CLIENT_IDS_QUERY_FORMAT = "DELETE FROM clients WHERE client_id IN (%s)";

    /**
     * Compiled once and reused for every row; positions 1 to 3 receive the client id, the name and
     * the party identification, following the order of COLUMNS.
     */
    private final SQLiteStatement insertOrReplaceStatement;

    public ClientDao(DbHelper dbHelper) {
        super(dbHelper);
        insertOrReplaceStatement = DataBaseUtils.makeInsertOrReplaceStatement(dbw,"clients",COLUMNS);
    }

    /**
     * A null or empty list returns before any transaction is opened. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls back the deletes, the upserts and the
     * full-text update together.
     */
    @Override
    public void  insertOrReplace(List<Client> clients) {
        // A treatment if the array is empty
        if(clients == null || clients.size() == 0) {
            return;
        }

        dbw.beginTransactionNonExclusive();
        try {
            //At first, delete clients that have deleted flag
            List<Client> deletedClients =  Entity.filterEntitiesByDeletedValue(clients,true);
            deleteClientsByIds(ClientUtils.getIds(deletedClients));

            for(Client client: clients) {
                // A treatment if the object is deleted
                if(client.deleted) {
                    continue;
                }
                // Name and party identification are bound only when non-null, so clearing is
                // needed; otherwise a client with a null name would reuse the previous client's
                // value instead of storing NULL.
                insertOrReplaceStatement.clearBindings();

                insertOrReplaceStatement.bindString(1, client.getClientId());

                if(client.getName() != null) {
                    insertOrReplaceStatement.bindString(2,client.getName());
                }

                if(client.getPartyIdentification() != null) {
                    insertOrReplaceStatement.bindString(3,client.getPartyIdentification());
                }

                insertOrReplaceStatement.execute();
            }

            // The unfiltered list goes to the full-text DAO, deleted clients included, inside the
            // same transaction.
            dbHelper.getFtsClientDao().insertOrReplace((List) clients);

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }
    }

    /**
     * Returns false and writes nothing when no row has this client id. Map keys are spliced into
     * the SQL as column names, while values and the id are bound as arguments.
     */
    public boolean updateClientColumns(final String clientId, final Map<String,String> columnValueStr) {
        dbw.beginTransactionNonExclusive();

        try {

            // Checks if the row exists in the DataBase
            Map<String,String> primaryKeys = new HashMap<>(1);
            primaryKeys.put("client_id", clientId);

            if(!DataBaseUtils.isRowExists(dbr,"clients",primaryKeys)) {
                // A row with such ID was not found
                dbw.setTransactionSuccessful();
                return false;
            }

            // A treatment if row exists in a DB.
            StringBuilder requestBuilder = new StringBuilder();
            requestBuilder.append("UPDATE clients SET ");
            List<String> updateValues = new ArrayList<>(columnValueStr.size() + 1);
            for(Map.Entry<String, String> entry : columnValueStr.entrySet()) {
                requestBuilder.append(entry.getKey()+" = ?, ");
                updateValues.add(entry.getValue());
            }
            // For a single entry {name: "A"} the text is "UPDATE clients SET name = ?, "; length -
            // 2 is the comma, and removing it leaves "name = ? " before WHERE is appended.
            requestBuilder.deleteCharAt(requestBuilder.length() - 2);
            requestBuilder.append("WHERE client_id = ? ");
            // The id is added last to match the final placeholder in the WHERE clause.
            updateValues.add(clientId);
            MLog.d(LOG_TAG,requestBuilder.toString());
            dbw.execSQL(requestBuilder.toString(),updateValues.toArray(new String[updateValues.size()]));

            dbw.setTransactionSuccessful();
        } finally {
            dbw.endTransaction();
        }

        return true;
    }

    /**
     * Returns the first matching row's value as a string, or null when the id is empty or no row
     * matches; the column name is concatenated into the query text.
     */
    public String readClientColumn(final String clientId, final String columnName) {
        if(Utils.isStringEmpty(clientId)) {
            return null;
        }
        String query = "SELECT "+columnName+" FROM clients WHERE client_id = ?";
        Cursor cursor = dbw.rawQuery(query,new String[]{clientId});
        try {
            if(cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The client is found through sales_points joined on client_id, so a missing sales point or
     * client yields null.
     */
    public String readClientColumnBySalesPointId(final String salesPointId, final String columnName) {
        if(Utils.isStringEmpty(salesPointId)) {
            return null;
        }
        String query = "SELECT c."+columnName +" FROM clients c " +
                "INNER JOIN sales_points sp ON (sp.client_id = c.client_id) " +
                "WHERE sp.salespoint_id = ?";
        Cursor cursor = dbw.rawQuery(query,new String[]{salesPointId});
        try {
            if(cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * LIMIT 1 suffices because only whether a first row exists matters; the cursor is closed on
     * both the normal and the throwing path.
     */
    public boolean isClientExists(String clientID) {
        String sql = "SELECT client_id "+
                " FROM clients WHERE client_id=? LIMIT 1";
        String[] selectionArgs = {clientID};
        Cursor  cursor = dbw.rawQuery(sql,selectionArgs);
        try {
            boolean result = cursor.moveToFirst();
            cursor.close();
            return result;
        } catch (Throwable throwable) {
            cursor.close();
            throw throwable;
        }
    }

    /**
     * An empty or null list is a no-op; otherwise one DELETE with an IN list is run directly on
     * dbw.
     */
    public void deleteClientsByIds(List<String> clientIds) {
        if(Utils.isCollectionEmpty(clientIds)) {
            return;
        }
        String idsForInQueryString = DataBaseUtils.prepareListForInQuery(clientIds);
        dbw.execSQL(String.format(DELETE_BY_CLIENT_IDS_QUERY_FORMAT,idsForInQueryString));
    }

    /**
     * A null id returns null without a query; the subquery maps the sales point to its client_id,
     * and the full row is converted by ClientCursorWrapper.getClient.
     */
    public Client readClientBySalesPointId(String salespointId) {
        if(salespointId == null) {
            return null;
        }
        String query = "SELECT * FROM clients WHERE " +
                "client_id = (SELECT client_id FROM sales_points WHERE salespoint_id" +
                " = ?)";
        Cursor clientCursor = dbw.rawQuery(query,new String[]{salespointId});
        ClientCursorWrapper clientCursorWrapper = new ClientCursorWrapper(clientCursor);
        try {
            if(clientCursorWrapper.moveToFirst()) {
                return clientCursorWrapper.getClient();
            } else {
                return null;
            }
        } finally {
            clientCursorWrapper.close();
        }
    }


    /**
     * Accents are stripped and an FTS wildcard is appended before MATCH runs against
     * ftsclients.name. Only id, name and party identification are filled in, and an empty list
     * (never null) is returned for empty input or no match.
     */
    public List<Client> findClientsByName(String searchString) {
        if(Utils.isStringEmpty(searchString)) {
            return new ArrayList<>(0);
        }
        String wildcard = DataBaseUtils.appendFTSWildcard(Utils.deAccent(searchString));
        String sqlQuery = "SELECT client_id , name, partyidentification" +
                " FROM clients WHERE client_id IN (SELECT client_id" +
                " FROM ftsclients WHERE name MATCH ? )";
        MLog.d(LOG_TAG,sqlQuery+"  wildcard:"+wildcard);
        Cursor cursor = dbr.rawQuery(sqlQuery,new String[]{wildcard});
        ClientCursorWrapper clientCursorWrapper = new ClientCursorWrapper(cursor);
        try {
            if(clientCursorWrapper.moveToFirst()) {
                List<Client> resultList = new ArrayList<>(clientCursorWrapper.getCount());
                do {
                    Client client = new Client();
                    client.setClientId(clientCursorWrapper.getClientId());
                    client.setName(clientCursorWrapper.getName());
                    client.setPartyIdentification(clientCursorWrapper.getPartyIdentifier());
                    resultList.add(client);
                } while (clientCursorWrapper.moveToNext());
                return resultList;
            } else {
                return new ArrayList<>(0);
            }
        } finally {
            clientCursorWrapper.close();
        }
    }
}
