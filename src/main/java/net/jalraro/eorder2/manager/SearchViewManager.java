/*
 * Keeps a SearchView's text in sync with a Searchable and forwards submits and closes to it. The
 * manager is the view's query and close listener: onQueryTextChange tracks the live text, while
 * onQueryTextSubmit stores a committed copy with double quotes removed and hands it to the
 * Searchable. Whenever code sets the text, the listeners are detached around setQuery so the
 * change does not come back as a user event, and they are reattached only while the manager is
 * enabled. Both texts survive recreation through the bundle methods, and the static helpers build
 * a search view with the app's icon and add it to a menu.
 */
package net.jalraro.eorder2.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.ui.widget.BarcodeSearchView;
import net.jalraro.eorder2.util.Utils;

/**
 * Utility class for using {@link SearchView} within application.
 * 
 */
public class SearchViewManager implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Follows typing through onQueryTextChange and becomes the submitted query on submit.
     */
    private String searchText = "";
    /**
     * Last submitted query with double quotes stripped; empty means no active search, which
     * onClose checks.
     */
    private String commitedSearch = "";
    /**
     * Decides whether listeners are reattached after code changes the query.
     */
    private boolean isEnabled = true;

    private Searchable searchable;
    private final Activity activity;
    private SearchView searchView;

    public SearchViewManager(Activity activity, SearchView searchView) {
	this.activity = activity;
	this.searchView = searchView;
	registerSearchViewListeners();
	searchView.setFocusable(false);
	searchView.setSelected(false);
	// searchText is still empty at this point, so the view always starts collapsed to its icon.
	searchView.setIconified(Utils.isStringEmpty(searchText));
	removeFocus();
    }

    public void setEnabled(boolean isEnabled) {
	this.isEnabled = isEnabled;
	if (searchView != null) {
	    searchView.setEnabled(isEnabled);
	    searchView.setClickable(isEnabled);
	    if (isEnabled) {
		registerSearchViewListeners();
	    } else {
		// With listeners detached, typing while disabled leaves searchText untouched and never
		// reaches the Searchable.
		unregisterSearchViewListeners();
	    }
	}
    }

    public void setSearchable(Searchable searchable) {
	this.searchable = searchable;
    }

    public Searchable getSearchable() {
	return searchable;
    }

    public boolean isEnabled() {
	return isEnabled;
    }

    public SearchView getSearchView() {
	return searchView;
    }

    /**
     * Returns text currently in search field.
     */
    public String getSearchText() {
	return searchText;
    }

    /**
     * Returns text that was previously sent as search command (See {@link #onQueryTextSubmit(String)})
     */
    public String getCommitedSearch() {
	return commitedSearch;
    }

    /**
     * Sets current search field value as text param.
     */
    public void setCommitedSearch(String text, boolean commitSearch) {
	// Only commitedSearch changes here; searchText keeps its last typed value until the next text
	// event.
	commitedSearch = removeSpecialChars(text);
	if (searchView != null) {
	    // With listeners detached, setQuery with commitSearch true does not reach
	    // onQueryTextSubmit, so this call does not notify the Searchable.
	    unregisterSearchViewListeners();
	    searchView.setQuery(text, commitSearch);
	    if (isEnabled) {
		registerSearchViewListeners();
	    }
	}
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
	// getCurrentFocus can return null; any exception from hiding the keyboard is only printed, so
	// the submit still goes ahead.
	try {
	    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
		    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
			    InputMethodManager.HIDE_NOT_ALWAYS);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// Example: the query say "hi" is committed as say hi, while searchText keeps the quotes.
	commitedSearch = removeSpecialChars(query);
	searchText = query;
	removeFocus();
	searchable.onSearchSubmit(commitedSearch);
	// Returning false leaves the SearchView's own submit handling in place.
	return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
	Log.i("eorder", "text changed");
	searchText = newText;
	return false;
    }

    @Override
    public boolean onClose() {
	// Close notifies the Searchable only if a search had been committed; closing an empty field
	// just resets both texts.
	boolean wasSearch = commitedSearch != null && !commitedSearch.isEmpty();
	searchText = "";
	commitedSearch = "";
	if (wasSearch) {
	    searchable.onSearchClose();
	}
	return false;
    }

    private void registerSearchViewListeners() {
	if (searchView != null) {
	    searchView.setOnQueryTextListener(this);
	    searchView.setOnCloseListener(this);
	}

    }

    private void unregisterSearchViewListeners() {
	if (searchView != null) {
	    searchView.setOnQueryTextListener(null);
	    searchView.setOnCloseListener(null);
	}
    }

    /**
     * Removes every double quote, so ab"c becomes abc; null or empty input is returned unchanged.
     */
    private String removeSpecialChars(String query) {
	if (!Utils.isStringEmpty(query)) {
	    query = query.replace("\"", "");
	}
	return query;
    }

    public void saveInstanceState(Bundle outState) {
	outState.putString("searchText", searchText);
	outState.putString("commitedSearch", commitedSearch);
    }

    public void restoreInstanceState(Bundle savedState) {
	if (savedState != null) {
	    searchText = savedState.getString("searchText");
	    commitedSearch = savedState.getString("commitedSearch");
	    if (searchView != null) {
		// Listeners are off while the text is put back, so restoring does not count as typing or
		// submitting.
		unregisterSearchViewListeners();
		searchView.setQuery(searchText, false);
		searchView.setIconified(Utils.isStringEmpty(searchText));
		if (isEnabled) {
		    registerSearchViewListeners();
		}
		removeFocus();
	    }
	}
    }

    private void removeFocus() {
	if (searchView != null) {
	    searchView.clearFocus();
	}
    }

    public static SearchView getDefaultSearchView(Activity activity) {
	SearchView searchView = new SearchView(activity.getActionBar().getThemedContext());
	prepareSearchView(activity, searchView);
	return searchView;
    }

    public static BarcodeSearchView getDefaultBarcodeSearchView(Activity activity) {
	BarcodeSearchView searchView = new BarcodeSearchView(activity.getActionBar().getThemedContext());
	prepareSearchView(activity, searchView);
	return searchView;
    }

    private static void prepareSearchView(Activity activity, SearchView searchView) {
	// Finds the framework's own search button by its full resource name at run time and swaps its
	// icon for the app drawable.
	ImageView magImage = (ImageView) searchView.findViewById(activity.getResources().getIdentifier(
		"android:id/search_button", null, null));
	magImage.setImageResource(R.drawable.ic_action_search);
    }

    public static void addSearchViewToMenuItem(Menu menu, Activity activity, SearchView searchView,
	    int searchMenuItemId) {
	// The item is always shown in the action bar, with the given search view as its action view.
	menu.add(Menu.NONE, searchMenuItemId, Menu.NONE, activity.getResources().getString(R.string.search))
		.setIcon(R.drawable.ic_menu_search).setActionView(searchView)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

}
