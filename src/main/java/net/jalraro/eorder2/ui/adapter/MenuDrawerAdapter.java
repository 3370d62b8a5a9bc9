/*
 * Builds the navigation drawer's entries from the app settings and tracks which one is checked.
 * prepareData rebuilds the list from the settings and the stored badges; it runs at construction
 * and on every notifyDataSetChanged, and it carries the checked entry across the rebuild. A tap on
 * an unchecked row tells the listener, moves the check mark and rebuilds. Customers, History and
 * Products are always added, so the list is never empty once built.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Utils;

public class MenuDrawerAdapter extends NonRecyclableAdapter implements View.OnClickListener {

    /**
     * The ids are matched against Item.id and passed to the listener. They start at 1 because
     * getCheckedButtonId and prepareData use 0 for "no entry".
     */
    public static final int BUTTON_DASHBOARD = 1;
    public static final int BUTTON_REVALUATIONS = 2;
    public static final int BUTTON_PERSONAL_TASKS = 3;
    public static final int BUTTON_CUSTOMERS = 4;
    public static final int BUTTON_HISTORY = 5;
    public static final int BUTTON_PRODUCTS = 6;
    public static final int BUTTON_PROMOTIONS = 7;
    public static final int BUTTON_AGENT_CREDIT = 8;
    public static final int BUTTON_SETTINGS = 9;

    private final Context context;
    private final SalesApplication application;
    private final LayoutInflater inflater;

    private final List<Item> items = new ArrayList<>();
    /**
     * Badges are kept by id apart from the items so they survive rebuilds; only the Revaluations
     * and Personal tasks entries read them.
     */
    private final Map<Integer, String> buttonBadges = new HashMap<>();

    private OnDrawerMenuItemClickListener onDrawerMenuItemClickListener;

    public MenuDrawerAdapter(ViewGroup container) {
        super(container);

        this.context = container.getContext();
        this.application = (SalesApplication) container.getContext().getApplicationContext();
        this.inflater = LayoutInflater.from(container.getContext());

        prepareData();
    }

    public void setOnDrawerMenuItemClickListener(OnDrawerMenuItemClickListener onDrawerMenuItemClickListener) {
        this.onDrawerMenuItemClickListener = onDrawerMenuItemClickListener;
    }

    /**
     * An unknown id leaves every entry unchecked, and nothing is redrawn here.
     */
    public void setCheckedButton(int buttonId) {
        for (Item item : items) {
            item.isChecked = (item.id == buttonId);
        }
    }

    /**
     * Takes effect only at the next rebuild, for example through notifyDataSetChanged; a null or
     * empty badge is hidden.
     */
    public void setButtonBadge(int buttonId, String badge) {
        buttonBadges.put(buttonId, badge);
    }

    @Override
    public void notifyDataSetChanged() {
        prepareData();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // A fresh view on every call means unchecked rows keep the layout's default background.
        View itemView = inflater.inflate(R.layout.list_item_drawer_button, container, false);

        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView badge = (TextView) itemView.findViewById(R.id.badge);

        Item item = getItem(position);

        if (item.isChecked) {
            itemView.setBackgroundResource(R.drawable.v3_list_selector_checked);
        }

        if (Utils.isStringEmpty(item.badge)) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.setText(item.badge);
        }

        image.setImageResource(item.imgSource);
        title.setText(item.title);

        itemView.setTag(R.id.TAG_ID, item.id);
        itemView.setOnClickListener(this);

        return itemView;
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onClick(View v) {
        // Unboxes the id stored on the row in getView.
        int clickedButtonId = (Integer) v.getTag(R.id.TAG_ID);
        if (getCheckedButtonId() == clickedButtonId) {
            return;
        }
        // The listener is called before the check mark moves, so getCheckedButtonId inside the
        // callback still returns the previous entry.
        fireOnDrawerMenuItemClickListener(clickedButtonId);
        setCheckedButton(clickedButtonId);
        notifyDataSetChanged();
    }

    /**
     * Falls back to the first entry when none is checked. It returns 0 only for an empty list, as
     * during the first prepareData called from the constructor.
     */
    public int getCheckedButtonId() {
        for (Item item : items) {
            if (item.isChecked) {
                return item.id;
            }
        }
        if (CollectionUtils.isEmpty(items)) {
            return 0;
        }
        return items.get(0).id;
    }

    private void prepareData() {

        // The settings are read on every rebuild, so a changed flag shows after the next
        // notifyDataSetChanged.
        boolean isAgentCreditEnabled = application.getSettingsPreferences().getSettings().isAgentCreditEnabled;
        boolean isPromotionWindowEnabled = application.getSettingsPreferences().getSettings().isPromotionWindowEnabled;
        boolean isShowRevaluationWindow = application.getSettingsPreferences().getSettings().isShowRevaluationWindow;
        // Personal tasks stay hidden for manufacturer users even when the window is switched on.
        boolean isShowPersonalTasksWindow = application.getSettingsPreferences().getSettings().isShowPersonalTasksWindow &&
                !application.getSettingsPreferences().getSettings().isManufacturerUser;
        // Boxed, unlike the other flags; null counts as shown.
        Boolean isShowDashboardWindow = application.getSettingsPreferences().getSettings().isShowDashboardWindow;

        // Read before clearing so the selection survives the rebuild. If that entry is now hidden,
        // nothing matches, and the first entry is checked and shown instead.
        int checkedButton = getCheckedButtonId();
        items.clear();

        // Dashboard
        if (isShowDashboardWindow == null || isShowDashboardWindow) {
            Item item = new Item();
            item.id = BUTTON_DASHBOARD;
            item.title = context.getString(R.string.dashboard_cap);
            item.imgSource = R.drawable.ic_pie;
            items.add(item);
        }

        // Revaluations
        if (isShowRevaluationWindow) {
            Item item = new Item();
            item.id = BUTTON_REVALUATIONS;
            item.title = context.getString(R.string.revaluations).toUpperCase();
            item.imgSource = R.drawable.ic_revaluation;
            item.badge = buttonBadges.get(BUTTON_REVALUATIONS);
            items.add(item);
        }

        // Personal tasks
        if (isShowPersonalTasksWindow) {
            Item item = new Item();
            item.id = BUTTON_PERSONAL_TASKS;
            item.title = context.getString(R.string.personal_tasks_cap);
            item.imgSource = R.drawable.ic_taskdocument;
            item.badge = buttonBadges.get(BUTTON_PERSONAL_TASKS);
            items.add(item);
        }

        // Customers
        Item item1 = new Item();
        item1.id = BUTTON_CUSTOMERS;
        item1.title = context.getString(R.string.customers_cap);
        item1.imgSource = R.drawable.ic_navbar_customers;
        items.add(item1);

        // History
        Item item2 = new Item();
        item2.id = BUTTON_HISTORY;
        item2.title = context.getString(R.string.history_cap);
        item2.imgSource = R.drawable.ic_navbar_history;
        items.add(item2);

        // Products
        Item item3 = new Item();
        item3.id = BUTTON_PRODUCTS;
        item3.title = context.getString(R.string.products_cap);
        item3.imgSource = R.drawable.ic_navbar_products;
        items.add(item3);

        // Promotions
        if (isPromotionWindowEnabled) {
            Item item4 = new Item();
            item4.id = BUTTON_PROMOTIONS;
            item4.title = context.getString(R.string.promotions_cap);
            item4.imgSource = R.drawable.ic_discount;
            items.add(item4);
        }

        // Agent Credit
        if (isAgentCreditEnabled) {
            Item item5 = new Item();
            item5.id = BUTTON_AGENT_CREDIT;
            item5.title = context.getString(R.string.agent_credit_cap);
            item5.imgSource = R.drawable.ic_cash;
            items.add(item5);
        }

        // checkedButton is 0 only on the first build, when the list was still empty, so the first
        // entry gets checked; with the dashboard hidden that is Customers.
        setCheckedButton((checkedButton==0)? items.get(0).id : checkedButton);
        // The screen of a now hidden entry is replaced too, so the drawer and the screen agree.
        if (checkedButton != 0 && getCheckedButtonId() != checkedButton) {
            setCheckedButton(items.get(0).id);
            fireOnDrawerMenuItemClickListener(items.get(0).id);
        }
    }

    private void fireOnDrawerMenuItemClickListener(int menuItemId) {
        if (onDrawerMenuItemClickListener != null) {
            onDrawerMenuItemClickListener.onDrawerMenuItemClicked(menuItemId);
        }
    }

    public interface OnDrawerMenuItemClickListener {
        void onDrawerMenuItemClicked(int menuItemId);
    }

    private static class Item {
        /**
         * id holds one of the BUTTON_ constants and imgSource a drawable resource id.
         */
        int id;
        int imgSource;
        String title;
        String badge;
        boolean isChecked;
    }
}
