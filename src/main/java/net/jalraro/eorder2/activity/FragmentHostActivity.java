package net.jalraro.eorder2.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.jalraro.eorder2.R;

/**
 * Base of the screens that host a fragment: sets the shared layout and puts the fragment made by
 * createFragment() (or, on screens with tabs, by createTabFragment) into R.id.fragment_container,
 * with the Intent's extras as its arguments.
 */
public abstract class FragmentHostActivity extends CustomActivity {

    protected static final String FRAGMENT_TAG = "hosted_fragment";
    private static final String TAB_TAG_PREFIX = "hosted_tab_";
    private static final String SAVED_SELECTED_TAB = "host_selected_tab";

    private LinearLayout tabsBar;
    private int selectedTab;

    /**
     * Makes the fragment to show (the first tab's on screens with tabs). Without arguments of its
     * own it gets the Intent's extras.
     */
    protected abstract Fragment createFragment();

    /**
     * Titles of the tabs, or null for a screen without tabs.
     */
    protected int[] getTabTitles() {
        return null;
    }

    /**
     * Makes the fragment of a tab; tab 0 is createFragment().
     */
    protected Fragment createTabFragment(int index) {
        return index == 0 ? createFragment() : null;
    }

    protected boolean isUpButtonShown() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);

        // A theme without a window action bar gets the layout's toolbar as its action bar; with a
        // window action bar the toolbar is hidden and only holds what fragments add to it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
        }
        if (isUpButtonShown() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int[] tabTitles = getTabTitles();
        if (tabTitles != null) {
            buildTabsBar(tabTitles);
            if (savedInstanceState == null) {
                switchToTab(0);
            } else {
                // The fragment manager restores the tab fragments with their shown/hidden state.
                markSelectedTab(savedInstanceState.getInt(SAVED_SELECTED_TAB));
            }
        } else if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            if (fragment != null) {
                showFragment(fragment, false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_SELECTED_TAB, selectedTab);
    }

    /**
     * A copy of the Intent's extras (an empty bundle without extras), since the fragments read
     * their arguments without null checks.
     */
    protected Bundle getExtrasAsArguments() {
        Bundle extras = getIntent().getExtras();
        return extras == null ? new Bundle() : new Bundle(extras);
    }

    /**
     * Replaces the shown fragment, optionally on the back stack.
     */
    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        setArgumentsIfMissing(fragment);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, FRAGMENT_TAG);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Selects a tab as a click on it would.
     */
    protected void selectTab(int index) {
        if (tabsBar == null || index < 0 || index >= tabsBar.getChildCount() || index == selectedTab) {
            return;
        }
        switchToTab(index);
    }

    protected int getSelectedTab() {
        return selectedTab;
    }

    private void setArgumentsIfMissing(Fragment fragment) {
        if (fragment.getArguments() == null) {
            fragment.setArguments(getExtrasAsArguments());
        }
    }

    /**
     * Tabs are kept: the other tabs' fragments are hidden, not removed, so they keep their state.
     */
    private void switchToTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < tabsBar.getChildCount(); i++) {
            Fragment tabFragment = fragmentManager.findFragmentByTag(TAB_TAG_PREFIX + i);
            if (tabFragment != null && i != index) {
                transaction.hide(tabFragment);
            }
        }
        Fragment target = fragmentManager.findFragmentByTag(TAB_TAG_PREFIX + index);
        if (target == null) {
            target = createTabFragment(index);
            if (target != null) {
                setArgumentsIfMissing(target);
                transaction.add(R.id.fragment_container, target, TAB_TAG_PREFIX + index);
            }
        } else {
            transaction.show(target);
        }
        transaction.commit();
        markSelectedTab(index);
    }

    private void buildTabsBar(int[] titleResIds) {
        ViewGroup root = (ViewGroup) findViewById(R.id.fragment_container).getParent();
        tabsBar = new LinearLayout(this);
        tabsBar.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titleResIds.length; i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(titleResIds[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            tabsBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(tabsBar, root.indexOfChild(findViewById(R.id.fragment_container)));
    }

    private void markSelectedTab(int index) {
        selectedTab = index;
        for (int i = 0; i < tabsBar.getChildCount(); i++) {
            tabsBar.getChildAt(i).setSelected(i == index);
            tabsBar.getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }
}
