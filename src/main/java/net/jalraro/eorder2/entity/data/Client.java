/*
 * Client entity built on AbsClient; Jackson detects only public getters and ignores unknown keys.
 * The copy constructor duplicates the fields shown from another client.
 */
package net.jalraro.eorder2.entity.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

import net.jalraro.eorder2.util.Utils;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Client extends AbsClient {

    public Client() {
    }

    /**
     * Copies the division list into a new ArrayList, so the two clients hold separate lists that
     * share the same elements. When the source list is empty by Utils.isCollectionEmpty,
     * divisionClients keeps whatever AbsClient sets.
     */
    public Client(Client client) {
        if (!Utils.isCollectionEmpty(client.divisionClients)) {
            divisionClients = new ArrayList<>();
            divisionClients.addAll(client.divisionClients);
        }
        clientId = client.clientId;
        name = client.name;
        partyIdentification = client.partyIdentification;
    }
}
