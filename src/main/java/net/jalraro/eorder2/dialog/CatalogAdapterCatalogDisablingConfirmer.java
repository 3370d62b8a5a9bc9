/*
 * Intercepts a catalog adapter's requests to switch catalogs off. When any of those catalogs is in
 * a configured id list, it asks the user to confirm with a yes/no dialog before disabling. setUp
 * registers this object as the adapter's state-change listener, and a true result from
 * onCatalogStateChanged means this object has taken over the change. On yes the adapter disables
 * the catalog, refreshes and notifies its own listeners; dispose closes any dialog still open.
 */
package net.jalraro.eorder2.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.entity.data.Catalog;
import net.jalraro.eorder2.ui.adapter.CatalogAdapter;
import net.jalraro.eorder2.util.CatalogUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * A helper class which makes all the necessary wirings to the given {@link CatalogAdapter}
 * in order to confirm disabling catalogs from specific set of Always On catalog ids.
 */
public class CatalogAdapterCatalogDisablingConfirmer implements CatalogAdapter.OnCatalogStateChangedListener, Disposable {

    // attr
    private CatalogAdapter catalogAdapter;
    /**
     * A copy of the ids passed in, so later changes to the caller's list have no effect. A null
     * list leaves it empty, and then nothing ever needs confirming.
     */
    private List<String> catalogIdsToConfirmBeforeDisable = new ArrayList<>();
    private CustomActivity activity;

    // utils
    private AlertDialogFragment dialogFragment;

    public CatalogAdapterCatalogDisablingConfirmer(CatalogAdapter catalogAdapter, List<String> catalogIdsToConfirmBeforeDisable, CustomActivity activity) {
        this.catalogAdapter = catalogAdapter;
        this.activity = activity;

        if (catalogIdsToConfirmBeforeDisable != null) {
            this.catalogIdsToConfirmBeforeDisable.addAll(catalogIdsToConfirmBeforeDisable);
        }
    }

    @Override
    public boolean onCatalogStateChanged(List<Catalog> catalogs, boolean newState) {
        // Enabling never needs confirmation, so it is left to the adapter.
        if (newState) {
            return false;
        }
        boolean handled = false;
        // True when at least one changed catalog's id is in the list; for example, ids [A] and
        // catalogs B, A give a match.
        if (Utils.isCollectionContainsAny(catalogIdsToConfirmBeforeDisable, CatalogUtils.getCatalogIdsFromCatalogs(catalogs))) {
            handled = true;
            // The dialog and its yes action use the id of the first catalog in the list.
            showConfirmDialog(catalogs.get(0).getCatalogId());
        }
        return handled;
    }

    @Override
    public void dispose() {
        // Only the most recently shown dialog is tracked, because each showConfirmDialog call
        // replaces the field.
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    private void showConfirmDialog(final String catalogId) {
        dialogFragment = new AlertDialogFragment();
        Bundle dialogParams = new Bundle();
        dialogParams.putString(AlertDialogFragment.ARG_TITLE, activity.getString(R.string.turn_off_always_on_catalog));
        dialogParams.putString(AlertDialogFragment.ARG_BUTTON_POSITIVE, activity.getResources().getString(R.string.yes));
        dialogParams.putString(AlertDialogFragment.ARG_BUTTON_NEGATIVE, activity.getResources().getString(R.string.no));
        dialogFragment.setArguments(dialogParams);
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Disables first, then redraws the list and notifies listeners, so they
                        // see the new state.
                        catalogAdapter.disableCalalogById(catalogId);
                        // fire update action of adapter
                        catalogAdapter.notifyDataSetChanged();
                        catalogAdapter.fireOnCatalogsChangedListener();
                        dialogFragment.dismiss();
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        dialogFragment.dismiss();
                    }
                    break;
                }
            }
        });

        try {
            // show throws IllegalStateException when the activity has already saved its state. The
            // error is only printed, and no dialog appears.
            dialogFragment.show(activity.getFragmentManager(), "confirmation_dialog");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called after construction; without it the adapter never consults this object.
     */
    public void setUp() {
        catalogAdapter.setOnCatalogStateChangedListener(this);
    }
}
