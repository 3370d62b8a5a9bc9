/*
 * Contract for reacting to a submitted search query and to the search closing.
 */
package net.jalraro.eorder2.behavior;

public interface Searchable {
    void onSearchSubmit(String query);
    void onSearchClose();
}
