/*
 * Pages through image locations, showing one SmallPhotoFragment per page, and forwards each
 * fragment's button clicks, with the page position, to one listener. The listener is wired up in
 * three places: getItem() for new fragments, instantiateItem() for fragments restored from saved
 * state, and refreshFragmentListeners() for fragments found by tag. Fragments made by getItem()
 * are tracked, so notifyDataSetChanged() can push new image locations into them and dispose() can
 * detach them. getItemPosition() returns POSITION_NONE, so every notify makes the pager recreate
 * all pages.
 */
package net.jalraro.eorder2.ui.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.behavior.Disposable;
import net.jalraro.eorder2.fragment.PhotoFragment;
import net.jalraro.eorder2.fragment.SmallPhotoFragment;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.ViewUtils;

public class PhotosPagerAdapter extends FragmentStatePagerAdapter implements Disposable {

    /**
     * An owned copy of the locations. Replacing it does not refresh the pager, so call
     * notifyDataSetChanged() afterwards.
     */
    private final List<String> imageLocations = new ArrayList<>();
    /**
     * Fragments made by getItem(), in the order they were made. They are removed in destroyItem().
     * Fragments restored from saved state never pass through getItem(), so they are not in this
     * list.
     */
    private List<PhotoFragment> fragments = new ArrayList<>();
    private FragmentManager fragmentManager;
    private boolean editable;
    private OnPhotoImageButtonClickListener onPhotoImageButtonClickListener;

    public PhotosPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
    }

    @Override
    public Fragment getItem(final int position) {
        Bundle args = new Bundle();
        // The page reads its image, whether to show the delete button and its size from these
        // arguments. editable is read here, so setEditable() only affects pages created after it.
        args.putString("img_location", imageLocations.get(position));
        args.putBoolean("del_btn", editable);
        args.putInt("imgsize", 2);
        PhotoFragment fragment = new SmallPhotoFragment();
        fragment.setArguments(args);
        fragment.setOnPhotoFragmentButtonClickListener(new PhotoFragment.OnPhotoFragmentButtonClickListener() {
            @Override
            public void onPhotoFragmentButtonClicked(int fragmentId) {
                if(onPhotoImageButtonClickListener != null) {
                    onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, fragmentId);
                }
            }
        });
        fragments.add(fragment);
        return fragment;
    }

    /**
     * Restored fragments come back from saved state without a listener, so the listener is set on
     * every page the pager instantiates.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Object item = super.instantiateItem(container, position);
        ((PhotoFragment) item).setOnPhotoFragmentButtonClickListener(new PhotoFragment.OnPhotoFragmentButtonClickListener() {
            @Override
            public void onPhotoFragmentButtonClicked(int fragmentId) {
                if(onPhotoImageButtonClickListener != null) {
                    onPhotoImageButtonClickListener.onPhotoImageButtonClicked(position, fragmentId);
                }
            }
        });
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(final Object object) {
        // Marks every page as gone, so the pager destroys and re-creates each page on
        // notifyDataSetChanged().
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return imageLocations.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Pairs fragments by list index with locations by index, and stops at the shorter of the
        // two lists. The index is the page position only when fragments were created in page
        // order.
        for(int i = 0; i < imageLocations.size() && fragments.size() > i; ++i) {
            final PhotoFragment fragment = fragments.get(i);
            fragment.setImageLocation(imageLocations.get(i));
        }
        super.notifyDataSetChanged();
    }

    /**
     * Detaches all tracked fragments in one transaction. commitAllowingStateLoss lets this run
     * even after the host has saved its state. An empty list commits nothing.
     */
    @Override
    public void dispose() {
        if (CollectionUtils.isEmpty(fragments)) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (final Fragment fragment : fragments) {
            transaction.detach(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Looks up each page's fragment by the tag ViewUtils builds from resId and the position, and
     * skips positions with no fragment. The local copy of i gives the anonymous listener a final
     * value to report.
     */
    public void refreshFragmentListeners(int resId,FragmentManager manager) {
        for (int i=0; i < this.getCount(); i++){
            final int index = i;
            PhotoFragment oldFragment = (PhotoFragment)manager.findFragmentByTag(ViewUtils.getPagerAdapterPageFragmentTag(resId, i));
            if (oldFragment != null) {
                oldFragment.setOnPhotoFragmentButtonClickListener(new PhotoFragment.OnPhotoFragmentButtonClickListener() {
                    @Override
                    public void onPhotoFragmentButtonClicked(int fragmentId) {
                        if(onPhotoImageButtonClickListener != null) {
                            onPhotoImageButtonClickListener.onPhotoImageButtonClicked(index, fragmentId);
                        }
                    }
                });
            }
        }
    }

    public void setOnPhotoImageButtonClickListener(OnPhotoImageButtonClickListener _onPhotoImageButtonClickListener) {
        this.onPhotoImageButtonClickListener = _onPhotoImageButtonClickListener;
    }

    public void setImageLocations(List<String> imageLocations) {
        this.imageLocations.clear();
        this.imageLocations.addAll(imageLocations);
    }

    /**
     * Read when a page is created, so existing pages keep their old setting until they are
     * re-created.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public interface OnPhotoImageButtonClickListener {
        void onPhotoImageButtonClicked(int imagePosition, int fragmentId);
    }
}
