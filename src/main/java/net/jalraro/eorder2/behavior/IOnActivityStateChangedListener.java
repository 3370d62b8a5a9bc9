/*
 * Callback contract with one method per activity lifecycle step, plus an ActivityState enum naming
 * the same seven steps as values.
 */
package net.jalraro.eorder2.behavior;

public interface IOnActivityStateChangedListener {
    public enum ActivityState {
        ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_RESTART
    }
    void onActivityCreate();
    void onActivityStart();
    void onActivityResume();
    void onActivityPause();
    void onActivityStop();
    void onActivityDestroy();
    void onActivityRestart();
}
