/*
 * Key names for a client JSON object holding an id, a party identification and a name.
 */
package net.jalraro.eorder2.data.json;

public interface JsonClient {
    String JSON_OBJECT_CLIENT = "client";

    String JSON_FIELD_CLIENT_ID = "clientid";
    String JSON_FIELD_PARTY_IDENTIFIER = "partyidentification";
    String JSON_FIELD_NAME = "name";
}
