/*
 * Base pool for views that can hand every child of a container back to the pool and then empty
 * that container.
 */
package net.jalraro.eorder2.pools;

import android.view.View;
import android.view.ViewGroup;

import net.jalraro.eorder2.tool.GenericPool;

public abstract class ViewsPool<T extends View> extends GenericPool<T> {
    public void recycleViewsFromParent(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            T rowView = (T) parent.getChildAt(i);
            this.recyclePoolItem(rowView);
        }

        // Children are detached only after all of them are recycled, because detaching them first
        // would leave getChildAt with nothing to return.
        parent.removeAllViews();
    }
}
