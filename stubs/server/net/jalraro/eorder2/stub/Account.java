package net.jalraro.eorder2.stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One account kept by the server stand-in: its fields (public, so a test may change them, e.g.
 * trialEnds), its settings, and its synced lists (users among them). It is never paid: its calls
 * answer 402 once its trial is over.
 */
public class Account {

    public final int id;
    public String name;
    public String email;
    public String phone;
    public String address;
    public String pricingPlan = "trial";
    public LocalDate trialEnds;
    /** Orders whose total is below this are refused as too small unless sent to the call center. */
    public BigDecimal minOrderAmount = BigDecimal.ZERO;
    public boolean withSampleData;
    /** The settings answered by GET /settings.json; a test may change them. */
    public final Map<String, Object> settings = new LinkedHashMap<>();
    private final Map<String, ListStore> lists = new LinkedHashMap<>();
    private int updatedInc;

    Account(int id) {
        this.id = id;
        String[] flags = {"enableorders", "enablereturndocument", "enablerevaluationdocument",
                "enablecashreceipt", "enabletasks", "enablevisit", "enablesurveys",
                "enableoosdocument", "enablepricecheckdocument", "enableclientphotos",
                "enablepromotionswindow", "enableclientpromotionswindow", "allowpricelistsharing",
                "allowpinphoto", "showdashboardwindow", "showpersonaltaskswindow"};
        for (String flag : flags) {
            settings.put(flag, 1);
        }
        settings.put("mandatoryandroidappversion", 0);
        settings.put("autoupdate", 0);
        settings.put("manufactureruser", 0);
        settings.put("isgpsmandatory", 0);
        settings.put("gcm_project_number", "");
    }

    /** The list of the given name (e.g. "clients"), made empty on first use. */
    public ListStore list(String name) {
        ListStore store = lists.get(name);
        if (store == null) {
            String[] keys = StandInServer.KEYS.get(name);
            store = new ListStore(name, keys != null ? keys : new String[0]);
            lists.put(name, store);
        }
        return store;
    }

    /** Stores an item in a list with the next updatedinc of this account; see ListStore.write. */
    public Map<String, Object> write(String list, Map<String, Object> item, boolean merge) {
        return list(list).write(item, merge, ++updatedInc);
    }

    /** Marks a stored item deleted (a write, so it comes back to syncs with showDeleted). */
    Map<String, Object> delete(String list, Map<String, Object> item) {
        Map<String, Object> change = new LinkedHashMap<>(item);
        change.put("deleted", 1);
        return write(list, change, true);
    }

    /** Marks every item of every list but the users deleted (deletealldata), so syncs remove them. */
    void clearData() {
        for (ListStore store : new java.util.ArrayList<>(lists.values())) {
            if (!store.name.equals("users")) {
                for (Map<String, Object> item : store.live()) {
                    delete(store.name, item);
                }
            }
        }
        withSampleData = false;
    }

    /** The AccountModel JSON. */
    Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("name", name);
        json.put("email", email);
        json.put("phone", phone);
        json.put("address", address);
        json.put("pricingplan", pricingPlan);
        json.put("source", "android");
        json.put("subscriber", 0);
        json.put("trialends", trialEnds == null ? "" : trialEnds.toString());
        json.put("usercount", list("users").live().size());
        json.put("payforusers", list("users").live().size());
        json.put("withsampledata", withSampleData ? 1 : 0);
        json.put("deleted", 0);
        return json;
    }

    /** True when the trial is over (or has no end date): calls then answer 402. */
    boolean billingBlocked() {
        return trialEnds == null || LocalDate.now().isAfter(trialEnds);
    }
}
