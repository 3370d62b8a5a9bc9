/*
 * Adds section indexing to the sticky-header adapter wrapper by passing every SectionIndexer call
 * straight to the wrapped adapter. The wrapped adapter must itself implement SectionIndexer,
 * otherwise the cast in the constructor throws ClassCastException when the wrapper is created.
 */
package net.jalraro.eorder2.ui.widget.stickyheaderlist;

import android.content.Context;
import android.widget.SectionIndexer;

class SectionIndexerAdapterWrapper extends AdapterWrapper implements SectionIndexer {

    final SectionIndexer mSectionIndexerDelegate;

    SectionIndexerAdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        super(context, delegate);
        mSectionIndexerDelegate = (SectionIndexer) delegate;
    }

    @Override
    public int getPositionForSection(int section) {
        return mSectionIndexerDelegate.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexerDelegate.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexerDelegate.getSections();
    }
}
