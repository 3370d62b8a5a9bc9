/*
 * Shows a title and message from the arguments above a drawable that Picasso scales. The views are
 * found in onViewCreated and the texts are set once there, while the image is loaded again on
 * every onResume with a height based on the screen height and orientation. The arguments are
 * expected to hold all three keys.
 */
package net.jalraro.eorder2.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.Utils;

/**
 * Fragment showing an image with a title and a message
 */
public class ShowCaseFragment extends Fragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_IMG_RES_ID = "img_res_id";
    private final ViewHolder viewHolder = new ViewHolder();

    /* Overridden methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_showcase, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewHolder.prepare(view);
        prepareTextViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getInt returns 0 when the key is missing.
        int resourceId = getArguments().getInt(ARG_IMG_RES_ID);

        // resize image to take up appropriate amount of space considering screen size
        int orientation = getResources().getConfiguration().orientation;
        int requiredHeight = Utils.getDisplayMetrics(getActivity()).heightPixels;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the image gets the screen height divided by 1.6: 1920 px gives 1200 px.
            // In landscape it gets the full screen height.
            requiredHeight = (int) ((double)requiredHeight / 1.6);
        }

        // A width of 0 makes Picasso keep the aspect ratio while it scales to the required height.
        Picasso.get().load(resourceId).resize(0, requiredHeight).into(viewHolder.imageView);
    }

    /**
     * Initialize displayer  based on data provided in arguments
     */
    protected void prepareTextViews() {
        this.viewHolder.title.setText(getArguments().getString(ARG_TITLE));
        this.viewHolder.message.setText(getArguments().getString(ARG_MESSAGE));
    }

    private static class ViewHolder {

        private TextView title;
        private TextView message;
        private ImageView imageView;

        private void prepare(View view) {
            this.title = (TextView) view.findViewById(R.id.tv_title);
            this.message = (TextView) view.findViewById(R.id.tv_message);
            this.imageView = (ImageView) view.findViewById(R.id.iv_image);
        }
    }
}
