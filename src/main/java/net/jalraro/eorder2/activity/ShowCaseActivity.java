package net.jalraro.eorder2.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.fragment.ShowCaseFragment;

/**
 * The tour: pages of ShowCaseFragment (title, message, picture) that the user swipes through.
 */
public class ShowCaseActivity extends FragmentHostActivity {

    private static final int[] TITLES = {
            R.string.customer_list, R.string.order, R.string.product_list, R.string.history};
    private static final int[] MESSAGES = {
            R.string.showcase_customers_message, R.string.showcase_order_message,
            R.string.showcase_products_message, R.string.showcase_history_message};
    private static final int[] IMAGES = {
            R.drawable.ic_navbar_customers, R.drawable.ic_order,
            R.drawable.ic_navbar_products, R.drawable.ic_navbar_history};

    @Override
    protected Fragment createFragment() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.pager);
        FrameLayout container = (FrameLayout) findViewById(R.id.fragment_container);
        container.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pager.setAdapter(new ShowCasePagerAdapter(getSupportFragmentManager()));
    }

    private class ShowCasePagerAdapter extends FragmentStatePagerAdapter {

        ShowCasePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            ShowCaseFragment fragment = new ShowCaseFragment();
            Bundle args = new Bundle();
            args.putString(ShowCaseFragment.ARG_TITLE, getString(TITLES[position]));
            args.putString(ShowCaseFragment.ARG_MESSAGE, getString(MESSAGES[position]));
            args.putInt(ShowCaseFragment.ARG_IMG_RES_ID, IMAGES[position]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }
}
