/*
 * Keeps fragment lifecycle listeners behind weak references. For each state passed to
 * fireListeners, it calls the matching callback on every listener still reachable, in registration
 * order. Because only weak references are held, the manager itself does not keep a listener alive.
 */
package net.jalraro.eorder2.manager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.jalraro.eorder2.behavior.IOnFragmentSateChangedListener;

public class OnFragmentStateChangedManager {

    /**
     * WeakReference does not override equals, so the set never merges entries: registering one
     * listener twice adds two entries, and that listener is then called twice per state.
     */
    private Collection<WeakReference<IOnFragmentSateChangedListener>> listeners = new LinkedHashSet<WeakReference<IOnFragmentSateChangedListener>>();

    public <T extends IOnFragmentSateChangedListener> void registerListener(T listener){
        WeakReference<IOnFragmentSateChangedListener> weakRef = new WeakReference<IOnFragmentSateChangedListener>(listener);
        listeners.add(weakRef);
    }

    public <T extends IOnFragmentSateChangedListener> void unregisterListener(T listener){

        // Removes every entry whose referent equals the listener; cleared references are skipped
        // and, as in fireListeners, remain in the set.
        Iterator<WeakReference<IOnFragmentSateChangedListener>> iterator = listeners.iterator();

        while (iterator.hasNext()){
            WeakReference<IOnFragmentSateChangedListener> weakRef  = iterator.next();
            if (weakRef.get() != null){
                if (weakRef.get().equals(listener)){
                    iterator.remove();
                }
            }
        }
    }

    public void fireListeners(IOnFragmentSateChangedListener.FragmentState state){
        // The for-each iterator is fail-fast, so a callback that registers or unregisters a
        // listener during this loop causes a ConcurrentModificationException.
        for (WeakReference<IOnFragmentSateChangedListener> ref : listeners){
            if (ref.get() != null){
                fireListener(ref.get(),state);
            }
        }
    }

    private <T extends IOnFragmentSateChangedListener> void fireListener(T listener, IOnFragmentSateChangedListener.FragmentState state) {
        // Maps each FragmentState to one callback; the order of the cases does not matter because
        // every case ends with break.
        switch (state){
            case ON_ATTACH:
                listener.onFragmentAttach();
                break;
            case ON_CREATE:
                listener.onFragmentCreate();
                break;
            case ON_CREATE_VIEW:
                listener.onFragmentCreateView();
                break;
            case ON_ACTIVITY_CREATED:
                listener.onFragmentActivityCreated();
                break;
            case ON_RESUME:
                listener.onFragmentResume();
                break;
            case ON_START:
                listener.onFragmentStart();
                break;
            case ON_PAUSE:
                listener.onFragmentPause();
                break;
            case ON_STOP:
                listener.onFragmentStop();
                break;
            case ON_DESTROY_VIEW:
                listener.onFragmentDestroyView();
                break;
            case ON_DESTROY:
                listener.onFragmentDestroy();
                break;
            case ON_DETACH:
                listener.onFragmentDetach();
                break;
        }
    }


}
