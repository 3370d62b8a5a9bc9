/*
 * Picks one of two layouts from an optional size argument and loads the image into the inherited
 * holder's ImageView. The given string is treated as a local file path when such a file exists,
 * and otherwise as a URL for Picasso. The inherited showImage hook delegates to the public static
 * helper.
 */
package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.Utils;

/**
 * Fragment that shows a photo loaded from a local file path or a URL,
 * using a smaller layout chosen by the image size (IMAGE_SIZE_200 or IMAGE_SIZE_110).
 */
public class SmallPhotoFragment extends PhotoFragment  implements View.OnClickListener {

    public static final String EXTRA_IMG_SIZE = "imgsize";

    public static final int IMAGE_SIZE_200 = 1;
    public static final int IMAGE_SIZE_110 = 2;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final int imgsize;
        // Missing arguments or a missing key default to the 200 size layout.
        if (getArguments() == null || !getArguments().containsKey(EXTRA_IMG_SIZE)) {
            imgsize = IMAGE_SIZE_200;
        } else {
            imgsize = getArguments().getInt(EXTRA_IMG_SIZE);
        }

        // Any value other than IMAGE_SIZE_200, including unknown ints such as 0 or 7, falls
        // through to the micro layout.
        if (imgsize == IMAGE_SIZE_200) {
            return inflater.inflate(R.layout.fragment_small_photo, container, false);
        }  else { // IMAGE_SIZE_110
            return inflater.inflate(R.layout.fragment_micro_photo, container, false);
        }
    }

    @Override
    protected void showImage(final String url) {
        SmallPhotoFragment.fitCenterCropImageToImageViewByComposedUrl(getSalesApplication(), url, viewHolder.imageView);
    }

    /**
     * Returns false without loading when the context is null, the url is empty or the view is
     * null. True only means a load was started, not that it succeeded. The context is only checked
     * for null and is not passed to Picasso.
     */
    public static boolean fitCenterCropImageToImageViewByComposedUrl(final Context context, final String url, final ImageView imageView) {
        if (context == null || Utils.isStringEmpty(url) || imageView == null) return false;

        // For example, an existing path on device storage loads from disk, while a web address
        // does not exist as a file and is passed to Picasso as a string.
        File file = new File(url);
        if (file.exists()) {
            Picasso.get().load(file).fit().centerCrop().into(imageView);
        } else {
            Picasso.get().load(url).fit().centerCrop().into(imageView);
        }
        return true;
    }
}
