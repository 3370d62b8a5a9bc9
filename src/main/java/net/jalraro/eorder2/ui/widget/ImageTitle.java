/*
 * Builds a row made of an image, a title and a description, with the initial content taken from
 * XML attributes. Each constructor stores the context and the attribute set, then init sets this
 * view's own layout params, reads the attributes and inflates the layout before filling the three
 * child views. The getters expose those children so callers can change them after construction.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class ImageTitle extends LinearLayout {

    private final AttributeSet attributeSet;
    private TypedArray typedArray;

    private final Context context;
    private ImageView imageView;
    private TextView titleView;

    private int imageDrawableRes;
    private String titleText;
    private TextView descriptionView;
    private String descriptionText;

    public ImageTitle(Context context) {
        super(context);
        this.context = context;
        attributeSet = null;
        init();
    }

    public ImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        attributeSet = attrs;
        init();
    }

    public ImageTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        attributeSet = attrs;
        init();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    private void init() {
        // Fills the width and takes weight 1 inside a LinearLayout parent. A parent that adds this
        // view with its own params replaces these.
        LayoutParams imageTitleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageTitleParams.weight = 1;
        this.setLayoutParams(imageTitleParams);
        // initFields must run before initView, because initView reads the resource id and the
        // texts that initFields stores.
        initFields();
        initView();
    }

    private void initFields() {
        // The array is used only inside this method and is recycled in finally, even if a read
        // throws.
        typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.ImageTitle, 0, 0);
        try {
            // indices into R.styleable.ImageTitle
            imageDrawableRes = typedArray.getResourceId(1, 0);
            titleText = typedArray.getString(2);
            descriptionText = typedArray.getString(0);
        } finally {
            typedArray.recycle();
        }
    }

    private void initView() {
        // With this as the root, the layout is attached and this view is returned. The lookups on
        // root and on this therefore search the same tree.
        View root = LayoutInflater.from(context).inflate(R.layout.item_image_title, this);
        imageView = (ImageView) root.findViewById(R.id.iv_image);
        imageView.setImageResource(imageDrawableRes);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        titleView.setText(titleText);
        descriptionView = (TextView) this.findViewById(R.id.tv_description);
        descriptionView.setText(descriptionText);
    }
}
