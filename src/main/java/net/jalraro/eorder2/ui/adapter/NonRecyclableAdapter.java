package net.jalraro.eorder2.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter analogo a ListAdapter, che aggiunge le View direttamente a un
 * ViewGroup senza riciclarle
 * 
 */

public abstract class NonRecyclableAdapter {

    private final ViewGroup parentView;

    public NonRecyclableAdapter(ViewGroup parentView) {
        this.parentView = parentView;
    }

    public void notifyDataSetChanged() {
        drawByClearing();
    }

    public void notifyDataSetChangedSoft() {
        drawByAdding();
    }

    /**
     * Rebuilds everything, so every item and divider view is created again.
     */
    private void drawByClearing() {
        parentView.removeAllViews();
        // getCount() is re-read on every pass.
        for (int i = 0; i < getCount(); ++i) {
            parentView.addView(getView(parentView, i));
            if (addDivider(i)) {
                parentView.addView(getDividerView(parentView, i));
            }
        }
    }

    /**
     * Appends only views for positions at or past the current child count. This matches the item
     * count only when no dividers were added. Existing children are never rebound, so it suits
     * only data that grew at the end.
     */
    private void drawByAdding() {
        for (int i = parentView.getChildCount(); i < getCount(); ++i) {
            parentView.addView(getView(parentView, i));
            if (addDivider(i)) {
                parentView.addView(getDividerView(parentView, i));
            }
        }
    }


    public abstract int getCount();

    /**
     * Se viene restituito true, verrà aggiunto divider (View restituita dalla
     * funzione getDividerView) dopo la View dell'elemento corrente.
     * 
     * @param position Posizione dell'elemento a cui viene aggiunto il divider
     * @return Se aggiungere o non un divider
     */
    public boolean addDivider(int position) {
        return false;
    }

    public boolean isLastItem(int position) {
        return getCount() - 1 == position;
    }

    /**
     * Overrides that return true from addDivider must also override this, because the default view
     * is null.
     */
    public View getDividerView(ViewGroup parent, int position) {
        return null;
    }

    public abstract Object getItem(int position);

    public abstract View getView(ViewGroup parent, int position);

}
