/*
 * Loads images into ImageViews with Picasso, choosing between a file on the device and a remote
 * URL. The two composed-URL methods treat the source as a local path first. If no such file
 * exists, they wait for the view's size through Utils.getImageViewWidth and ask
 * Utils.extractImageUrl for a URL sized to that width. Each method returns true once its arguments
 * pass the checks, before Picasso's asynchronous load finishes.
 */
package net.jalraro.eorder2.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

import net.jalraro.eorder2.entity.data.ImageLocation;

public class PicassoUtils
{
    /**
     * Loads without scaling; the URL is built from whatever width is reported, including 0.
     */
    public static boolean loadImageToImageViewByComposedUrl(final Context context, final String imgSource, final ImageView targetImageView)
    {
        boolean viewIsLoaded = false;

        if(context != null && !Utils.isStringEmpty(imgSource) && targetImageView != null)
        {
            viewIsLoaded = true;
            // A source that is not an existing file falls through to the URL branch.
            File image = new File(imgSource);
            if(image.exists())
            {
                Picasso.get()
                        .load(image)
                        .into(targetImageView);
            }
            else
            {
                Utils.getImageViewWidth(targetImageView, new Utils.OnImageSizeGotListener() {
                    @Override
                    public void onImageSizeGot(int width, int height) {
                        String url = Utils.extractImageUrl(imgSource, width);
                        Picasso.get()
                                .load(url)
                                .into(targetImageView);
                    }
                });
            }
        }
        return viewIsLoaded;
    }

    /**
     * Same as loadImageToImageViewByComposedUrl, but scales the image with fit().centerCrop().
     */
    public static boolean fitCenterCropImageToImageViewByComposedUrl(final Context context, final String imgSource, final ImageView targetImageView)
    {
        boolean viewIsLoaded = false;

        if(context != null && !Utils.isStringEmpty(imgSource) && targetImageView != null)
        {
            viewIsLoaded = true;
            File image = new File(imgSource);
            if(image.exists())
            {
                Picasso.get()
                        .load(image)
                        .fit()
                        .centerCrop()
                        .into(targetImageView);
            }
            else
            {
                Utils.getImageViewWidth(targetImageView, new Utils.OnImageSizeGotListener() {
                    @Override
                    public void onImageSizeGot(int width, int height) {
                        // fit() needs a measured view, so an unmeasured view skips loading
                        // entirely.
                        if(width == 0 || height == 0) {
                            return;
                        }
                        String url = Utils.extractImageUrl(imgSource, width);
                        Picasso.get()
                                .load(url)
                                .fit()
                                .centerCrop()
                                .into(targetImageView);
                    }
                });
            }
        }
        return viewIsLoaded;
    }

    /**
     * Will load image to @targetImageView from @{imgSource}. Will try to load from local before trying to load from web
     * @param context
     * @param imgSource
     * @param targetImageView
     * @return false if incorrect values passed for @context and @imgSource values
     */
    public static boolean loadImageToImageView(final Context context, final ImageLocation imgSource, final ImageView targetImageView)
    {
        boolean viewIsLoaded = false;

        // Either a local path or a URL is enough. The local path wins when both are set and the
        // file exists.
        if(context != null && imgSource != null && (!Utils.isStringEmpty(imgSource.absoluteLocation) || !Utils.isStringEmpty(imgSource.urlLocation)))
        {
            viewIsLoaded = true;
            //Will load image to @targetImageView from @{imgSource}. Will try to load from local before trying to load from web
            if(!Utils.isStringEmpty(imgSource.absoluteLocation)
                    && (Utils.isStringEmpty(imgSource.urlLocation) || new File(imgSource.absoluteLocation).exists())) {
                // When urlLocation is empty, the local path is loaded without checking that the
                // file exists, since there is nothing to fall back to.
                File image = new File(imgSource.absoluteLocation);
                Picasso.get()
                        .load(image)
                        .fit()
                        .centerCrop()
                        .into(targetImageView);
            } else if(!Utils.isStringEmpty(imgSource.urlLocation)) {
                // Reached when there is no local path, or when both fields are set but the file is
                // missing, e.g. a deleted download falls back to urlLocation.
                Picasso.get()
                        .load(imgSource.urlLocation)
                        .fit()
                        .centerCrop()
                        .into(targetImageView);
            }
        }
        return viewIsLoaded;
    }
}
