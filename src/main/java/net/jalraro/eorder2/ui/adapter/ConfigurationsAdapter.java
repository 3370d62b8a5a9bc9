/*
 * Builds a fixed settings list of three rows, each a CheckBoxImageTitle bound to a preference, and
 * hands the rows to an AdapterView. The constructor and every notifyDataSetChanged call rebuild
 * all rows from the current preferences, so the shown states follow whatever was last saved. Two
 * rows write their preference back as soon as they are toggled. The language row does not store
 * anything itself and instead opens LanguagePickActivity through the owning activity.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.activity.LanguagePickActivity;
import net.jalraro.eorder2.data.preferences.ConfigurationPreferences;
import net.jalraro.eorder2.data.preferences.LogInPreferences;
import net.jalraro.eorder2.ui.widget.CheckBoxImageTitle;
import net.jalraro.eorder2.util.LanguageUtils;
import net.jalraro.eorder2.util.Utils;

public class ConfigurationsAdapter extends BaseAdapter {
    private static final int CONF_ID_IS_MILES_UNIT = 1;
    private static final int CONF_LANGUAGE = 2;
    private static final int CONF_SHOW_TURNOVER_WITH_VAT = 3;


    private final List<Configuration> configurations = new ArrayList<>(1);
    private final SalesApplication application;
    private final ConfigurationPreferences configPrefs;
    private final LogInPreferences logInPrefs;
    /**
     * Kept so that the language row can call startActivityForResult on it, which means the pick
     * result arrives in that activity and not in this adapter.
     */
    private final CustomActivity activity;

    public ConfigurationsAdapter(CustomActivity activity) {
        this.activity = activity;
        this.application = activity.getSalesApplication();
        this.configPrefs = application.getConfigurationPreferences();
        this.logInPrefs = application.getLogInPreferences();
        // The rows must exist before the first getCount or getView call, so the list is filled
        // here rather than on first use.
        generateConfigurations();
    }

    @Override
    public int getCount() {
        return configurations.size();
    }

    @Override
    public Configuration getItem(int position) {
        return configurations.get(position);
    }

    @Override
    @Deprecated
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the row built for this position and ignores convertView, because each position
        // owns a distinct view and reusing a recycled one would show the wrong setting.
        return getItem(position).view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding before super matters: the list asks for views again after the notification,
        // and the new rows re-read the preferences, such as the language description after a new
        // pick.
        generateConfigurations();
        super.notifyDataSetChanged();
    }

    private void generateConfigurations() {
        // Clearing first keeps the count at exactly three; without it each refresh would append
        // three more rows.
        configurations.clear();
        configurations.add(new Configuration(CONF_ID_IS_MILES_UNIT, createMilesConfigurationView()));
        configurations.add(new Configuration(CONF_LANGUAGE, createLanguageConfigurationView()));
        configurations.add(new Configuration(CONF_SHOW_TURNOVER_WITH_VAT, createTurnoverWithVatConfigurationView()));
    }


    private View createMilesConfigurationView() {
        final CheckBoxImageTitle milesOption = new CheckBoxImageTitle(application);
        milesOption.setTitleText(application.getString(R.string.display_mile_units));
        milesOption.setDescriptionText(application.getString(R.string.display_mile_units_describtion));
        milesOption.setChecked(configPrefs.isDistanceUnitsIsMiles());

        milesOption.setOnStateChangedListener(new CheckBoxImageTitle.OnStateChangedListener() {
            @Override
            public void onStateChanged(View button, boolean isChecked) {
                configPrefs.setIsDistanceUnitsIsMiles(isChecked);
            }
        });

        return milesOption;
    }


    private View createLanguageConfigurationView() {
        final CheckBoxImageTitle languageOption = new CheckBoxImageTitle(application);
        languageOption.setCheckBox(false);
        languageOption.setClickable(true);
        languageOption.setTitleText(application.getString(R.string.language));
        String language = Utils.getCorrectLanguage(application);

        languageOption.setDescriptionText(LanguageUtils.getLanguageName(application, language));
        languageOption.setOnStateChangedListener(new CheckBoxImageTitle.OnStateChangedListener() {
            @Override
            public void onStateChanged(View button, final boolean isNotChecked) {
                Intent i = new Intent(application, LanguagePickActivity.class);
                // The owning activity receives the outcome of the picker under request code 4624.
                activity.startActivityForResult(i, 4624);
            }
        });

        return languageOption;
    }


    private View createTurnoverWithVatConfigurationView() {
        CheckBoxImageTitle showTurnoverOption = new CheckBoxImageTitle(application);
        showTurnoverOption.setTitleText(application.getString(R.string.display_turnover_with_vat));
        // A null user value means no personal choice is stored, so the global setting decides; for
        // example, null with the setting true shows the box checked.
        Boolean showTurnoverWithVatUser = configPrefs.isShowUserTurnoverWithVat();
        showTurnoverOption.setChecked(showTurnoverWithVatUser == null ? application.getSettingsPreferences().getSettings().isShowTurnoverWithVat
                : showTurnoverWithVatUser);

        showTurnoverOption.setOnStateChangedListener(new CheckBoxImageTitle.OnStateChangedListener() {
            @Override
            public void onStateChanged(View button, boolean isChecked) {
                configPrefs.setShowUserTurnoverWithVat(isChecked);
            }
        });
        return showTurnoverOption;
    }


    /**
     * Pairs a row id with its ready-made view; getView hands the view out unchanged.
     */
    private static class Configuration {
        public int id;
        public View view;

        public Configuration(int id, View view) {
            this.id = id;
            this.view = view;
        }

    }

}
