package net.jalraro.eorder2.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds arbitrary objects across activity recreation, for example on rotation. Nothing is written
 * to a Bundle, so the objects do not survive process death.
 */
public class ObjectSaverFragment extends Fragment{

    private Map objectsMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps objectsMap when the host activity is recreated.
        setRetainInstance(true);
    }

    public void putObject(String key, Object value) {
        objectsMap.put(key, value);
    }

    public Object getObject(String key) {
        return objectsMap.get(key);
    }

    public void clearObjectContainer() {
        objectsMap.clear();
    }

}
