// Stand-in for ScaleImageView of the subsampling scale image view library (com.davemorrissey.labs.subscaleview):
// the served versions have no class of that name; this project only sets a bitmap on it.
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image whole, scaled to fit and centred.
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }
}
