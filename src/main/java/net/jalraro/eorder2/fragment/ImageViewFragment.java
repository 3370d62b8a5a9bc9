/*
 * Shows one image in a zoomable view, taken from the location passed in the arguments, which
 * onCreate requires. After the view is created, ImageLoader decodes the image on the thread pool
 * through Picasso, first trying the location as a local file path and otherwise loading it as a
 * string location. onStop cancels an unfinished loader. When loading fails, the fragment shows a
 * toast and finishes its activity.
 */
package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ScaleImageView;
import com.squareup.picasso.Picasso;

import java.io.File;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.Utils;

public class ImageViewFragment extends BaseFragment {

    /**
     * Argument key for the image location; HistoryPhotosFragment fills it with a photo URL.
     */
    public static final String ARG_IMAGE_LOCATION = "img_location";

    private final ViewHolder viewHolder = new ViewHolder();
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails in onCreate, before any view exists, when the argument is missing or empty.
        validateArgs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.prepare(view);
        afterViewCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A loader cancelled in onStop is started again for the existing view.
        if (imageLoader != null && imageLoader.isCancelled() && getView() != null)
            afterViewCreated();
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) may interrupt the thread of a decode still in progress.
        if (imageLoader != null && imageLoader.getStatus() != AsyncTask.Status.FINISHED)
            imageLoader.cancel(true);
    }

    private void validateArgs() {
        if (getArguments() == null || Utils.isStringEmpty(getArguments().getString(ARG_IMAGE_LOCATION)))
            throw new NullPointerException("ARG_IMAGE_LOCATION must be set for ImageViewFragment");
    }

    private void afterViewCreated() {
        // A new task is built on each call, since an AsyncTask runs only once.
        imageLoader = new ImageLoader(getSalesApplication(), getArguments().getString(ARG_IMAGE_LOCATION));
        imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null bitmap means the load threw an exception in doInBackground.
     */
    private void onImageLoaded(ImageLoaderResult res) {
        if (res.bitmap != null)
            viewHolder.imageView.setImageBitmap(res.bitmap);
        else {
            Toast.makeText(getSalesApplication(), getString(R.string.image_loading_error), Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    private static class ViewHolder {
        ScaleImageView imageView;

        void prepare(View view) {
            imageView = (ScaleImageView) view.findViewById(R.id.iv_image);
        }
    }

    private static class ImageLoaderResult {
        Bitmap bitmap;
    }

    private class ImageLoader extends AsyncTask<Void, Void, ImageLoaderResult> {
        private final Context context;
        private final String imageLocation;

        private ImageLoader(Context context, String imageLocation) {
            this.context = context;
            this.imageLocation = imageLocation;
        }

        @Override
        protected ImageLoaderResult doInBackground(Void... voids) {
            ImageLoaderResult res = new ImageLoaderResult();
            System.gc();
            try {
                if (FileUtils.isFileExists(imageLocation)) {
                    File file = new File(imageLocation);
                    // Picasso's get() loads synchronously, which is why it runs inside
                    // doInBackground.
                    res.bitmap = Picasso.get().load(file).get();
                } else
                    res.bitmap = Picasso.get().load(imageLocation).get();
            } catch (Exception e) {
                // Any failure leaves the bitmap null, which leads to the error toast and finishing
                // the activity.
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(ImageLoaderResult imageLoaderResult) {
            // Skips the result once the fragment is detached, since onImageLoaded needs the
            // activity and the view.
            if (getActivity() == null)
                return;

            onImageLoaded(imageLoaderResult);
        }
    }
}
