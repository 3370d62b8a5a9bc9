/*
 * Keeps activity lifecycle listeners behind weak references. For each state passed to
 * fireListeners, it calls the matching callback on every listener still reachable, in registration
 * order. Because only weak references are held, the manager itself does not keep a listener alive.
 */
package net.jalraro.eorder2.manager;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import net.jalraro.eorder2.behavior.IOnActivityStateChangedListener;

public class OnActivityStateChangedManager {

    /**
     * WeakReference does not override equals, so the set never merges entries: registering one
     * listener twice adds two entries, and that listener is then called twice per state.
     */
    private Collection<WeakReference<IOnActivityStateChangedListener>> onActivityStateChangedListeners
            = new LinkedHashSet<WeakReference<IOnActivityStateChangedListener>>();

    public <T extends IOnActivityStateChangedListener> void registerListener(T listener) {
        WeakReference<IOnActivityStateChangedListener> weakRef = new WeakReference<IOnActivityStateChangedListener>(listener);
        onActivityStateChangedListeners.add(weakRef);
    }

    public <T extends IOnActivityStateChangedListener> void unregisterListener(T listener) {
        // Removes every entry whose referent equals the listener; cleared references are skipped
        // and, as in fireListeners, remain in the set.
        Iterator<WeakReference<IOnActivityStateChangedListener>> iterator = onActivityStateChangedListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<IOnActivityStateChangedListener> weakRef = iterator.next();
            if (weakRef.get() != null) {
                if (weakRef.get().equals(listener)) {
                    iterator.remove();
                }
            }
        }
    }

    public void fireListeners(IOnActivityStateChangedListener.ActivityState activityState){
        // The for-each iterator is fail-fast, so a callback that registers or unregisters a
        // listener during this loop causes a ConcurrentModificationException.
        for (WeakReference<IOnActivityStateChangedListener> ref : onActivityStateChangedListeners){
            if (ref.get() != null){
                fireListener(ref.get(),activityState);
            }
        }
    }

    private <T extends IOnActivityStateChangedListener> void fireListener(T listener, IOnActivityStateChangedListener.ActivityState activityState) {
        switch (activityState){
            case ON_CREATE:
                listener.onActivityCreate();
                break;
            case ON_START:
                listener.onActivityStart();
                break;
            case ON_RESTART:
                listener.onActivityRestart();
                break;
            case ON_RESUME:
                listener.onActivityResume();
                break;
            case ON_PAUSE:
                listener.onActivityPause();
                break;
            case ON_STOP:
                listener.onActivityStop();
                break;
            case ON_DESTROY:
                listener.onActivityDestroy();
        }
    }


}
