package net.jalraro.eorder2.manager;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Manager class for accessing and storing {@link Typeface}'s. A utility singleton which keeps and map with already
 * loaded {@link Typeface} objects that can be reused.
 * 
 */
public class TypeFaceManager implements FontTypes {

    private static TypeFaceManager instance;

    private final Context context;

    private final HashMap<String, Typeface> typeFaceMap;

    private TypeFaceManager(Context context) {
	this.typeFaceMap = new HashMap<String, Typeface>(2);
	this.context = context;
    }

    /**
     * The context from the first call is kept for every later call, and later arguments are
     * ignored.
     */
    public static TypeFaceManager getInstance(Context context) {
	if (instance == null) {
	    instance = new TypeFaceManager(context);
	}
	return instance;
    }

    /**
     * Each asset path is loaded from assets at most once and then reused.
     */
    public Typeface getTypeFace(String typeFacePath) {
	Typeface typeFace;
	if (typeFaceMap.containsKey(typeFacePath)) {
	    typeFace = typeFaceMap.get(typeFacePath);
	} else {
	    typeFace = Typeface.createFromAsset(context.getAssets(), typeFacePath);
	    typeFaceMap.put(typeFacePath, typeFace);
	}
	return typeFace;
    }

}
