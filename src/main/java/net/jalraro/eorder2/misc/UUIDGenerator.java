/*
 * Builds string ids by joining a type prefix, an optional owner id and the current time in
 * milliseconds. Only generateStringUUID needs an instance, because it reads the user id from the
 * settings held by the single shared instance; every other method is static. For example,
 * generateTaskResultId(42) at time 1000 gives "TR42-1000". Two calls with the same argument in the
 * same millisecond return the same id.
 */
package net.jalraro.eorder2.misc;

import java.util.Date;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;

public class UUIDGenerator {

    private final Settings settings;
    private static UUIDGenerator instance;

    private UUIDGenerator(SalesApplication application) {
        settings = application.getSettings();
    }

    /**
     * The first call creates the instance; later calls return it and ignore their application
     * argument.
     */
    public static UUIDGenerator getInstance(SalesApplication application) {
        if (instance == null) {
            instance = new UUIDGenerator(application);
        }
        return instance;
    }

    public String generateStringUUID() {
        // The user id is cast to long before concatenation, so user 7 at time 1000 gives "7-1000".
        return (long) settings.getLogInPrefs().getUserId() + "-" + new Date().getTime();
    }

    public static String generateFormFillingId(String formId) {
        return "FF-" + formId + "-" + new Date().getTime();
    }

    public static String generateFormListItemId(String formListId) {
        return "FLI-" + formListId + "-" + new Date().getTime();
    }

    public static String generateProductId() {
        return "P" + new Date().getTime();
    }

    public static String generateClientId() {
        return "C" + new Date().getTime();
    }

    public static String generateSalesPointId() {
        return "S" + new Date().getTime();
    }

    public static String generateTaskId(String locationId) {
        return "T" + locationId + "-" + new Date().getTime();
    }

    public static String generateTaskResultId(int taskId) {
        return "TR" + taskId + "-" + new Date().getTime();
    }

    public static String generateCashReceiptId(int cashStateId) {
        return "CR" + cashStateId + "-" + new Date().getTime();
    }

    public static String generateOOSDocumentId(int salesPointId) {
        return "OOS" + salesPointId + "-" + new Date().getTime();
    }

    public static String generatePriceCheckDocumentId(int clientId) {
        return "PRC" + clientId + "-" + new Date().getTime();
    }

    public static String generatePriceListTemplateId(int salesPointId) {
        return "PLT" + salesPointId + "-" + new Date().getTime();
    }
}
