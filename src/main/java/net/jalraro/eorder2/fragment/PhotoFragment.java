/*
 * Shows one image from a location string and an optional delete control, and reports clicks on
 * either to a single listener as an integer id. onCreate requires arguments holding the image
 * location key and throws otherwise. onViewCreated fills the ViewHolder, which onResume then
 * relies on. Each resume reloads the image, preferring a location set through setImageLocation
 * over the argument. It then applies the delete-button visibility flag and attaches the click
 * handlers.
 */
package net.jalraro.eorder2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.Utils;

public class PhotoFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Optional argument; Bundle.getBoolean returns false when the key is absent, so the delete
     * control is hidden by default.
     */
    public static final String EXTRA_BOOLEAN_SHOW_DELETE_BUTTON = "del_btn";
    public static final String EXTRA_STRING_IMG_LOCATION = "img_location";
    /**
     * May stay null, in which case clicks are silently dropped.
     */
    private OnPhotoFragmentButtonClickListener onPhotoFragmentButtonClickListener;
    protected final ViewHolder viewHolder = new ViewHolder();
    /**
     * When non-empty this wins over the argument location at the next resume, e.g. after a retake
     * without recreating the fragment.
     */
    protected String imageLocation;
    /**
     * Ids passed to the listener, telling an image tap (1) from a delete tap (2).
     */
    public static final int BUTTON_IMAGE_ID = 1;
    public static final int BUTTON_DELETE_ID = 2;

    public void setOnPhotoFragmentButtonClickListener(OnPhotoFragmentButtonClickListener onPhotoFragmentButtonClickListener) {
        this.onPhotoFragmentButtonClickListener = onPhotoFragmentButtonClickListener;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    @Override
    public void onClick(View view) {
        // Matches the clicked view against the holder's views; clicks from any other view produce
        // no callback.
        if (view.equals(viewHolder.deleteBtnView)){
            fireOnPhotoFragmentButtonClickListener(BUTTON_DELETE_ID);
        } else if (view.equals(viewHolder.imageView)){
            fireOnPhotoFragmentButtonClickListener(BUTTON_IMAGE_ID);
        }
    }

    public interface OnPhotoFragmentButtonClickListener {
        void onPhotoFragmentButtonClicked(int buttonId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        validateExtras();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewHolder.prepare(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        showImage();
        prepareViews();
    }

    private void prepareViews() {
        // getArguments is non-null here because validateExtras already ran in onCreate.
        if (getArguments().getBoolean(EXTRA_BOOLEAN_SHOW_DELETE_BUTTON)) {
            viewHolder.deleteBtnView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteBtnView.setVisibility(View.GONE);
        }
        // Handlers are reattached on every resume; setting the same listener again simply replaces
        // it.
        viewHolder.deleteBtnView.setOnClickListener(this);
        viewHolder.imageView.setOnClickListener(this);
    }

    private void validateExtras() {
        // Only the location key's presence is checked, not its value; the delete flag is not
        // required.
        if (getArguments() == null || !getArguments().containsKey(EXTRA_STRING_IMG_LOCATION)) {
            throw new IllegalArgumentException("Extras is not set");
        }
    }

    private void showImage() {
        String location = imageLocation;
        // Falls back to the argument value when no location was set, e.g. imageLocation null leads
        // to loading the argument location.
        if (Utils.isStringEmpty(location)){
            location = getArguments().getString(EXTRA_STRING_IMG_LOCATION);
        }
        showImage(location);
    }

    /**
     * Protected so subclasses can change how a location is turned into a loaded image.
     */
    protected void showImage(String location) {
        PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(getSalesApplication(), location, viewHolder.imageView);
    }

    private void fireOnPhotoFragmentButtonClickListener(int btnId) {
        if (onPhotoFragmentButtonClickListener == null){
            return;
        }
        onPhotoFragmentButtonClickListener.onPhotoFragmentButtonClicked(btnId);
    }

    /**
     * Its fields are null until prepare runs from onViewCreated.
     */
    protected static class ViewHolder {
        public ImageView imageView;
        public View deleteBtnView;

        void prepare(View view){
            imageView = (ImageView) view.findViewById(R.id.iv_image);
            deleteBtnView = view.findViewById(R.id.iv_delete);
        }
    }
}
