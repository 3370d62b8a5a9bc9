/*
 * Shows the string list from the arguments as a ListView inside the alert dialog, and reports the
 * tapped item and its position to a listener. The list is added in the builder hook; when the
 * argument list is missing or empty, no view is added.
 */
package net.jalraro.eorder2.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import net.jalraro.eorder2.ui.adapter.SimpleTextAdapter;
import net.jalraro.eorder2.util.Utils;

public class StringListSimpleDialogFragment extends AlertDialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_VALUES_ARRAY_LIST = "values_array_list";

    public interface OnDialogItemClickListener {
        void onDialogItemClicked(String item, int pos);
    }

    private OnDialogItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnDialogItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }


    @Override
    protected void onAfterCreatingAlertDialogBuilder(AlertDialog.Builder alertDialogBuilder) {
        super.onAfterCreatingAlertDialogBuilder(alertDialogBuilder);

        List<String> values = null;
        Bundle args = getArguments();
        if (args != null) {
            values = args.getStringArrayList(ARG_VALUES_ARRAY_LIST);
        }
        if (!Utils.isCollectionEmpty(values)) {
            final ListView listView = new ListView(getActivity());
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final SimpleTextAdapter adapter = new SimpleTextAdapter();
            adapter.setItems(values);
            // This final reference lets the anonymous listener capture the list; its positions
            // match the adapter's.
            final List<String> finalValues = values;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // With no listener set, taps neither dismiss nor report. With a listener, the
                    // dialog is dismissed first and then, for example, tapping the third row
                    // passes that string and index 2.
                    if (onItemClickListener != null) {
                        dismiss();
                        onItemClickListener.onDialogItemClicked(finalValues.get(i), i);
                    }
                }
            });
            listView.setAdapter(adapter);
            alertDialogBuilder.setView(listView);
        }
    }
}
