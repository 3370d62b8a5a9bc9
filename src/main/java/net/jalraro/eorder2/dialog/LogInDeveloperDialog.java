/*
 * Developer window for choosing the server the app connects to and toggling the developer view
 * setting. onViewCreated finds the views and fills them from Settings. Listeners are attached in
 * onResume and removed in onPause, so input is handled only while the window is in the foreground.
 * Submitting typed text switches the server and closes the window. The list button opens the saved
 * servers, where a tap selects one and a long press offers select or delete. Each switch restarts
 * the server connector and calls IntercomUtils.initializeIntercom.
 */
package net.jalraro.eorder2.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.Settings;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.manager.ObjectManager;
import net.jalraro.eorder2.util.IntercomUtils;
import net.jalraro.eorder2.util.Utils;

public class LogInDeveloperDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Its view fields stay null until onViewCreated calls findViewsForViewHolder.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * The host must be a CustomActivity; any other activity makes this cast throw
     * ClassCastException.
     */
    private CustomActivity getCustomActivity(){
        return (CustomActivity) getActivity();
    }

    private SalesApplication getSalesApplication(){
        return getCustomActivity().getSalesApplication();
    }

    private ObjectManager getObjectManager(){
        return getSalesApplication().getObjectManager();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ll_developer_window_in_login, container, false);
        // getDialog is used here, so this relies on the fragment being shown as a dialog.
        getDialog().setTitle("Developer window");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViewsForViewHolder();
        setUpViewValues();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterListeners in onPause, so taps and checkbox changes are ignored
        // while paused.
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                onSubmitServerButtonClicked();
                break;
            case R.id.btn_servers_list:
                createServerChooseDialogMenu();
                break;
            default:
                break;


        }
    }

    /**
     * The new checked state is written to Settings at once, with no confirm step.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() == R.id.developer_view) {
            getSalesApplication().getSettings().setDeveloperView(b);
        }

    }


    private class ViewHolder {
        private EditText serverEditText;
        private Button serversListBtn, acceptServerBtn;

        private CheckBox developerView;

        private void findViews(View view) {
            serverEditText=(EditText) view.findViewById(R.id.et_server);
            serversListBtn=(Button) view.findViewById(R.id.btn_servers_list);
            acceptServerBtn=(Button) view.findViewById(R.id.btn_submit);
            developerView = (CheckBox) view.findViewById(R.id.developer_view);

        }
    }

    private void findViewsForViewHolder() {
        viewHolder.findViews(getView());
    }

    private void setUpViewValues() {
        // The field shows the cropped form from cropUrl; submit turns the edited text back into a
        // full URL with createUrl.
        viewHolder.serverEditText.setText(Utils.cropUrl(getSalesApplication().getSettings().getServerUrl()));
        viewHolder.developerView.setChecked(getSalesApplication().getSettings().isDeveloperView());
    }

    private void registerListeners() {
        viewHolder.serversListBtn.setOnClickListener(this);
        viewHolder.acceptServerBtn.setOnClickListener(this);
        viewHolder.developerView.setOnCheckedChangeListener(this);
    }

    private void unregisterListeners() {
        viewHolder.serversListBtn.setOnClickListener(null);
        viewHolder.acceptServerBtn.setOnClickListener(null);
        viewHolder.developerView.setOnCheckedChangeListener(null);
    }

    private void onSubmitServerButtonClicked() {
        // prepareNewServer runs on every submit, even when the URL equals the current server, and
        // before the new URL is saved and the connector restarted.
        String url = Utils.createUrl(viewHolder.serverEditText.getText().toString());
        getObjectManager().prepareNewServer();
        getSalesApplication().getSettings().setServer(url);
        // The URL is also added to the saved list that createServerChooseDialogMenu shows.
        getSalesApplication().getSettings().addServerUrl(url);
        getSalesApplication().restartServerConector();
        IntercomUtils.initializeIntercom(getSalesApplication());
        dismiss();
    }

    private void createServerChooseDialogMenu() {
        // The order sets the indices handled below: 0 selects and 1 deletes.
        final String[] options = {getString(R.string.select), getString(R.string.delete)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Settings settings = ((CustomActivity) getActivity()).getSettings();
        builder.setTitle(Utils.cropUrl(settings.getServerUrl()));
        builder.setCancelable(true);

        // Positions in croppedUrls must line up with getServerUrls(), because a tapped index is
        // used in both arrays.
        final String[] croppedUrls = Utils.cropUrls(settings.getServerUrls());

        builder.setItems(croppedUrls, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Full URLs are compared, so local data is prepared for a new server, with a
                // toast, only when the chosen server differs from the current one.
                if (!settings.getServerUrl().equals(settings.getServerUrls()[which])) {
                    getObjectManager().prepareNewServer();
                    Toast.makeText(getActivity(), getString(R.string.toast_database_droped), Toast.LENGTH_LONG).show();
                }
                // The edit text gets the cropped form while Settings gets the full URL; dismiss
                // then closes the developer window itself.
                viewHolder.serverEditText.setText(croppedUrls[which]);
                settings.setServer(settings.getServerUrls()[which]);
                getSalesApplication().restartServerConector();
                IntercomUtils.initializeIntercom(getSalesApplication());
                dismiss();
            }
        });
        final AlertDialog alertDialog = builder.create();
        // The long-press handler is attached through the list dialog's ListView once the dialog is
        // showing.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                alertDialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int tmpPosition, long id) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                        builder2.setCancelable(true);
                        builder2.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        if (!settings.getServerUrl().equals(settings.getServerUrls()[tmpPosition])) {
                                            getObjectManager().prepareNewServer();
                                            Toast.makeText(getActivity(), getString(R.string.toast_database_droped), Toast.LENGTH_LONG).show();
                                        }
                                        settings.setServer(settings.getServerUrls()[tmpPosition]);
                                        getSalesApplication().restartServerConector();
                                        // Unlike a plain tap, this path puts the full URL into the
                                        // edit text and closes only the list, so the developer
                                        // window stays open.
                                        viewHolder.serverEditText.setText(settings.getServerUrls()[tmpPosition]);
                                        IntercomUtils.initializeIntercom(getSalesApplication());
                                        alertDialog.dismiss();
                                        break;
                                    case 1:
                                        // Only the saved entry is removed, and the current server
                                        // is left as it is. The list is then closed and rebuilt so
                                        // it shows the shortened list.
                                        settings.removeServerUrl(settings.getServerUrls()[tmpPosition]);
                                        alertDialog.dismiss();
                                        createServerChooseDialogMenu();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        builder2.show();
                        // Returning true consumes the long press, so the normal item click does
                        // not also fire.
                        return true;
                    }
                });
            }
        });
        alertDialog.show();
    }
}
