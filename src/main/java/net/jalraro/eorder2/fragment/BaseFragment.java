/*
 * Base class for the app's fragments, giving them access to application services and lifecycle
 * events. The SalesApplication is cached on attach, and each service getter reaches the service
 * through it. Each lifecycle callback calls super and then notifies every listener registered with
 * the fragment's OnFragmentStateChangedManager of the matching FragmentState. Paused and destroyed
 * flags are tracked, and back press, leaving and exit to menu have defaults that do nothing, so
 * subclasses override only what they need.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.ApplicationStateHolder;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.ServerConnector;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.SettingsPreferences;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.analytics.GoogleAnalyticsManager;
import net.jalraro.eorder2.behavior.IOnFragmentSateChangedListener;
import net.jalraro.eorder2.behavior.OnBackButtonPressedListener;
import net.jalraro.eorder2.behavior.OnExitToMenuListener;
import net.jalraro.eorder2.behavior.OnLeavingListener;
import net.jalraro.eorder2.data.preferences.ConfigurationPreferences;
import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.data.preferences.StatePreferences;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.manager.OnFragmentStateChangedManager;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.worker.OrdinaryJobManager;

public abstract class BaseFragment extends Fragment implements OnBackButtonPressedListener, OnLeavingListener, OnExitToMenuListener {

    /**
     * Set in onAttach; until then getSalesApplication reaches the application through the host
     * activity.
     */
    private SalesApplication application;
    /**
     * Set at the end of onDestroy and never cleared.
     */
    private boolean isDestroyed;
    /**
     * One manager per fragment, so listeners registered here hear only this fragment's lifecycle.
     */
    private final OnFragmentStateChangedManager fragmentStateChangedManager = new OnFragmentStateChangedManager();
    protected Utils utils = Utils.getInstance();
    /**
     * False until the first onPause, then true from each pause until the next resume.
     */
    private boolean isPaused;

    public GoogleAnalyticsManager.SmartTracker getTracker() {
        return getSalesApplication().getSmartTracker();
    }


    /**
     * The type parameter only limits the argument to listener types; registration goes straight to
     * the manager.
     */
    public <T extends IOnFragmentSateChangedListener> void registerOnFragmentStateChangedListener(T listener) {
        fragmentStateChangedManager.registerListener(listener);
    }

    public <T extends IOnFragmentSateChangedListener> void unregisterOnFragmentStateChangedListener(T listener) {
        fragmentStateChangedManager.unregisterListener(listener);
    }

    public CustomActivity getCustomActivity() {
        // Throws ClassCastException if the host is not a CustomActivity, and returns null while
        // the fragment has no activity.
        return (CustomActivity) getActivity();
    }

    public ObjectManager getObjectManager() {
        return getSalesApplication().getObjectManager();
    }

    public Settings getSettings() {
        return getSalesApplication().getSettings();
    }

    /**
     * Prefers the instance cached in onAttach and falls back to the host activity when none is
     * cached yet.
     */
    public SalesApplication getSalesApplication() {
        if (application != null) {
            return application;
        } else {
            return getCustomActivity().getSalesApplication();
        }
    }

    public ApplicationStateHolder getApplicationStateHolder() {
        return getSalesApplication().getApplicationStateHolder();
    }

    public ServerConnector getServerConnector() {
        return getSalesApplication().getServerConnector();
    }

    public SettingsPreferences getSettingsPreferences() {
        return getSalesApplication().getSettingsPreferences();
    }

    public StatePreferences getStatePreferences() {
        return getSalesApplication().getStatePreferences();
    }

    public LogInPreferences getLogInPreferences() {
        return getSalesApplication().getLogInPreferences();
    }

    public ConfigurationPreferences getConfigurationPreferences() {
        return getSalesApplication().getConfigurationPreferences();
    }

    /**
     * Returns the application's OrdinaryJobManager.
     */
    public OrdinaryJobManager getSuspendableJobManager() {
        return getSalesApplication().getOrdinaryJobManager();
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MLog.i(this, "OnCreateFragment");
        super.onCreate(savedInstanceState);
        // Listeners are notified after super, so they run once the framework step has finished;
        // the same order holds in the other callbacks.
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_CREATE);
    }

    @Override
    public void onStart() {
        MLog.i(this, "onStartFragment");
        super.onStart();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_START);
    }

    @Override
    public void onStop() {
        MLog.i(this, "onStopFragment");
        super.onStop();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_STOP);
    }

    @Override
    public void onPause() {
        MLog.i(this, "onPauseFragment");
        super.onPause();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_PAUSE);
        // The flag changes after listeners run, so ON_PAUSE listeners still see isPaused as false.
        isPaused = true;
    }


    @Override
    public void onResume() {
        MLog.i(this, "onResumeFragment");
        super.onResume();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_RESUME);
        // Likewise, ON_RESUME listeners still see isPaused as true.
        isPaused = false;
    }

    @Override
    public void onDestroy() {
        MLog.i(this, "onDestroyFragment");
        super.onDestroy();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_DESTROY);
        // ON_DESTROY listeners still see isDestroyed as false.
        isDestroyed = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the application object is a SalesApplication; any other type throws
        // ClassCastException here.
        application = (SalesApplication) activity.getApplication();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_ATTACH);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_DETACH);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Subclasses that override onCreateView without calling super, as AgentCreditFragment and
        // BarcodeScannerFragment do, never send ON_CREATE_VIEW.
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_CREATE_VIEW);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_DESTROY_VIEW);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentStateChangedManager.fireListeners(IOnFragmentSateChangedListener.FragmentState.ON_ACTIVITY_CREATED);
    }

    @Override
    public void onExitToMenu() {

    }

    /**
     * False means the press was not consumed; subclasses return true when they handled it
     * themselves.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onLeaving() {

    }

    /**
     * Callback for options menu clicks by item id; the boolean reports whether the click was
     * handled.
     */
    public interface OnOptionsItemClickListener {
        boolean onOptionsItemClicked(int itemId);
    }
}
