package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.Searchable;
import net.jalraro.eorder2.manager.SearchViewManager;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;

/**
 * Base of the searchable pickers of teams and agents: a search field over a list with an empty
 * state ("enter a query" / "no results"). Subclasses fill the list in initList().
 */
public abstract class TeamsAgentsFragment extends BaseFragment implements Searchable {

    private final ViewHolder viewHolder = new ViewHolder();
    private SearchViewManager searchViewManager;

    /**
     * Views of the picker; set once the view is created.
     */
    public class ViewHolder {
        public SearchView searchView;
        public ListView list;
        public LinearLayout watermarkContainer;
        public AdvancedTextView enterQueryTextView;
        public AdvancedTextView noResultsTextView;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Sets the list's adapter and starts its first load.
     */
    public abstract void initList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        viewHolder.searchView = new SearchView(context);
        root.addView(viewHolder.searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout listContainer = new FrameLayout(context);
        root.addView(listContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        viewHolder.list = new ListView(context);
        listContainer.addView(viewHolder.list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewHolder.watermarkContainer = new LinearLayout(context);
        viewHolder.watermarkContainer.setOrientation(LinearLayout.VERTICAL);
        viewHolder.watermarkContainer.setGravity(Gravity.CENTER);
        viewHolder.watermarkContainer.setVisibility(View.GONE);
        listContainer.addView(viewHolder.watermarkContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewHolder.enterQueryTextView = new AdvancedTextView(context);
        viewHolder.enterQueryTextView.setText(R.string.search);
        viewHolder.enterQueryTextView.setVisibility(View.GONE);
        viewHolder.watermarkContainer.addView(viewHolder.enterQueryTextView);

        viewHolder.noResultsTextView = new AdvancedTextView(context);
        viewHolder.noResultsTextView.setText(R.string.not_found);
        viewHolder.noResultsTextView.setVisibility(View.GONE);
        viewHolder.watermarkContainer.addView(viewHolder.noResultsTextView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchViewManager = new SearchViewManager(getActivity(), viewHolder.searchView);
        searchViewManager.setSearchable(this);
        initList();
    }
}
