/*
 * Shows the available languages in a list. Picking one stores its code in the configuration
 * preferences, then finishes the host activity with RESULT_OK so the caller knows a language was
 * chosen.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.preferences.ConfigurationPreferences;
import net.jalraro.eorder2.ui.adapter.LanguagesAdapter;

public class LanguagePickFragment extends BaseFragment implements LanguagesAdapter.OnLanguagePickListener {

    private final ViewHolder viewHolder = new ViewHolder();

    private ConfigurationPreferences confPrefs;
    private LanguagesAdapter languagesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the preferences survive a configuration change.
        setRetainInstance(true);

        // The preferences object comes from the application, so the stored code can be read there
        // after this activity closes.
        confPrefs = getSalesApplication().getConfigurationPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language_pick, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.prepare(view);
        // A new view gets a new adapter bound to the current activity.
        languagesAdapter = new LanguagesAdapter(getCustomActivity());
        languagesAdapter.setOnLanguagePickListener(this);
        viewHolder.languagesList.setAdapter(languagesAdapter);
    }

    @Override
    public void onLanguagePicked(String languageCode) {
        confPrefs.setLanguageCode(languageCode);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    private static class ViewHolder {
        ListView languagesList;

        public void prepare(View view) {
            languagesList = (ListView) view.findViewById(R.id.lv_languages);
        }
    }
}
