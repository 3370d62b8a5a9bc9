package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.TaskResultFragment;

/**
 * Completes a task, or shows a task result (TaskResultFragment).
 */
public class TaskResultActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new TaskResultFragment();
    }
}
