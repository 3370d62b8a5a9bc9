package net.jalraro.eorder2.ui.widget.stickyheaderlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * An adapter for a sticky-header list. Adapters implementing
 * this interface will provide headers for sections of list items.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Get a View that displays the given section name for the data item at the
     * specified position in the data set. You can either create a View manually or
     * inflate it from an XML layout file.
     *
     * @param position    The position of the item within the adapter's data set
     *                    of the item whose name we want.
     * @param convertView The old view to reuse, if possible. Note: You should
     *                    check that this view is non-null and of an appropriate type before
     *                    using. If it is not possible to convert this view to display the correct
     *                    data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached
     *                    to
     */
    public View getHeaderView(int position, View convertView,
            ViewGroup parent);

    /**
     * Get the header id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set
     *                 whose header id we want.
     * @return The id of the header at the specified position.
     */
    public long getHeaderId(int position);

}
