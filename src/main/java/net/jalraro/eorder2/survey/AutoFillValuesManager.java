/*
 * Loads values for a sales point, a client, a division and a division-client pair from the local
 * database, and substitutes them into text that holds {{key}} placeholders. Call loadValues once
 * with the ids set, then call getValue or bindValuesIntoString. All four loaders write into the
 * same valuesMap, and any key a later loader returns overwrites the same key from an earlier one.
 * An instance built with the no-arg constructor never loads anything, so bindValuesIntoString
 * returns its input unchanged.
 */
package net.jalraro.eorder2.survey;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DataBaseUtils;
import net.jalraro.eorder2.util.StringUtils;

/**
 * Loads sales point, client and division values used to fill {{key}} placeholders in form fields.
 */
public class AutoFillValuesManager {

    /**
     * Context and ids set by the four-argument constructor; each loader reads its id and skips its
     * query when that id is empty.
     */
    protected SalesApplication app;
    protected String salesPointId;
    protected String clientId;
    protected String divisionId;

    /**
     * Placeholder name to value, filled only by loadValues.
     */
    protected Map<String, String> valuesMap = new HashMap<>();

    /**
     * Leaves app and all ids null; FormBuilder uses such an instance as an empty fallback that
     * binds nothing.
     */
    public AutoFillValuesManager() {

    }

    public AutoFillValuesManager(SalesApplication app, String salesPointId, String clientId, String divisionId) {
        this.app = app;
        this.salesPointId = salesPointId;
        this.clientId = clientId;
        this.divisionId = divisionId;
    }

    /**
     * The order of the putAll calls decides which loader wins on a shared key. Nulls must be
     * replaced afterwards because bindValuesIntoString passes each value to String.replace, which
     * throws NullPointerException on a null replacement.
     */
    public void loadValues() {
        valuesMap.putAll(getSalesPointFields());
        valuesMap.putAll(getClientFields());
        valuesMap.putAll(getDivisionFields());
        valuesMap.putAll(getDivisionClientFields());

        replaceNullsWithEmptyStrings();
    }


    /**
     * Returns null for a name that was never loaded.
     */
    public String getValue(String valueName) {
        return valuesMap.get(valueName);
    }

    /**
     * Replaces every "{{key}}" occurrence with its value, one map entry at a time. For example,
     * "Dear {{a}}" with a mapped to "Smith" becomes "Dear Smith", and placeholders with no
     * matching key stay as they are.
     */
    public String bindValuesIntoString(String string) {
        if(StringUtils.isEmpty(string)) {
            return string;
        }

        for(Map.Entry<String, String> entries : valuesMap.entrySet()) {
            string = string.replace("{{" + entries.getKey() + "}}", entries.getValue());
        }

        return string;
    }

    // region Data loaders

    protected Map<String, String> getSalesPointFields() {
        if(StringUtils.isEmpty(salesPointId)) {
            return new HashMap<>(0);
        }

        // Columns are joined with commas into the SELECT list after the aliased id column.
        String[] fieldNamesToSelect = new String[] {
                "address",
                "region",
                "city",
                "phone",
                "shopchain",
                "email",
                "shoplevel",
                "contactperson"
        };

        // The id is bound as a query argument rather than concatenated into the SQL. The string
        // passed last tags this loader's columns for getColumnsWithValues.
        String query = "SELECT " +
                "salespoint_id" + " AS 'salespointid', " +
                TextUtils.join(",", CollectionUtils.getList(fieldNamesToSelect)) +
                " FROM " + "sales_points" +
                " WHERE " + "salespoint_id" + " = ? ";

        return DataBaseUtils.getColumnsWithValues(
                app.getObjectManager().getHelper().getReadableDatabase(),
                query,
                new String[] { salesPointId },
                "salespoint."
        );
    }

    protected Map<String, String> getClientFields() {
        if(StringUtils.isEmpty(clientId)) {
            return new HashMap<>(0);
        }

        String[] fieldNamesToSelect = new String[] {
                "name",
                "partyidentification"
        };

        String query = "SELECT " +
                "client_id" + " AS 'clientid', " +
                TextUtils.join(",", CollectionUtils.getList(fieldNamesToSelect)) +
                " FROM " + "clients" +
                " WHERE " + "client_id" + " = ? ";

        return DataBaseUtils.getColumnsWithValues(
                app.getObjectManager().getHelper().getReadableDatabase(),
                query,
                new String[] { clientId },
                "client."
        );
    }

    protected Map<String, String> getDivisionFields() {
        if(StringUtils.isEmpty(divisionId)) {
            return new HashMap<>(0);
        }

        // The id column is selected as-is here, without an alias.
        String[] fieldNamesToSelect = new String[] {
                "divisionid",
                "name",
        };

        String query = "SELECT " +
                TextUtils.join(",", CollectionUtils.getList(fieldNamesToSelect)) +
                " FROM " + "division" +
                " WHERE " + "divisionid" + " = ? ";

        return DataBaseUtils.getColumnsWithValues(
                app.getObjectManager().getHelper().getReadableDatabase(),
                query,
                new String[] { divisionId },
                "division."
        );
    }

    /**
     * Needs both ids because the row is keyed by the division and client pair; if either is empty,
     * it returns an empty map.
     */
    protected Map<String, String> getDivisionClientFields() {
        if(StringUtils.isEmpty(divisionId)) {
            return new HashMap<>(0);
        }

        if(StringUtils.isEmpty(clientId)) {
            return new HashMap<>(0);
        }

        String[] fieldNamesToSelect = new String[] {
                "availablecredit"
        };

        // credit_limit is exposed under the alias creditlimit; the arguments bind divisionid first
        // and then client_id, matching the order of the placeholders.
        String query = "SELECT " +
                "credit_limit" + " AS 'creditlimit', " +
                TextUtils.join(",", CollectionUtils.getList(fieldNamesToSelect)) +
                " FROM " + "division_client" +
                " WHERE " + "divisionid" + " = ? " +
                "AND " + "client_id" + " = ? ";

        return DataBaseUtils.getColumnsWithValues(
                app.getObjectManager().getHelper().getReadableDatabase(),
                query,
                new String[] { divisionId, clientId },
                "divisionclient."
        );
    }


    /**
     * Overwriting the value of a key that already exists is not a structural change to a HashMap,
     * so putting during keySet iteration does not throw ConcurrentModificationException.
     */
    protected void replaceNullsWithEmptyStrings() {
        for(String key : valuesMap.keySet()) {
            String value = valuesMap.get(key);
            if(value == null) {
                valuesMap.put(key, "");
            }
        }
    }

    // endregion


}
