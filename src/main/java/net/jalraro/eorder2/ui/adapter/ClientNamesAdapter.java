/*
 * Feeds an autocomplete field with client names that match the typed text. Filtering asks the
 * client DAO for clients by name, and publishing the result replaces two parallel lists: one of
 * clients and one of their names. Because both lists are filled together, getClient(position)
 * returns the client whose name getItem(position) shows.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.util.ClientUtils;

public class ClientNamesAdapter extends ArrayAdapter<String> {

    /**
     * Kept in step with clients, so the same index refers to the same client in both lists.
     */
    private final List<String> clientNames;
    private final List<Client> clients;

    private final Context context;
    private final LayoutInflater inflater;
    private final ObjectManager objectManager;

    public ClientNamesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        this.clientNames = new ArrayList<>();
        this.clients = new ArrayList<>();

        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // The application context must be a SalesApplication, or this cast fails.
        this.objectManager = ((SalesApplication) context.getApplicationContext()).getObjectManager();
    }

    public Client getClient(int position) {
        return clients.get(position);
    }

    public void addClient(Client client) {
        clients.add(client);
        clientNames.add(client.getName());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults fr = new FilterResults();
                // Android runs performFiltering on a worker thread, so the DAO query does not
                // block the UI. An empty or null constraint returns results with no values.
                if (constraint != null && constraint.length() > 0) {
                    List<Client> clients = objectManager.getHelper().getClientDao().findClientsByName(constraint.toString());
                    fr.count = clients.size();
                    fr.values = clients;
                }
                return fr;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Both lists are cleared first, so a result without values, such as an empty
                // constraint, leaves the dropdown empty.
                clientNames.clear();
                clients.clear();

                if (constraint != null && constraint.length() > 0 && results != null && results.values != null) {
                    List<Client> clients = (List<Client>) results.values;
                    ClientNamesAdapter.this.clients.addAll(clients);
                    // Names come from ClientUtils over the same client list, so they line up with
                    // the clients added just above.
                    List<String> clientNames = ClientUtils.getClientNames(clients);
                    ClientNamesAdapter.this.clientNames.addAll(clientNames);
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return clientNames.size();
    }

    @Override
    public String getItem(int position) {
        return clientNames.get(position);
    }
}
