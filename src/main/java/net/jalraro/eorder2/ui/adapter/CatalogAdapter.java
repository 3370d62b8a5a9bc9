/*
 * Shows catalogs as colored toggle buttons, one button per CatalogAdapterItem, where each item
 * groups catalogs that CatalogUtils considers similar. The adapter keeps two lists: every item,
 * and the visible subset that getCount and getItem read. The subset is rebuilt only in
 * notifyDataSetChanged, so callers must call it after setCatalogs or setCatalogsVisibility before
 * the list changes on screen. A button toggle is first offered to OnCatalogStateChangedListener;
 * if that listener does not consume it, the item's enabled flag changes and
 * OnCatalogsChangedListener receives every enabled catalog. Enabled state can be saved to a Bundle
 * as catalog ids and restored from it.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.misc.MLog;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Utils;

public class CatalogAdapter extends BaseAdapter {

    public static final int DEFAULT_COLOR = -1;
    /**
     * Bundle key under which saveInstanceState stores the enabled catalog ids.
     */
    public static final String SAVED_ARG_ENABLED_CATALOG_IDS = "enabled_catalog_ids";
    private static final String LOG_TAG = CatalogAdapter.class.getSimpleName();
    private List<CatalogAdapterItem> catalogAdapterItems = new ArrayList<CatalogAdapterItem>(0);
    /**
     * Holds every item whose isHiden flag is false, in the same order as catalogAdapterItems; it
     * is filled by findVisibleCatalogItems.
     */
    private List<CatalogAdapterItem> visibleCatalogsAdapterItems = new ArrayList<CatalogAdapterItem>(0);
    private HashMap<String, CatalogAdditionalState> catalogsAdditionalStatesMap = new HashMap<String, CatalogAdditionalState>();
    private OnCatalogsChangedListener onCatalogsChangedListener;
    private OnCatalogStateChangedListener onCatalogStateChangedListener;
    private Activity activity;

    public CatalogAdapter(Activity activity) {
        this.activity = activity;
    }

    public CatalogAdapter(Activity activity, List<Catalog> catalogs) {
        this.activity = activity;
        setCatalogs(catalogs);
    }

    /**
     * Sorts the catalogs in descending order and groups similar ones into adapter items.
     * An empty list is ignored.
     *
     * @param catalogs
     */
    public void setCatalogs(List<Catalog> catalogs) {
        if (Utils.isCollectionEmpty(catalogs)) {
            return;
        }
        // Sorts and reverses the caller's list in place before grouping.
        Collections.sort(catalogs);
        Collections.reverse(catalogs);
        // The new items all start disabled, so any earlier enabled states are dropped.
        catalogAdapterItems = convertCatalogs(catalogs);
    }

    public void setOnCatalogsChangedListener(OnCatalogsChangedListener onCatalogsChangedListener) {
        this.onCatalogsChangedListener = onCatalogsChangedListener;
    }

    public void setOnCatalogStateChangedListener(
            OnCatalogStateChangedListener onCatalogStateChangedListener) {
        this.onCatalogStateChangedListener = onCatalogStateChangedListener;
    }

    /**
     * Never returns null; a null field is replaced by a new empty list first.
     */
    public List<CatalogAdapterItem> getCatalogAdapterItems() {
        if (catalogAdapterItems == null) {
            catalogAdapterItems = new ArrayList<CatalogAdapterItem>();
        }
        return catalogAdapterItems;
    }

    /**
     * Sorts and reverses the given list in place and keeps that list as the adapter's own.
     */
    public void setCatalogAdapterItems(List<CatalogAdapterItem> catalogAdapterItems) {
        Collections.sort(catalogAdapterItems);
        Collections.reverse(catalogAdapterItems);
        this.catalogAdapterItems = catalogAdapterItems;
    }

    /**
     * Return all catalogs of each enabled catalogAdapterItem, or null if there are no items
     */
    public List<Catalog> getEnabledCatalogs() {
        // An adapter with no items gives null, while items that are all disabled give an empty
        // list.
        if (catalogAdapterItems == null || catalogAdapterItems.size() == 0) {
            return null;
        }
        List<Catalog> catalogs = new ArrayList<Catalog>();
        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            if (catalogAdapterItem.enabled) {
                catalogs.addAll(catalogAdapterItem.catalogs);
            }
        }
        return catalogs;
    }

    /**
     * Return all catalogs which were contained in adapter, or null if there are no items
     */
    public List<Catalog> getCatalogs() {
        if (catalogAdapterItems == null || catalogAdapterItems.size() == 0) {
            return null;
        }
        List<Catalog> catalogs = new LinkedList<Catalog>();
        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            catalogs.addAll(catalogAdapterItem.catalogs);
        }
        return catalogs;
    }

    /**
     * Enables the items containing a catalog with a matching name; other items keep their state.
     *
     * @param catalogLst
     */
    public void setEnabledCatalogs(List<Catalog> catalogLst) {
        // This can only turn items on and matches by catalog name, not id; items with no matching
        // name keep their current state.
        for (Catalog cat : catalogLst) {
            for (CatalogAdapterItem item : catalogAdapterItems) {
                if (item.isCatalogsContainsName(cat.getCatalogName())) {
                    item.enabled = true;
                }
            }
        }
    }

    /**
     * Every item's state is replaced: an item is enabled when it shares at least one id with the
     * list, so ids ["A"] enable an item holding ["A", "B"]. An empty id list disables every item.
     */
    public void setEnabledCatalogsByCatalogIds(List<String> catalogIds) {
        if (Utils.isCollectionEmpty(catalogAdapterItems)) {
            return;
        }

        if (Utils.isCollectionEmpty(catalogIds)) {
            for (CatalogAdapterItem item : catalogAdapterItems) {
                item.enabled = false;
            }
        } else {
            for (CatalogAdapterItem item : catalogAdapterItems) {
                if (Utils.isCollectionContainsAny(catalogIds, item.getCatalogIds())) {
                    item.enabled = true;
                } else {
                    item.enabled = false;
                }
            }
        }

    }

    public List<String> getEnabledCatalogIds() {

        if (catalogAdapterItems == null || catalogAdapterItems.size() == 0) {
            return null;
        }
        List<String> enabledCatalogIds = new ArrayList<String>();
        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            if (catalogAdapterItem.enabled) {
                enabledCatalogIds.addAll(catalogAdapterItem.getCatalogIds());
            }
        }
        return enabledCatalogIds;
    }

    /**
     * Only changes the isHiden flag; the visible list and the screen change at the next
     * notifyDataSetChanged. An empty id list does nothing.
     */
    public void setCatalogsVisibility(List<String> catalogIds, boolean visible) {
        if (Utils.isCollectionEmpty(catalogIds)
                || Utils.isCollectionEmpty(catalogAdapterItems)) {
            return;
        }
        for (CatalogAdapterItem item : catalogAdapterItems) {
            if (Utils.isCollectionContainsAny(catalogIds, item.getCatalogIds())) {
                item.isHiden = !visible;
            }
        }

    }

    /**
     * Returns the additional state for this catalog id, creating and storing a new one if there is none
     *
     * @param catalogId
     */
    private CatalogAdditionalState getCatalogAdditionalState(String catalogId) {
        CatalogAdditionalState catAdditionalState = catalogsAdditionalStatesMap.get(catalogId);
        if (catAdditionalState == null) {
            catAdditionalState = new CatalogAdditionalState();
            catalogsAdditionalStatesMap.put(catalogId, catAdditionalState);
        }
        return catAdditionalState;
    }

    public int getCount() {
        return visibleCatalogsAdapterItems.size();
    }

    public CatalogAdapterItem getItem(int position) {
        return visibleCatalogsAdapterItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * The row is inflated with no parent; rebinding the state listener on every call keeps a
     * recycled row tied to its current item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.catalog_item, null);
        }
        final ColorableToggleButton catalogTB = (ColorableToggleButton) row.findViewById(R.id.tb_catalog);
        final CatalogAdapterItem item = getItem(position);

        catalogTB.setEnabled(item.enabled);
        catalogTB.setOnStateChangedListener(new ColorableToggleButton.OnStateChangedListener() {
            public void onStateChanged(boolean enabled) {
                // When the state listener consumes the change, the button's changeState() is
                // called and item.enabled is left as it was; otherwise the new state is stored and
                // the catalogs-changed listener is fired.
                boolean consumed = false;
                if (onCatalogStateChangedListener != null) {
                    consumed = onCatalogStateChangedListener.onCatalogStateChanged(item.catalogs, enabled);
                }
                if (consumed) {
                    catalogTB.changeState();
                    MLog.d(LOG_TAG, "onCatalogStateChangedListenerConsumed");
                } else {
                    item.enabled = enabled;
                    fireOnCatalogsChangedListener();
                }
            }
        });
        // Label and color come from the first catalog in the group.
        catalogTB.setText(item.catalogs.get(0).getCatalogName());
        int color;
        // Any exception while parsing the color string, for example a malformed value, falls back
        // to the green_idle color resource.
        try {
            color = Color.parseColor(item.catalogs.get(0)
                    .getColor());
        } catch (Exception e) {
            color = activity.getResources().getColor(R.color.green_idle);
        }
        catalogTB.setEnabledStateColor(color);
        return row;
    }

    /**
     * Recomputes the visible subset first so that getCount and getItem match the hidden flags when
     * views are refreshed.
     */
    @Override
    public void notifyDataSetChanged() {
        findVisibleCatalogItems();
        super.notifyDataSetChanged();
    }

    /**
     * Passes null to the listener when the adapter has no items.
     */
    public void fireOnCatalogsChangedListener() {
        if (onCatalogsChangedListener != null) {
            onCatalogsChangedListener.onCatalogsChanged(getEnabledCatalogs());
        }
    }

    /**
     * Fills visibleCatalogsAdapterItems with all items from catalogAdapterItems that are not hidden.
     */
    private void findVisibleCatalogItems() {
        visibleCatalogsAdapterItems.clear();
        for (CatalogAdapterItem item : catalogAdapterItems) {
            if (!item.isHiden) {
                visibleCatalogsAdapterItems.add(item);
            }
        }
    }

    /**
     * NOTE: if there is no catalog with such id then all catalogs are disabled
     */
    private void disableAllCatalogsExcept(String catalogId) {
        if (catalogAdapterItems == null) {
            return;
        }
        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            if (catalogAdapterItem.getCatalogIds().contains(catalogId)) {
                catalogAdapterItem.enabled = true;
            } else {
                catalogAdapterItem.enabled = false;
            }
        }
    }

    /**
     * Passing false disables every item.
     */
    public void enableAllCatalogs(boolean enabled) {
        if (catalogAdapterItems == null) {
            return;
        }

        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            catalogAdapterItem.enabled = enabled;
        }
    }

    /**
     * Disables only the first item that contains the id and then stops.
     */
    public void disableCalalogById(String catalogId) {
        if (Utils.isCollectionEmpty(catalogAdapterItems)) {
            return;
        }
        for (CatalogAdapterItem catalogAdapterItem : catalogAdapterItems) {
            if (catalogAdapterItem.getCatalogIds().contains(catalogId)) {
                catalogAdapterItem.enabled = false;
                break;
            }
        }
    }

    /**
     * Merge similar catalogs in one item
     *
     * @param catalogLst
     */
    private List<CatalogAdapterItem> convertCatalogs(List<Catalog> catalogLst) {

        // Each group of similar catalogs becomes one item, which starts enabled = false.
        List<CatalogAdapterItem> catalogAdapterItems = new ArrayList<CatalogAdapterItem>();
        List<List<Catalog>> groupedSimilarCatalogs = CatalogUtils.groupSimilarCatalogs(catalogLst);
        for (List<Catalog> catalogs : groupedSimilarCatalogs) {
            catalogAdapterItems.add(new CatalogAdapterItem(catalogs));
        }
        return catalogAdapterItems;
    }

    /**
     * getEnabledCatalogIds builds an ArrayList, so the cast holds; with no items, null is stored
     * under the key.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putStringArrayList(SAVED_ARG_ENABLED_CATALOG_IDS, (ArrayList<String>) getEnabledCatalogIds());
    }

    /**
     * Must run after the items are set, because setEnabledCatalogsByCatalogIds returns early when
     * there are none; it then rebuilds the visible list.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            List<String> catalogIds = savedInstanceState.getStringArrayList(SAVED_ARG_ENABLED_CATALOG_IDS);
            setEnabledCatalogsByCatalogIds(catalogIds);
            notifyDataSetChanged();
        }
    }

    public interface OnCatalogsChangedListener {
        void onCatalogsChanged(List<Catalog> selectedCatalogs);
    }

    public interface OnCatalogStateChangedListener {
        /**
         * @param catalogs
         * @param enabled  the new state
         * @return Whether client consume event (do itself) or not
         */
        boolean onCatalogStateChanged(List<Catalog> catalogs, boolean enabled);
    }

    /**
     * Holds one group of catalogs along with the group's enabled and hidden flags.
     */
    public class CatalogAdapterItem implements Comparable<CatalogAdapterItem> {
        public List<Catalog> catalogs;
        public boolean enabled = false;

        public boolean isHiden = false;

        public CatalogAdapterItem(List<Catalog> catalogs) {
            this.catalogs = catalogs;
        }

        public void changeState() {
            enabled = !enabled;
        }

        public boolean isCatalogsContainsName(String catalogName) {
            for (Catalog catalog : catalogs) {
                if (catalog.getCatalogName().equals(catalogName)) {
                    return true;
                }
            }
            return false;
        }

        public List<String> getCatalogIds() {
            return CatalogUtils.getCatalogIdsFromCatalogs(catalogs);
        }

        /**
         * Items are ordered by their first catalog, which is why setCatalogAdapterItems can sort
         * them.
         */
        public int compareTo(CatalogAdapterItem another) {
            return this.catalogs.get(0).compareTo(another.catalogs.get(0));
        }
    }

    private class CatalogAdditionalState {
        private boolean isHiden;
    }
}
