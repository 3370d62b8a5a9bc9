/*
 * Shows a category tree as a flat ListView by walking sortedList in display order and keeping only
 * entries whose TreeListItem in categoriesMap is not hidden. All expand, select and check state
 * lives on the TreeListItem objects in categoriesMap. The adapter's methods only change those
 * flags, and notifyDataSetChanged then rebuilds nonHiddenList and the open-folder id from them.
 * Any change to hidden flags is therefore invisible to getCount, getItem and click positions until
 * that refresh runs. A click outside check mode expands children or selects and reports a
 * category. In check mode rows carry checkboxes whose state spreads down the subtree.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.data.SortedTreeListItem;
import net.jalraro.eorder2.data.TreeListItem;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.PriceListTemplateCategory;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

/**
 * Outside check mode the adapter is its own row click listener, and it reads the row position back
 * from a view tag keyed by TAG_KEY_POSITION.
 */
public class TreeListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Kept only to smooth-scroll to a category after its children are expanded.
     */
    private final ListView listView;
    /**
     * Holds every category in display order, hidden or not; nonHiddenList is filtered from it.
     */
    private ArrayList<SortedTreeListItem> sortedList;
    /**
     * Maps each category id to its mutable state; every id in sortedList must be present, because
     * extractNonHiddenItems dereferences the lookup without a null check.
     */
    private Map<String, TreeListItem> categoriesMap;
    /**
     * Checks or unchecks every category, but sets the main mark only on level-1 items; it does not
     * refresh, so the caller must call notifyDataSetChanged.
     */
    public void setCheckAllMains(boolean isCheckedMain) {
        for (TreeListItem item : categoriesMap.values()) {
            if (item.level == 1) {
                item.isCheckedMain = isCheckedMain;
            }
            item.isChecked = isCheckedMain;
        }
    }

    /**
     * Runs two passes after clearing everything: checked template categories are checked with
     * their whole subtree, then unchecked ones are cleared afterwards, so an unchecked child
     * inside a checked parent ends unchecked. With A checked, child B unchecked and deep false, B
     * is cleared but B's own children stay checked.
     */
    public void checkByPriceListTemplate(PriceListTemplate priceListTemplate, boolean deep) {
        clearCheckStates();
        for (PriceListTemplateCategory category : priceListTemplate.categories) {
            if (category.isChecked) {
                checkCategoryChilds(category.categoryId, true, true);
                TreeListItem item = categoriesMap.get(category.categoryId);
                if (item != null && item.level == 1) {
                    item.isCheckedMain = true;
                }
            }
        }
        for (PriceListTemplateCategory category : priceListTemplate.categories) {
            if (!category.isChecked) {
                checkCategoryChilds(category.categoryId, false, deep);
            }
        }
    }

    /**
     * Recurses depth-first through childIds when deep is true; an id missing from the map ends
     * that branch silently.
     */
    private void checkCategoryChilds(String categoryId, boolean isChecked, boolean deep) {
        TreeListItem item = categoriesMap.get(categoryId);
        if (item == null ) {
            return;
        }
        item.isChecked = isChecked;
        if (!deep) {
            return;
        }
        if (item.childIds == null) {
            return;
        }
        for (String childId : item.childIds) {
            checkCategoryChilds(childId, isChecked, deep);
        }
    }

    public void clearCheckStates() {
        for (TreeListItem item : categoriesMap.values()) {
            item.isCheckedMain = false;
            item.isChecked = false;
        }
    }

    /**
     * Called after a checkbox toggle has spread to the subtree and the list has been refreshed.
     */
    public interface OnCategoryCheckedListener {
        void onCategoryChecked(TreeListItem item, boolean isChecked);
    }

    /**
     * Fired on long click in check mode, on click in search mode, and when a leaf or fully
     * expanded category with products is selected.
     */
    public interface OnTreeItemClickListener {
        public void OnTreeItemClick(TreeListItem treeItem);
    }

    public void setOnCategoryCheckedListener(OnCategoryCheckedListener onCategoryCheckedListener) {
        this.onCategoryCheckedListener = onCategoryCheckedListener;
    }

    private OnCategoryCheckedListener onCategoryCheckedListener;
    /**
     * Only stores the flag; rows change on the next refresh.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    private boolean checkMode;
    /**
     * The position is stored with View.setTag(int, Object), which needs an application resource id
     * as its key, so a string resource id is used.
     */
    private final int TAG_KEY_POSITION;
    /**
     * Indent per tree level beyond the first, in pixels.
     */
    private final int LEVEL_MARGIN;
    /**
     * Index 0 is a closed category with children, 1 is the opened category, 2 is a category
     * without children.
     */
    private final int[] CATEGORY_STATE_DRAWABLE_RES = { R.drawable.ic_folder, R.drawable.ic_folder_open, R.drawable.ic_product_list3 };
    private LayoutInflater inflater;
    /**
     * "-2L" serves as the no-selection value; setItemSelected marks no item for it or for "-1L".
     */
    private String selectedItemId = "-2L";
    private Context context;
    private boolean searchMode = false;
    /**
     * Recomputed by findOpenedCategoryId on each refresh; the row with this id shows the
     * open-folder icon.
     */
    private String openedCategoryId;
    private CustomActivity application;
    private OnTreeItemClickListener onTreeItemClickListener;

    public int getSelectedItemPosition() {
        return selectedItemPosition;
    }

    /**
     * Set on every simpleClickCategoryByPosition call, even when that click is then ignored.
     */
    private int selectedItemPosition;

    public String getSelectedItemId() {
        return selectedItemId;
    }

    public void setSelectedItemId(String selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    /**
     * A snapshot rebuilt only in notifyDataSetChanged; getView and the click handlers index into
     * it by position.
     */
    private ArrayList<SortedTreeListItem> nonHiddenList;
    /**
     * Catalog filter for getView; null or empty means no filtering.
     */
    private List<Catalog> catalogs;

    /**
     * Keeps sortedList order, so positions follow the tree's display order.
     */
    private void extractNonHiddenItems(ArrayList<SortedTreeListItem> list) {
        nonHiddenList = new ArrayList<>();
        for (SortedTreeListItem item : list) {
            if (!categoriesMap.get(item.id).hidden) {
                nonHiddenList.add(item);
            }
        }
    }

    /**
     * Categories in this list show the colour-state marker in their row; the list is created
     * lazily, so it is never null.
     */
    public List<String> getOrderedProductsCategoryIds() {
        if (orderedProductsCategoryIds == null) {
            orderedProductsCategoryIds = new ArrayList<>();
        }
        return orderedProductsCategoryIds;
    }

    public void setOrderedProductsCategoryIds(List<String> orderedProductsCategoryIds) {
        this.orderedProductsCategoryIds = orderedProductsCategoryIds;
    }

    private List<String> orderedProductsCategoryIds;

    /**
     * Builds nonHiddenList at once so getCount works before the first refresh.
     */
    public TreeListAdapter(CustomActivity application,
                           ArrayList<SortedTreeListItem> sortedList,
                           Map<String, TreeListItem> categoriesMap,
                           ListView listView,
                           OnTreeItemClickListener onTreeItemClickListener) {
        this.onTreeItemClickListener = onTreeItemClickListener;
        this.listView = listView;
        this.application = application;
        context = application;
        inflater = LayoutInflater.from(application);
        this.sortedList = sortedList;
        this.categoriesMap = categoriesMap;
        TAG_KEY_POSITION = R.string.id_position;
        LEVEL_MARGIN = (int) Utils.convertDpToPixel(25, application);
        extractNonHiddenItems(sortedList);
    }

    public List<Catalog> getCatalogs() {
        if (catalogs == null) {
            catalogs = new ArrayList<>();
        }
        return catalogs;
    }

    public void setCatalogs(List<Catalog> catalogs) {
        this.catalogs = catalogs;
        notifyDataSetChanged();
    }

    public void setSearchMode(boolean isSearch) {
        this.searchMode = isSearch;
    }

    /**
     * Количество элементов
     *
     * @return
     */
    @Override
    public int getCount() {
        // Counts non-hidden categories, including rows the catalog filter later collapses to GONE;
        // those still take a position.
        return nonHiddenList.size();
    }
    /**
     * Элемент по позиции среди нескрытых
     *
     * @param i
     * @return
     */
    @Override
    public TreeListItem getItem(int i) {
        // A position past the end yields null, and getView then hides the row.
        if (nonHiddenList.size() <= i) {
            return null;
        }
        return categoriesMap.get(nonHiddenList.get(i).id);
    }

    /**
     * Only clears hidden flags, never sets them, and does not refresh; it pairs with
     * getNonHiddenItemIds to restore an expansion state.
     */
    public void setNonHiddenItems(String[] ids) {
        if (ids != null) {
            for (String id : ids) {
                TreeListItem item = categoriesMap.get(id);
                if (item!= null) {
                    item.hidden = false;
                }
            }
        }
    }

    /**
     * Snapshot of the visible ids in display order, suitable for passing back through the
     * four-argument notifyDataSetChanged.
     */
    public String[] getNonHiddenItemIds() {
        int listSize = nonHiddenList.size();
        String[] ids = new String[listSize];
        for (int i=0; i < listSize; i++) {
            ids[i] = nonHiddenList.get(i).id;
        }
        return ids;
    }

    /**
     * Order follows iteration over categoriesMap, not display order.
     */
    public List<String> getCheckedCategoryIds() {
        List<String> categoryIds = new ArrayList<>();
        for (TreeListItem item : categoriesMap.values()) {
            if (item.isChecked) {
                categoryIds.add(item.category.getCategoryId());
            }
        }
        return categoryIds;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports the same id, so callers cannot tell rows apart by id.
        return -9L;
    }

    /**
     * Холдер вью элемента списка
     */
    private class ViewHolder {
        public LinearLayout categoryDetailsContainer;
        public ImageView categoryTypeImage;
        public TextView categoryName;
        public FrameLayout categoryColorState;
        public RelativeLayout.LayoutParams layoutParams;
        public CheckBox checkBox;
        public View checkTrack;

        /**
         * The layout params are created once per holder and reapplied to the details container on
         * each bind.
         */
        public ViewHolder() {
            this.layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Looks up the child views once per inflated row, so recycled rows skip findViewById.
         */
        private void prepare(View category) {
            categoryDetailsContainer = (LinearLayout) category.findViewById(R.id.ll_category_details_container);
            categoryTypeImage = (ImageView) category.findViewById(R.id.aiv_category_type);
            categoryName = (TextView) category.findViewById(R.id.atv_category_name);
            categoryColorState = (FrameLayout) category.findViewById(R.id.fl_category_color_state);
            checkBox = (CheckBox) category.findViewById(R.id.check_box);
            checkTrack = category.findViewById(R.id.check_track);
        }

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.ll_v3_category_list_item, null);
            holder = new ViewHolder();
            holder.prepare(view);
            // The holder goes in the plain tag and the position in the keyed tag, so the two never
            // overwrite each other.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final TreeListItem item = getItem(position);
        // When a catalog filter is set, a row whose category shares no catalog with it is hidden and
        // returned before any binding. The match relies on Catalog equality.
        if (item != null && getCatalogs().size() > 0) {
            boolean hasCatalog = false;
            for (Catalog catalog: item.category.getCatalogs() ) {
                if (getCatalogs().contains(catalog)) {
                    hasCatalog = true;
                }
            }
            if (!hasCatalog) {
                view.setVisibility(View.GONE);
                return view;
            }
        }
        if (item == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            // Shows the colour marker only for categories listed in getOrderedProductsCategoryIds.
            if (getOrderedProductsCategoryIds().contains(item.category.getCategoryId())) {
                holder.categoryColorState.setVisibility(View.VISIBLE);
            } else {
                holder.categoryColorState.setVisibility(View.GONE);
            }
            holder.categoryName.setText(item.category.getName());
            // A level-1 row gets no indent; a level-3 row gets 3*LEVEL_MARGIN - LEVEL_MARGIN = two
            // margins, that is 50dp in pixels.
            int extraPadding = LEVEL_MARGIN*item.level - LEVEL_MARGIN;
            // The opened category gets the open icon; any other row gets the folder icon if it has
            // children and the leaf icon if not, which needs childIds to be non-null here.
            if (Utils.isStringsEqual(openedCategoryId, item.category.getCategoryId())) {
                holder.categoryTypeImage.setImageResource(CATEGORY_STATE_DRAWABLE_RES[1]);
            } else {
                holder.categoryTypeImage.setImageResource(item.childIds.size() > 0 ? CATEGORY_STATE_DRAWABLE_RES[0] : CATEGORY_STATE_DRAWABLE_RES[2]);
            }
            holder.categoryDetailsContainer.setPadding(extraPadding, 0, 0, 0);
            holder.categoryDetailsContainer.setLayoutParams(holder.layoutParams);
            // The condition reduces to selected with a product count of zero; only such rows lose
            // the adapter click listener, and in check mode the listener is replaced below anyway.
            if (item.selected && (item.productCount == 0 || !item.selected)) {
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(this);
            }
            // onClick reads this back to find which category was tapped.
            view.setTag(TAG_KEY_POSITION, position);

            ViewUtils.setVisibility(holder.checkBox, checkMode);
            if (checkMode) {
                // The old listener is removed before setChecked, so rebinding a recycled row does
                // not fire the previous item's listener and spread its check state.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(item.isChecked);
                // Copies the holder into a final local for the anonymous listener.
                final ViewHolder holder2 = holder;
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        longClickCategoryByPosition(position);
                        return true;
                    }
                });
                // In check mode a category with children that are not all visible expands on tap;
                // otherwise the tap toggles the checkbox, which runs the change listener below.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!Utils.isCollectionEmpty(item.childIds) && !isAllChildItemsVisible(item.category.getCategoryId())) {
                            simpleClickCategoryByPosition(position);
                        } else {
                            holder2.checkBox.setChecked(!holder2.checkBox.isChecked());
                        }
                    }
                });
                // Sets isChecked; the main mark is set only for level-1 items but cleared on
                // uncheck at any level. The change then spreads to all descendants, the list
                // refreshes, and the callback fires last.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        item.isChecked = isChecked;
                        if (isChecked && item.level == 1) {
                            item.isCheckedMain = isChecked;
                        }
                        if (!isChecked) {
                            item.isCheckedMain = isChecked;
                        }
                        checkAllSubCategories(item.category.getCategoryId(), isChecked);
                        notifyDataSetChanged();
                        if (onCategoryCheckedListener == null) {
                            return;
                        }
                        onCategoryCheckedListener.onCategoryChecked(item, isChecked);
                    }
                });
                // The check track marks items whose main flag is set.
                ViewUtils.setVisibility(holder.checkTrack, item.isCheckedMain);
            } else {
                holder.checkTrack.setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        extractNonHiddenItems(sortedList);
        findOpenedCategoryId();
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag(TAG_KEY_POSITION);
        if (tag == null) {
            return;
        }
        int position = (int) tag;
        // Check-mode rows get their own click listener in getView, so this handler does nothing in
        // that mode.
        if (!checkMode) {
            simpleClickCategoryByPosition(position);
        }
    }

    /**
     * Checks only this one item, not its subtree, applying the same main-mark rule as the
     * checkbox; it can expand all ancestors so the item becomes visible, then selects it and
     * refreshes.
     */
    public void checkCategoryByCategoryId(String categoryId, boolean isChecked, boolean openAllParents) {
        TreeListItem item = getItemById(categoryId);
        if (item == null) {
            return;
        }
        item.isChecked = isChecked;
        if (item.level == 1 || !isChecked) {
            item.isCheckedMain = isChecked;
        }

        if (openAllParents) {
            openParents(categoryId);
        }
        setItemSelected(categoryId);
        notifyDataSetChanged();
    }

    /**
     * Changes only descendants, never the item itself; on uncheck it also clears their main mark,
     * but on check it leaves that mark unchanged.
     */
    public void checkAllSubCategories(String categoryId, boolean isChecked) {
        TreeListItem item = categoriesMap.get(categoryId);
        if (item == null) {
            return;
        }
        if (Utils.isCollectionEmpty(item.childIds)) {
            return;
        } else {
            for (String id : item.childIds) {
                TreeListItem itemChild = categoriesMap.get(id);
                if (itemChild == null) {
                    continue;
                }
                itemChild.isChecked = isChecked;
                if (!Utils.isCollectionEmpty(itemChild.childIds)) {
                    checkAllSubCategories(itemChild.category.getCategoryId(), isChecked);
                }
                if (!isChecked) {
                    itemChild.isCheckedMain = false;
                }
            }
        }
    }

    public void longClickCategoryByPosition(int position) {
        // A long-click listener set in check mode can stay on a recycled row; this early return
        // makes it do nothing outside check mode.
        if (!checkMode) {
            return;
        }
        String categoryId;
        // An out-of-range position gives a null item, and the catch turns that into a silent
        // return.
        try {
            categoryId = getItem(position).category.getCategoryId();
        } catch (Exception e) {
            return;
        }
        final TreeListItem item = getItemById(categoryId);
        onTreeItemClickListener.OnTreeItemClick(item);
    }

    public void simpleClickCategoryByPosition(int position) {
        selectedItemPosition = position;
        long id = getItemId(position);
        String categoryId;
        try {
            categoryId = getItem(position).category.getCategoryId();
        } catch (Exception e) {
            return;
        }
        final TreeListItem item = getItemById(categoryId);
        if (id == -2L) {
            categoryId = "-2L";
        }
        // Search mode never expands or hides anything; it only reports categories whose product
        // amount is not zero.
        if (searchMode) {
            if (item.category.getProductAmount() == 0) {
                return;
            }
            onTreeItemClickListener.OnTreeItemClick(item);
        } else {
            // The hidden flags change here, but nonHiddenList is not rebuilt until
            // notifyDataSetChanged, so the getItem(position) calls below still see the rows as
            // they were before the click.
            hideIrrelevantItems(categoryId);

            if (getItem(position).childIds.isEmpty() || categoryId == selectedItemId) {
                setItemSelected(categoryId);
                if (getItem(position).productCount != 0) {
                    onTreeItemClickListener.OnTreeItemClick(item);
                }
                notifyDataSetChanged();
            } else {
                // If the children are already all shown, a click means choose this category rather
                // than expand it further.
                boolean isAllOpened = isAllChildItemsVisible(categoryId);
                if (isAllOpened) {
                    setItemSelected(categoryId);
                    if (getItem(position).productCount != 0) {
                        onTreeItemClickListener.OnTreeItemClick(item);
                    }
                    notifyDataSetChanged();
                } else {
                    // Otherwise the direct children are revealed; the scroll is posted through a
                    // Handler on the calling thread's looper, so it runs after the ListView has
                    // processed the refresh and uses the item's new position.
                    openChildItem(categoryId);
                    setItemSelected(categoryId);
                    notifyDataSetChanged();
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int pos = getItemPosition(item);
                            listView.smoothScrollToPosition(pos);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finds the item's key in categoriesMap through Utils.getKeyByValue, then its index in
     * nonHiddenList; a null item or a missing key gives 0, which scrolls to the top.
     */
    private int getItemPosition(TreeListItem item) {
        if (item == null || categoriesMap == null) {
            return 0;
        }
        String itemId = Utils.getKeyByValue(categoriesMap, item);
        int position = 0;
        for (SortedTreeListItem listItem : nonHiddenList) {
            if (listItem.id.equals(itemId)) {
                return position;
            }
            position++;
        }
        return 0;
    }

    /**
     * Returns the adapter's own map, so callers that change it alter the adapter's state.
     */
    public Map<String, TreeListItem> getItemMap() {
        return categoriesMap;
    }

    public TreeListItem getItemById(String categoryId) {
        return categoriesMap.get(categoryId);
    }

    /**
     * Swaps in new data and resets the selection to "-2L"; the hidden and selected flags in the
     * new map decide what is shown.
     */
    public void notifyDataSetChanged(HashMap<String, TreeListItem> categoriesMap, ArrayList<SortedTreeListItem> categories) {
        selectedItemId = "-2L";
        this.categoriesMap = categoriesMap;
        this.sortedList = categories;
        notifyDataSetChanged();
    }

    /**
     * Resetting selectedItemId first means setItemSelected looks up no previous item in the new
     * map before it marks id; nonHiddenItemIds then reveals the saved rows.
     */
    public void notifyDataSetChanged(HashMap<String, TreeListItem> categoriesMap, ArrayList<SortedTreeListItem> categories, String id, String[] nonHiddenItemIds) {
        selectedItemId = "-2L";
        this.categoriesMap = categoriesMap;
        this.sortedList = categories;
        setItemSelected(id);
        setNonHiddenItems(nonHiddenItemIds);
        notifyDataSetChanged();
    }

    /**
     * A selected category without children opens its parent's icon; a category with children, or
     * an id not in the map, is itself the opened one. Selecting leaf C under B gives B the open
     * icon.
     */
    private void findOpenedCategoryId() {
        if (Utils.isStringEmpty(selectedItemId) || Utils.isMapEmpty(categoriesMap)) {
            openedCategoryId = null;
            return;
        }
        TreeListItem item = categoriesMap.get(selectedItemId);
        if (item != null && Utils.isCollectionEmpty(item.childIds)) {
            openedCategoryId = item.category.getParentID();
        } else {
            openedCategoryId = selectedItemId;
        }
    }

    /**
     * Reveals direct children only, without refreshing; each child id must exist in the map.
     */
    private void openChildItem(String categoryId) {
        TreeListItem item = getItemById(categoryId);
        for (String id : item.childIds) {
            TreeListItem child = categoriesMap.get(id);
            child.hidden = false;
        }
    }


    /**
     * Also returns true when the category has no children.
     */
    private boolean isAllChildItemsVisible(String categoryId) {
        TreeListItem item = getItemById(categoryId);
        boolean allOpened = true;
        for (String id : item.childIds) {
            TreeListItem child = categoriesMap.get(id);
            if (child.hidden) {
                allOpened = false;
                break;
            }
        }
        return allOpened;
    }

    // Функция раскрывает элементы до указанного
    public void openParents(String categoryId) {
        // Starts with the item itself and climbs the parent chain: for C under B under A it
        // reveals C's children, then B's (including C), then A's (including B), and stops when a
        // parent id is not in the map.
        TreeListItem item = getItemById(categoryId);
        while (item != null) {
            openChildItem(item.category.getCategoryId());
            item = getItemById(item.category.getParentID());
        }
    }

    /**
     * Скрывает все категории, кроме выбраной и родительских/братских
     * @param itemID
     */
    private void hideIrrelevantItems(String itemID) {

        // An id not in the map leaves every flag as it is.
        TreeListItem actualItem = getItemById(itemID);
        if (actualItem == null) return;
        // Список братьев и родителей
        ArrayList<String> commonList = new ArrayList<String>();


        // For a top-level item only its own children are kept; for a nested item, siblings at
        // every ancestor level and the ancestors are kept as well.
        if (actualItem.category.getParentID() == null || actualItem.category.getParentID() == "-1L" ||actualItem.category.getParentID() == "-2L" || actualItem.category.getParentID() == "0L"){
         // корневой элемент: братьев и родителей не собираем
        } else {
            collectItemBrothers(actualItem, commonList);
            collectItemParents(getItemById(actualItem.category.getParentID()), commonList);
        }
        commonList.addAll(actualItem.childIds);



        // Only currently visible rows are examined, and level-1 rows are never hidden. For
        // A{B{D},C}, clicking B keeps A, B, C and D, and any other row below level 1 is hidden.
        for (SortedTreeListItem item : nonHiddenList) {
            if (!commonList.contains(item.id)) {
                TreeListItem item1 = categoriesMap.get(item.id);
                if (item1.level > 1) {
                    item1.hidden = true;
                }

            }
        }
    }

    /**
     * Функция рекуррентно собирает всех братьев по уровню
     * @param item
     * @param commonList
     */
    public void collectItemBrothers(TreeListItem item, ArrayList<String> commonList) {
        // Adds the children of the parent, then of each further ancestor until the parent id is
        // null or a sentinel; the parent must exist in the map.
        TreeListItem parent = getItemById(item.category.getParentID());
        commonList.addAll(parent.childIds);
        if (!(parent.category.getParentID() == null || "-1L".equals(parent.category.getParentID()) || "-2L".equals(parent.category.getParentID()) || "0L".equals(parent.category.getParentID()))) {
            collectItemBrothers(parent, commonList);
        }
    }

    /**
     * Функция рекуррентно собирает всех родителей
     * @param item
     * @param commonList
     */
    public void collectItemParents(TreeListItem item, ArrayList<String> commonList) {
        // Adds this item, then each ancestor in turn, until a parent id is null or one of the
        // sentinel values.
        commonList.add(item.category.getCategoryId());

        if (!(item.category.getParentID() == null || "-1L".equals(item.category.getParentID()) || "-2L".equals(item.category.getParentID()) || "0L".equals(item.category.getParentID()))) {
            collectItemParents(categoriesMap.get(item.category.getParentID()), commonList);
        }
    }

    /**
     * Функция рекуррентно собирает всех потомков
     * @param item
     * @param commonList
     */
    public void collectAllChilds(TreeListItem item, ArrayList<String> commonList) {

        // Collects all descendants depth-first; every child id must resolve in the map.
        commonList.addAll(item.childIds);

        for (String id : item.childIds) {
            TreeListItem child = getItemById(id);
            if (child.childIds.size() > 0) {
                collectAllChilds(child, commonList);
            }
        }
    }

    /**
     * Выделяет указанный элемент и снимает выделение с предыдущего
     * @param categoryId
     */
    public void setItemSelected(String categoryId) {
        // Clears the flag on the previous item, marks the new one, and stores the id even when it
        // is a sentinel or not in the map.
        if (selectedItemId != null && selectedItemId != "-1L" && selectedItemId != "-2L") {
            TreeListItem prevItem = categoriesMap.get(selectedItemId);
            if (prevItem != null) {
                prevItem.selected = false;
            }
        }
        if (categoryId != null && categoryId != "-1L" && categoryId !="-2L") {
            TreeListItem item = categoriesMap.get(categoryId);
            if (item != null) {
                item.selected = true;
            }
        }
        selectedItemId = categoryId;
    }

    public TreeListItem getSelectedItem() {
        // Returns null while nothing is selected, because the sentinel is not a map key.
        return getItemById(selectedItemId);
    }

    private void deselectItem(TreeListItem item) {
        // Resets the selection unless the selected id is this item's parent.
        if (selectedItemId != null && !selectedItemId.equals(item.category.getParentID())) {
            setItemSelected("-2L");
        }
    }

    public int convertToDp(final int DIP){
        // Multiplies by the display density and rounds half up, so this converts dp to pixels: 3
        // at density 1.5 gives 4.5 + 0.5 = 5.
        return (int)(DIP * context.getResources().getDisplayMetrics().density +0.5f);
    }
}
