package net.jalraro.eorder2.util;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps objects (running tasks, downloaders) from one instance of a screen to the next, e.g. across
 * rotation: putObject and save park them in a retained ObjectSaverFragment under the given tag;
 * restore and getObject fetch them back; onResume empties the store once they are taken.
 */
public class ObjectsInstanceRestorer {
    private final FragmentManager fragmentManager;
    private final String tag;
    private final Map<String, Object> objects = new HashMap<String, Object>();
    private ObjectSaverFragment saverFragment;

    public ObjectsInstanceRestorer(FragmentManager fragmentManager, String tag) {
        this.fragmentManager = fragmentManager;
        this.tag = tag;
    }

    /**
     * Finds the store left by an earlier instance, if any.
     */
    public void restore() {
        if (saverFragment == null && fragmentManager != null) {
            saverFragment = (ObjectSaverFragment) fragmentManager.findFragmentByTag(tag);
        }
    }

    /**
     * The object put under the key in this instance, else the one stored by an earlier instance,
     * else null.
     */
    public Object getObject(String key) {
        if (objects.containsKey(key)) {
            return objects.get(key);
        }
        return saverFragment == null ? null : saverFragment.getObject(key);
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    /**
     * The objects are now taken over by this instance: the store and the local list are emptied.
     */
    public void onResume() {
        if (saverFragment != null) {
            saverFragment.clearObjectContainer();
        }
        objects.clear();
    }

    /**
     * Parks the objects put since the last onResume in the retained store, adding the store when
     * there is none yet.
     */
    public void save() {
        if (fragmentManager == null) {
            return;
        }
        if (saverFragment == null) {
            saverFragment = (ObjectSaverFragment) fragmentManager.findFragmentByTag(tag);
        }
        if (saverFragment == null) {
            if (fragmentManager.isDestroyed()) {
                return;
            }
            saverFragment = new ObjectSaverFragment();
            try {
                fragmentManager.beginTransaction().add(saverFragment, tag).commitNowAllowingStateLoss();
            } catch (IllegalStateException e) {
                // The manager is busy with another transaction: add the store once it is done.
                fragmentManager.beginTransaction().add(saverFragment, tag).commitAllowingStateLoss();
            }
        }
        saverFragment.clearObjectContainer();
        for (Map.Entry<String, Object> entry : objects.entrySet()) {
            saverFragment.putObject(entry.getKey(), entry.getValue());
        }
    }
}
