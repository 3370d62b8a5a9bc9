/*
 * Collects price list sharing options and hands them to a listener: recipient email, comment,
 * report language and format, template name and visibility, and whether to send as a link.
 * onCreateDialog inflates the layout into ViewHolder and fills the format and language spinners.
 * It restores the last format and link choice from LocalPreferences and the last language from the
 * application's configuration preferences. In onShow the positive button is rebound to
 * onSendButtonClicked, which validates, builds a SharedPriceListDialogResult, saves the choices
 * for next time, dismisses and then notifies the listener.
 */
package net.jalraro.eorder2.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.ui.adapter.StringSpinnerAdapter;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class SharePriceListDialogFragment extends DialogFragment {
    /**
     * When false, this argument hides the template block; when it is missing, the block is shown.
     */
    public static final String EXTRA_SHOW_TEMPLATE_BLOCK = "template_block";
    public static final String EXTRA_EMAIL = "email";

    /**
     * Holds the views of the single inflated layout; prepare must run before any field is read.
     */
    private final ViewHolder viewHolder = new ViewHolder();
    private LocalPreferences localPreferences;

    private static class ViewHolder {
        EditText email;
        EditText comment;

        EditText templateTitle;
        CheckBox templatePublic;
        Spinner language;
        Spinner format;
        CheckBox sendAsLink;

        View templateBlock;

        void prepare(View view) {
            email = (EditText) view.findViewById(R.id.email);
            comment = (EditText) view.findViewById(R.id.comment);

            templateTitle = (EditText) view.findViewById(R.id.template_name);
            templatePublic = (CheckBox) view.findViewById(R.id.template_public);
            sendAsLink = (CheckBox) view.findViewById(R.id.send_as_link);
            language = (Spinner) view.findViewById(R.id.language);
            format = (Spinner) view.findViewById(R.id.format);
            templateBlock = view.findViewById(R.id.template_block);
        }
    }

    /**
     * The strings are trimmed; language is an upper-case code such as "EN", and format is
     * lower-case, "pdf" or "xlsx".
     */
    public static class SharedPriceListDialogResult {
        public String comment;
        public String email;
        public String language;
        public boolean isTemplatePublic;
        public String templateName;
        public boolean sendAsLink;
        public String format;
    }

    public interface OnPriceListDialogShareClickedListener {
        void onPriceListDialogShareClicked(SharedPriceListDialogResult dialogResult);
    }

    private OnPriceListDialogShareClickedListener onPriceListDialogShareClickedListener;

    public void setOnPriceListDialogShareClickedListener(OnPriceListDialogShareClickedListener onPriceListDialogShareClickedListener) {
        this.onPriceListDialogShareClickedListener = onPriceListDialogShareClickedListener;
    }

    private StringSpinnerAdapter languagesAdapter;
    private StringSpinnerAdapter formatsAdapter;

    /**
     * Stores the last chosen format and send-as-link flag in a private preferences file; on first
     * use they read "pdf" and false.
     */
    private static class LocalPreferences {
        private static final String PREF_NAME = "shared_pref_name";
        public static final String PREF_LAST_FORMAT = "format";
        public static final String PREF_SEND_AS_LINK = "sendaslink";
        private final SharedPreferences prefs;

        public LocalPreferences(Context context) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        public String getFormat() {
            return prefs.getString(PREF_LAST_FORMAT, "pdf");
        }

        public void setFormat(final String format) {
            prefs.edit().putString(PREF_LAST_FORMAT, format).apply();
        }

        public boolean isSendAsLink() {
            return prefs.getBoolean(PREF_SEND_AS_LINK, false);
        }

        public void setSendAsLink(boolean isSend) {
            prefs.edit().putBoolean(PREF_SEND_AS_LINK, isSend).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before onCreateDialog reads the stored format and link flag.
        localPreferences = new LocalPreferences(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.share);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pricelist_share, null, false);
        viewHolder.prepare(view);
        builder.setView(view);

        // Cancel simply dismisses. Send is rebound in onShow so that a failed validation keeps the
        // dialog open instead of closing it.
        builder.setPositiveButton(R.string.send, null);
        builder.setNegativeButton(R.string.cancel, null);

        ViewUtils.setVisibility(viewHolder.templateBlock, getArguments().getBoolean(EXTRA_SHOW_TEMPLATE_BLOCK, true));
        viewHolder.sendAsLink.setChecked(localPreferences.isSendAsLink());

        // The formats list holds the stored values, and the adapter gets display names at the same
        // positions, so index i matches in both. getResult maps a display name back by trimming
        // and lower-casing it, for example "PDF " back to "pdf".
        final List<String> formats = CollectionUtils.getList(new String[]{"pdf", "xlsx"});
        formatsAdapter = new StringSpinnerAdapter(getActivity());
        formatsAdapter.setTextRightPadding(getResources().getDimensionPixelSize(R.dimen.padding_betwen_items_normal));
        formatsAdapter.setNames(CollectionUtils.getList(new String[]{"pdf".toUpperCase() + " ", "xlsx".toUpperCase()}));
        viewHolder.format.setAdapter(formatsAdapter);
        viewHolder.format.setSelection(formats.indexOf(localPreferences.getFormat()));

        languagesAdapter = new StringSpinnerAdapter(getActivity());
        languagesAdapter.setTextRightPadding(getResources().getDimensionPixelSize(R.dimen.padding_betwen_items_normal));
        // The languages come from the settings. A public setting replaces them with a fixed
        // three-code list, and when Utils.isCollectionEmpty reports the result empty, "EN" alone
        // is used.
        List<String> supportedPriceListReportLanguages = getSalesApplication().getSettingsPreferences().getSettings().supportedPriceListReportLanguages;
        if (getSalesApplication().getSettingsPreferences().getSettings().isPublic) {
            supportedPriceListReportLanguages = CollectionUtils.getList(new String[]{"EN", "RU", "LT"});
        }
        if (Utils.isCollectionEmpty(supportedPriceListReportLanguages))
            supportedPriceListReportLanguages = CollectionUtils.getList(new String[]{"EN"});
        // The upper-cased copy makes codes like "en" display and match as "EN"; the saved language
        // code is looked up in this list below.
        List<String> upperCaseLanguages = new ArrayList<>(supportedPriceListReportLanguages.size());
        for (String language : supportedPriceListReportLanguages) {
            upperCaseLanguages.add(language.toUpperCase());
        }
        supportedPriceListReportLanguages = upperCaseLanguages;
        // Each name gets a trailing space for display; getResult trims it off again.
        languagesAdapter.setNames(addSpaceToStrings(supportedPriceListReportLanguages));
        viewHolder.language.setAdapter(languagesAdapter);
        // The selection follows the language saved by onSendButtonClicked on a previous send.
        int position = supportedPriceListReportLanguages.indexOf(getSalesApplication().getConfigurationPreferences().getPriceListReportLanguageCode());
        viewHolder.language.setSelection(position);


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSendButtonClicked();
                    }
                });
            }
        });

        // The public checkbox is shown only to users allowed public sharing, but getResult reads
        // its checked state in either case.
        ViewUtils.setVisibility(viewHolder.templatePublic, getSalesApplication().getLogInPreferences().getUser().allowedPublicPriceListSharing);

        // The email is prefilled only on first creation, so a restored dialog keeps what the user
        // typed rather than the argument value.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                String email = getArguments().getString(EXTRA_EMAIL);
                if (!Utils.isStringEmpty(email)) viewHolder.email.setText(email);
            }
        }

        return dialog;
    }

    /**
     * Appends one space to each string, for example "EN" to "EN "; an empty input yields a new
     * empty list.
     */
    private List<String> addSpaceToStrings(final Collection<String> strings) {
        if (Utils.isCollectionEmpty(strings))
            return new ArrayList<>(0);

        final List<String> result = new ArrayList<>(strings.size());
        for (final String s : strings) {
            result.add(s + " ");
        }
        return result;
    }

    /**
     * Reads every view at submit time. The spinner selections are cast to String, because the
     * adapters were given String names.
     */
    private SharedPriceListDialogResult getResult() {
        SharedPriceListDialogResult result = new SharedPriceListDialogResult();
        result.email = viewHolder.email.getText().toString().trim();
        result.comment = viewHolder.comment.getText().toString().trim();
        result.language = ((String) viewHolder.language.getSelectedItem()).trim();
        result.isTemplatePublic = viewHolder.templatePublic.isChecked();
        result.sendAsLink = viewHolder.sendAsLink.isChecked();
        result.templateName = viewHolder.templateTitle.getText().toString().trim();
        result.format = ((String) viewHolder.format.getSelectedItem()).trim().toLowerCase();
        return result;
    }

    /**
     * Validation runs first, so nothing is saved for a bad email. The preferences are written
     * before dismissing, and the listener is called last, after the dialog is already closing.
     */
    private void onSendButtonClicked() {
        if (!validateFields())
            return;

        SharedPriceListDialogResult result = getResult();
        getSalesApplication().getConfigurationPreferences().setPriceListReportLanguageCode(result.language);
        localPreferences.setFormat(result.format);
        localPreferences.setSendAsLink(result.sendAsLink);
        dismissAllowingStateLoss();
        if (onPriceListDialogShareClickedListener != null)
            onPriceListDialogShareClickedListener.onPriceListDialogShareClicked(result);
    }

    /**
     * The email gets one of two errors: empty, or rejected by Utils.isEmail. The format check is
     * skipped for empty input, so the empty-field message is not overwritten. Either failure
     * returns false.
     */
    private boolean validateFields() {
        boolean isValid = true;
        String email = viewHolder.email.getText().toString().trim();
        if (email.isEmpty()) {
            viewHolder.email.setError(getString(R.string.field_cannot_be_empty));
            isValid = false;
        }
        if (!email.isEmpty() && !Utils.isEmail(email)) {
            viewHolder.email.setError(getString(R.string.value_is_not_email));
            isValid = false;
        }
        return isValid;
    }

    /**
     * Needs the fragment to be attached, since it reads the application through the activity.
     */
    private SalesApplication getSalesApplication() {
        return (SalesApplication) getActivity().getApplication();
    }
}
