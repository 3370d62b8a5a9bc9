/*
 * SearchView that finds the platform's internal search button, close button, hint icon and query
 * text field by resource name, and lets their images and text color be set from attributes or
 * code. Both constructors call init after the super constructor has built those internal views.
 * init looks the children up through ViewHolder and then applies each nonzero resource or color
 * that LoadedAttrs read. The close-icon, hint-icon and font-color setters use the cached views, so
 * they depend on ViewHolder.prepare having run, which init does first.
 */
package net.jalraro.eorder2.ui.widget.advanced;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.misc.SearchViewFormatter;

/**
 * SearchView that exposes its internal icons and text field for styling.
 */
public class AdvancedSearchView extends SearchView {

    private class ViewHolder {
        private ImageView searchViewImage;

        private ImageView searchCloseImage;

        private ImageView searchHintImage;

        private TextView searchViewText;

        private void prepare() {
            // Each id is resolved from its full name at runtime, with no default type or package,
            // because these views belong to the platform's own SearchView layout.
            int resid = getResources().getIdentifier("android:id/search_button", null, null);
            searchViewImage = (ImageView)findViewById(resid);

            resid = getResources().getIdentifier("android:id/search_close_btn", null, null);
            searchCloseImage = (ImageView)findViewById(resid);

            resid = getResources().getIdentifier("android:id/search_mag_icon", null, null);
            searchHintImage = (ImageView)findViewById(resid);

            resid = getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            searchViewText = (TextView)findViewById(resid);
        }
    }

    private class LoadedAttrs {
        private int mainIconImageRes;
        private int closeIconImageRes;
        private int hintIconImageRes;
        private int fontColor;

        private void prepareAttrs(AttributeSet attrs) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.AdvancedSearchView,
                    0, 0
            );

            try {
                // Styleable indexes: 0 is the font color, 1 the close icon, 2 the hint icon and 3
                // the main icon; 0 means unset for each.
                mainIconImageRes = a.getResourceId(3, 0);
                closeIconImageRes = a.getResourceId(1, 0);
                hintIconImageRes = a.getResourceId(2, 0);
                fontColor = a.getColor(0, 0);
            } finally {
                a.recycle();
            }
        }
    }

    private final LoadedAttrs loadedAttrs = new LoadedAttrs();

    private final ViewHolder viewHolder = new ViewHolder();

    public AdvancedSearchView(Context context) {
        super(context);
        // This constructor reads no attributes, so every loaded value stays 0 and init only looks
        // up the child views.
        init();
    }

    public AdvancedSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadedAttrs.prepareAttrs(attrs);
        init();
    }

    public void setSearchIconResource(int mainIconImageRes) {
        // The main icon goes through a new SearchViewFormatter on each call rather than through
        // the cached search button view.
        new SearchViewFormatter()
                .setSearchIconResource(mainIconImageRes, true, true)
                .format(this);
    }

    public void setSearchCloseIconResource(int resId) {
        viewHolder.searchCloseImage.setImageResource(resId);
    }

    public void setSearchHintIconResource(int resId) {
        viewHolder.searchHintImage.setImageResource(resId);
    }

    public void setFontColor(int fontColor) {
        viewHolder.searchViewText.setTextColor(fontColor);
    }

    public View getSearchViewTextView() {
        return viewHolder.searchViewText;
    }

    @Override
    public boolean isInEditMode() {
        // Reports false even in a layout preview.
        return false;
    }

    private void init() {
        viewHolder.prepare();
        // Each value is applied only when nonzero, so unset attributes keep the platform defaults;
        // a color whose value is exactly 0 cannot be told apart from unset.
        if (loadedAttrs.mainIconImageRes != 0) {
            setSearchIconResource(loadedAttrs.mainIconImageRes);
        }
        if (loadedAttrs.closeIconImageRes != 0) {
            setSearchCloseIconResource(loadedAttrs.closeIconImageRes);
        }
        if (loadedAttrs.hintIconImageRes != 0) {
            setSearchHintIconResource(loadedAttrs.hintIconImageRes);
        }
        if (loadedAttrs.fontColor != 0) {
            setFontColor(loadedAttrs.fontColor);
        }
    }

}
