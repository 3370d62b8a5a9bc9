/*
 * Null-tolerant string helpers: a substring search across a collection, an emptiness check, and an
 * equality check where two nulls count as equal.
 */
package net.jalraro.eorder2.util;

import java.util.Collection;

public class StringUtils {

    /**
     * A null or empty collection gives false. The match is case-sensitive, and an empty substring
     * matches any string, so it returns true for any non-empty collection.
     */
    public static boolean isAnyStringContains(Collection<String> collection, String substring) {
        if (Utils.isCollectionEmpty(collection)) {
            return false;
        }

        for (String string : collection) {
            if (string.contains(substring)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isEmpty(String string){
        return  string==null || string.isEmpty();
    }


    /**
     * Two nulls are equal, exactly one null is unequal, and otherwise String.equals decides.
     */
    public static boolean isEqual(String one, String another) {
        if ((one == null && another != null) || (another != null && one == null)) {
            return false;
        }
        else if (another == null && one == null) {
            return true;
        }
        return one.equals(another);
    }
}
