/*
 * Generic contract taking a whole list of items to insert or replace in one call.
 */
package net.jalraro.eorder2.behavior;

import java.util.List;

public interface InsertOrReplaceItems<T> {
    void insertOrReplace(List<T> items);
}
