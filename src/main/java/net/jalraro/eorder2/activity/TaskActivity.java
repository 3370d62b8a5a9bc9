package net.jalraro.eorder2.activity;

import androidx.fragment.app.Fragment;

import net.jalraro.eorder2.fragment.TaskFragment;

/**
 * Creates or edits a task (TaskFragment); the team and agent pickers go on the back stack in the same container.
 */
public class TaskActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new TaskFragment();
    }
}
