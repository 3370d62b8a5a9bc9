/*
 * Resets the application for a different user: clearCurrentUserData empties the login, settings
 * and state preferences, both job managers, the state holder and the data map, then asks the
 * object manager to prepare for a new user.
 */
package net.jalraro.eorder2.misc;

import net.jalraro.eorder2.SalesApplication;

public class LogInHelper
{
    private SalesApplication application;

    public LogInHelper(SalesApplication application)
    {
        this.application = application;
    }

    public void clearCurrentUserData()
    {
        application.getLogInPreferences().clear();
        application.getTaskerJobManager().clear();
        application.getSettingsPreferences().clear();
        application.getApplicationStateHolder().clear();
        application.getStatePreferences().clear();
        application.getDataHolderMap().clear();
        application.getOrdinaryJobManager().clear();
        application.getObjectManager().prepareNewUser();
    }
}
