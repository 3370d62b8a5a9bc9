package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.R;

/**
 * The personal tasks tab of the main menu: two tabs, the user's tasks and the task results, each
 * a PersonalTasksFragment.
 */
public class PersonalTasksBaseFragment extends BaseFragment {

    private static final String SAVED_SHOW_RESULTS = "show_results_tab";
    private static final String CHILD_TAG = "personal_tasks_child";

    private TextView tasksTab;
    private TextView resultsTab;
    private boolean showResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tasksTab = createTab(context, R.string.tasks, false);
        resultsTab = createTab(context, R.string.task_results, true);
        tabs.addView(tasksTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(resultsTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout childContainer = new FrameLayout(context);
        childContainer.setId(R.id.container);
        root.addView(childContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            showResults = savedInstanceState.getBoolean(SAVED_SHOW_RESULTS);
        }
        // After recreation the child fragment manager restores the shown child itself.
        if (getChildFragmentManager().findFragmentByTag(CHILD_TAG) == null) {
            showChild(showResults);
        } else {
            markTabs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_SHOW_RESULTS, showResults);
    }

    private TextView createTab(Context context, int titleResId, final boolean isResultsTab) {
        TextView tab = new TextView(context);
        tab.setText(titleResId);
        tab.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showResults != isResultsTab) {
                    showChild(isResultsTab);
                }
            }
        });
        return tab;
    }

    private void showChild(boolean results) {
        showResults = results;
        Fragment child = new PersonalTasksFragment();
        Bundle args = new Bundle();
        args.putBoolean(PersonalTasksFragment.SHOW_RESULTS, results);
        child.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.container, child, CHILD_TAG).commit();
        markTabs();
    }

    private void markTabs() {
        tasksTab.setAlpha(showResults ? 0.5f : 1f);
        resultsTab.setAlpha(showResults ? 1f : 0.5f);
    }
}
