/*
 * Reads client id, name and party identification from a database cursor row, with indexes resolved
 * once in the constructor, and can pack them into a Client.
 */
package net.jalraro.eorder2.data.cursor;

import android.database.Cursor;

import net.jalraro.eorder2.data.dao.tables.ClientTable;
import net.jalraro.eorder2.entity.data.Client;

public class ClientCursorWrapper extends CustomCursorWrapper implements ClientTable {

    private final int iClientId;
    private final int iName;
    private final int iPartyIdentifier;


    public ClientCursorWrapper(Cursor cursor) {
        super(cursor);

        iClientId = cursor.getColumnIndex("client_id");
        iName = cursor.getColumnIndex("name");
        iPartyIdentifier = cursor.getColumnIndex("partyidentification");
    }

    public String getClientId() {
        return getString(iClientId);
    }
    public String getName() {
        return getString(iName);
    }
    public String getPartyIdentifier() {
        return getString(iPartyIdentifier);
    }

    /**
     * Creates a new Client on each call from the row the cursor is on; the partyidentification
     * column feeds setPartyIdentification.
     */
    public Client getClient() {
        Client client = new Client();

        client.setClientId(getClientId());
        client.setName(getName());
        client.setPartyIdentification(getPartyIdentifier());

        return client;
    }
}
