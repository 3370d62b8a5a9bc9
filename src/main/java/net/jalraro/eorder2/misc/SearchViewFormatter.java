package net.jalraro.eorder2.misc;

import android.widget.ImageView;
import android.widget.SearchView;

/**
 * Sets icons on the parts of a platform SearchView, found by their framework ids. Set what is
 * wanted, then call format on each search view.
 */
public class SearchViewFormatter {
    private int searchIconResource = 0;
    private boolean searchIconInside = false;
    private boolean searchIconOutside = false;

    /**
     * The search icon: inside puts it in the text field (the hint icon), outside on the button
     * that opens a collapsed search view.
     */
    public SearchViewFormatter setSearchIconResource(int resId, boolean inside, boolean outside) {
        this.searchIconResource = resId;
        this.searchIconInside = inside;
        this.searchIconOutside = outside;
        return this;
    }

    public void format(SearchView searchView) {
        if (searchView == null || searchIconResource == 0) {
            return;
        }
        if (searchIconInside) {
            setImage(searchView, "android:id/search_mag_icon", searchIconResource);
        }
        if (searchIconOutside) {
            setImage(searchView, "android:id/search_button", searchIconResource);
        }
    }

    private void setImage(SearchView searchView, String idName, int resId) {
        int id = searchView.getResources().getIdentifier(idName, null, null);
        if (id == 0) {
            return;
        }
        ImageView imageView = (ImageView) searchView.findViewById(id);
        if (imageView != null) {
            imageView.setImageResource(resId);
        }
    }
}
