/*
 * Shows three date choices (today, tomorrow and a date the user picks) as toggle buttons and
 * reports the dates of the checked ones to a listener. The constructor builds the items, then one
 * pre-inflated view per item, and getView hands back those views by position. A click toggles an
 * item that has a date or opens a calendar dialog when it has none, and a long click always opens
 * the calendar. Checked ids are written to private preferences in onDestroy, the picked date on
 * each calendar pick, and both are read back when the items are built.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.behavior.OnDestroyListener;
import net.jalraro.eorder2.fragment.CaldroidFragmentWithouTitle;
import net.jalraro.eorder2.ui.widget.ColorableToggleButton;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidListener;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class SalesPointsCatalogAdapter extends BaseAdapter implements View.OnClickListener, OnDestroyListener {

    private static final String PREFERENCES_NAME = "salespoint_catalog_adapter_items";

    private static final String PREF_CUSTOM_CATALOG_SAVED_DATE = "custom_catalog_saved_date";
    /**
     * Holds a string set of item ids, each written as String.valueOf(id), so
     * setCheckedCatalogsByIds can match them the same way.
     */
    private static final String PREF_ENABLED_CATALOG_IDS = "enabled_catalogs";

    private final CustomActivity activity;
    private final LayoutInflater inflater;

    private final List<SalesPointCatalogItem> catalogs;
    /**
     * One inflated row per catalog item, built once in generateViews and index-aligned with
     * catalogs, because getView looks rows up by position.
     */
    private final List<View> staticViews;
    /**
     * Built from the app's date setting and used both to label the custom date and to persist it,
     * so a saved string is parsed back with the same pattern.
     */
    private final SimpleDateFormat dateFormat;
    private final SharedPreferences preferences;

    private OnDatesChangedListener onDatesChangedListener;

    public OnDatesChangedListener getOnDatesChangedListener() {
        return onDatesChangedListener;
    }

    public void setOnDatesChangedListener(OnDatesChangedListener onDatesChangedListener) {
        this.onDatesChangedListener = onDatesChangedListener;
    }

    public SalesPointsCatalogAdapter(final CustomActivity activity) {
        this.activity = activity;

        inflater = activity.getLayoutInflater();

        dateFormat = new SimpleDateFormat(activity.getSettings().getDateFormat());

        catalogs = new ArrayList<>();
        staticViews = new ArrayList<>();

        preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Must run after preferences is assigned, since generateCatalogs reads the saved date and
        // checked ids from it.
        init();
    }

    /**
     * Returns null when there are no items, otherwise the checked items in list order, which may
     * be an empty list.
     */
    private List<SalesPointCatalogItem> getCheckedCatalogItems() {
        if (catalogs == null || catalogs.size() == 0) {
            return null;
        }

        List<SalesPointCatalogItem> checkedCatalogItems = new LinkedList<>();

        for (SalesPointCatalogItem item : catalogs) {
            if (item.isChecked) {
                checkedCatalogItems.add(item);
            }
        }

        return checkedCatalogItems;
    }

    /**
     * Returns null when there are no items, otherwise the ids of checked items as strings,
     * possibly an empty set; onDestroy persists this set.
     */
    public Set<String> getCheckedCatalogIds() {
        if (catalogs == null || catalogs.size() == 0) {
            return null;
        }

        Set<String> ids = new HashSet<>();

        for (SalesPointCatalogItem item : catalogs) {
            if (item.isChecked) {
                ids.add(String.valueOf(item.id));
            }
        }

        return ids;
    }

    public boolean isCheckedCatalogs() {
        if (Utils.isCollectionEmpty(catalogs)) {
            return false;
        }

        for (SalesPointCatalogItem item : catalogs) {
            if (item.isChecked) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty set leaves every flag as it is, so with nothing saved all items keep their
     * default unchecked state; otherwise every item's flag is overwritten by membership.
     */
    public void setCheckedCatalogsByIds(Set<String> ids) {
        if (catalogs == null || catalogs.size() == 0 || ids == null || ids.size() == 0) {
            return;
        }

        for (SalesPointCatalogItem item : catalogs) {
            if (ids.contains(String.valueOf(item.id))) {
                item.isChecked = true;
            } else {
                item.isChecked = false;
            }
        }
    }

    /**
     * Never returns null, and skips checked items without a date; e.g. with today checked and the
     * custom item checked but not yet picked, the list holds only today's date.
     */
    public List<Date> getCheckedCatalogDates() {
        List<Date> dates = new ArrayList<>();

        if (catalogs != null)
            for (SalesPointCatalogItem item : catalogs) {
                if (item.isChecked && item.date != null) {
                    dates.add(item.date);
                }
            }

        return dates;
    }

    @Override
    public int getCount() {
        return catalogs.size();
    }

    @Override
    public SalesPointCatalogItem getItem(int position) {
        return catalogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; the row built for this position is reused and its state
        // re-bound, which is how notifyDataSetChanged shows new labels.
        View view = staticViews.get(position);

        ColorableToggleButton tb_catalog = (ColorableToggleButton) view.findViewById(R.id.tb_catalog);

        SalesPointCatalogItem item = getItem(position);

        // The button's enabled state is what marks an item as checked.
        tb_catalog.setEnabled(item.isChecked);
        tb_catalog.setText(item.message);
        // The tag carries the item so onClick can find which one was pressed.
        tb_catalog.setTag(item);
        tb_catalog.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        SalesPointCatalogItem item = (SalesPointCatalogItem) v.getTag();

        // An item with a date toggles and notifies at once; the custom item before any date is
        // chosen opens the calendar instead and becomes checked only after a valid pick.
        if (item.date != null) {
            item.isChecked = !item.isChecked;
            ((ColorableToggleButton) v).setEnabled(item.isChecked);
            fireOnDatesChangedListener();
        } else {
            choseCustomDate(item);
        }
    }

    @Override
    public void onDestroy() {
        // commit writes synchronously, so the checked ids are stored before the adapter goes away.
        preferences.edit().putStringSet(PREF_ENABLED_CATALOG_IDS, getCheckedCatalogIds()).commit();
    }

    /**
     * Public so owners can push the current dates, for example right after construction.
     */
    public void fireOnDatesChangedListener() {
        List<Date> dates = getCheckedCatalogDates();

        if (onDatesChangedListener != null) {
            onDatesChangedListener.onDatesChanged(dates);
        }
    }

    private void init() {
        generateCatalogs();

        generateViews();
    }

    private void generateCatalogs() {
        // Today's date carries the current clock time, not midnight.
        SalesPointCatalogItem catalog = new SalesPointCatalogItem(SalesPointCatalogItem.ID_TODAY);
        catalog.date = new Date();
        catalog.message = activity.getString(R.string.today_cap);
        catalogs.add(catalog);

        Calendar cal = Calendar.getInstance();
        // Tomorrow is now plus one day, with the same clock time.
        cal.add(Calendar.DAY_OF_MONTH, 1);

        catalog = new SalesPointCatalogItem(SalesPointCatalogItem.ID_TOMOROW);
        Date tomorrowDate = cal.getTime();
        catalog.date = tomorrowDate;
        catalog.message = activity.getString(R.string.tomorrow_cap);
        catalogs.add(catalog);

        catalog = new SalesPointCatalogItem(SalesPointCatalogItem.ID_CUSTOM);
        catalog.message = activity.getString(R.string.visits_date);

        if (preferences.contains(PREF_CUSTOM_CATALOG_SAVED_DATE)) {
            Date savedCustomDate = DateUtils.stringToDate(preferences.getString(PREF_CUSTOM_CATALOG_SAVED_DATE, null), dateFormat);

            // the saved custom date is restored only if it lies after tomorrow
            if (savedCustomDate != null) {
                // tomorrowDate still holds the current time, so if the date pattern has no time
                // part a saved date for tomorrow parses to midnight, compares as earlier, and is
                // not restored; the item then keeps no date and the visits label.
                if (savedCustomDate.compareTo(tomorrowDate) > 0) {
                    catalog.date = savedCustomDate;
                    catalog.message = dateFormat.format(savedCustomDate);
                }
            }
        }

        catalogs.add(catalog);

        // Runs after all three items exist; the set is null when nothing was ever saved, which
        // leaves all items unchecked.
        setCheckedCatalogsByIds(preferences.getStringSet(PREF_ENABLED_CATALOG_IDS, null));
    }

    private void generateViews() {
        for (int i = 0; i < getCount(); i++) {
            View view = inflater.inflate(R.layout.catalog_item, null, false);

            final ColorableToggleButton tb_catalog = (ColorableToggleButton) view.findViewById(R.id.tb_catalog);

            final SalesPointCatalogItem catalog = getItem(i);

            tb_catalog.setEnabled(catalog.isChecked);
            tb_catalog.setText(catalog.message);
            // Every item, today and tomorrow included, gets this long click, so their date and
            // label can be replaced by a picked date.
            tb_catalog.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    choseCustomDate(catalog);
                    return true;
                }
            });

            staticViews.add(view);
        }
    }

    /**
     * Opens a calendar dialog on the current month with weeks starting on Monday, preselecting the
     * item's date when it has one.
     */
    private void choseCustomDate(final SalesPointCatalogItem catalogItem) {
        Calendar cal = Calendar.getInstance();

        final CaldroidFragmentWithouTitle dialogCaldroidFragment = CaldroidFragmentWithouTitle.newInstance(
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.YEAR));
        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        dialogCaldroidFragment.setArguments(args);

        if (catalogItem.date != null) {
            // The same date is passed as both ends, selecting a single day.
            dialogCaldroidFragment.setSelectedDates(catalogItem.date, catalogItem.date);
        }

        dialogCaldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Compared with the start of today so a pick of today passes; an earlier day does
                // nothing and the dialog stays open.
                if (date.compareTo(DateUtils.getStart(new Date())) >= 0) {//checking to fit today and later.
                    catalogItem.date = date;

                    // The label reads today or tomorrow when the picked day matches, otherwise the
                    // formatted date.
                    if (DateUtils.isToday(date)) {
                        catalogItem.message = activity.getString(R.string.today_cap);
                    } else {
                        if (DateUtils.isTomorow(date)) {
                            catalogItem.message = activity.getString(R.string.tomorrow_cap);
                        } else {
                            catalogItem.message = dateFormat.format(date);
                        }
                    }

                    dialogCaldroidFragment.dismiss();
                    // Picking a date always checks the item, even if it was unchecked before.
                    catalogItem.isChecked = true;
                    // Makes the list call getView again, which re-binds text and enabled state on
                    // the row built for this item.
                    notifyDataSetChanged();
                    fireOnDatesChangedListener();

                    // One key holds the last pick from any item, so a long-click pick on the today
                    // row also replaces the saved custom date.
                    preferences.edit().putString(PREF_CUSTOM_CATALOG_SAVED_DATE, DateUtils.dateToString(date, dateFormat)).apply();
                }
            }
        });

        // commitAllowingStateLoss lets the dialog be added even after the activity saved its
        // state; in that case the dialog can be missing when the state is restored.
        activity.getSupportFragmentManager().beginTransaction()
                .add(dialogCaldroidFragment, "TAG").commitAllowingStateLoss();
    }

    /**
     * Receives the dates of checked items that have a date, in item order.
     */
    public interface OnDatesChangedListener {
        void onDatesChanged(List<Date> checkedDates);
    }

    /**
     * Mutable item whose private fields the outer class reads and writes directly; the id
     * constants are what gets persisted as strings, so changing them breaks matching of saved
     * checked ids.
     */
    class SalesPointCatalogItem {
        private int id;
        private Date date;
        private String message;
        private boolean isChecked;

        private static final int ID_TODAY = 1221;
        private static final int ID_TOMOROW = 54845;
        private static final int ID_CUSTOM = 994147;

        public SalesPointCatalogItem(int id) {
            this.id = id;
        }
    }
}
