/*
 * StaggeredGridView subclass whose only change is that setSelectionInt throws.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.util.AttributeSet;

import com.etsy.android.grid.StaggeredGridView;

public class AdvancedStaggeredGridView extends StaggeredGridView {

    public AdvancedStaggeredGridView(Context context) {
        super(context);
    }

    public AdvancedStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedStaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Not supported by this view.
     */
    protected void setSelectionInt(int position) {
        // Every call throws AbstractMethodError, which is an Error and not an Exception, so
        // catching Exception does not stop it.
        throw new AbstractMethodError();
    }

}
