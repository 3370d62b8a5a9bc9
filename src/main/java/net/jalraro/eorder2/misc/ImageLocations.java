/*
 * Relative folder names for stored images; the four photo scopes sit under the shared pictures/
 * folder, such as pictures/clientScope, while signatures stay at the top level.
 */
package net.jalraro.eorder2.misc;

public interface ImageLocations
{
    public static final String PHOTO_FOLDER = "pictures/";
    public static final String CLIENTS_PHOTO_FOLDER = PHOTO_FOLDER + "clientScope";
    public static final String PRODUCTS_PHOTO_FOLDER = PHOTO_FOLDER + "productScope";
    public static final String TASKS_PHOTO_FOLDER = PHOTO_FOLDER + "tasksScope";
    public static final String TASK_RESULTS_PHOTO_FOLDER = PHOTO_FOLDER + "taskResults";
    public static final String SIGNATURE_FOLDER = "signatures";
}
