/*
 * Callback contract with one method for each of eleven fragment lifecycle steps, from attach to
 * detach, plus a FragmentState enum naming the same eleven steps in that order so a state can be
 * passed as a value.
 */
package net.jalraro.eorder2.behavior;

public interface IOnFragmentSateChangedListener {
    public enum FragmentState {
        ON_ATTACH, ON_CREATE, ON_CREATE_VIEW, ON_ACTIVITY_CREATED,
        ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY_VIEW, ON_DESTROY, ON_DETACH
    }
    void onFragmentAttach();
    void onFragmentCreate();
    void onFragmentCreateView();
    void onFragmentActivityCreated();
    void onFragmentStart();
    void onFragmentResume();
    void onFragmentPause();
    void onFragmentStop();
    void onFragmentDestroyView();
    void onFragmentDestroy();
    void onFragmentDetach();
}
