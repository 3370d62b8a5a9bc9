/*
 * Builds a row with an optional image, title, description and check box. The checked state lives
 * in the isChecked field and is copied onto the CheckBox. Construction reads the styled
 * attributes, inflates the layout, applies the values, and wires click handling only when the
 * check box is enabled. Each click on the row or the box toggles the state and reports the new
 * value to the listener, while setChecked changes the state without telling it.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class CheckBoxImageTitle extends LinearLayout implements View.OnClickListener {

    /**
     * Kept so init can read the XML attributes after the super constructor runs. It is null for
     * the code-only constructor, and then the defaults in initFields apply.
     */
    private final AttributeSet attributeSet;
    private TypedArray typedArray;
    private int imageDrawableRes;
    private String titleText;
    private String descriptionText;
    private boolean isCheckBox;
    private boolean isChecked;
    private View mainView;
    private OnStateChangedListener onStateChangedListener;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private CheckBox checkBox;

    public CheckBoxImageTitle(Context context) {
        super(context);
        attributeSet = null;
        init();
    }

    public CheckBoxImageTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributeSet = attrs;
        init();
    }

    public CheckBoxImageTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributeSet = attrs;
        init();
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
        refreshTitleView();
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
        refreshDescriptionView();
    }

    public int getImageDrawableRes() {
        return imageDrawableRes;
    }

    public void setImageDrawableRes(int imageDrawableRes) {
        this.imageDrawableRes = imageDrawableRes;
        // Only the picture changes; if drawViews hid the image view because no image was set at
        // construction, it stays hidden.
        imageView.setImageResource(imageDrawableRes);
    }

    public boolean isItCheckBox() {
        return isCheckBox;
    }

    /**
     * Only the box's visibility changes here; click listeners are neither added nor removed.
     */
    public void setCheckBox(boolean isCheckBox) {
        this.isCheckBox = isCheckBox;

        if (isCheckBox) {
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setVisibility(GONE);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        // Clickability is tied to listener wiring: true sets this as the click handler of both the
        // row and the box, and false removes both.
        if (clickable) {
            registerClickListeners();
        } else {
            unregisterClickListeners();
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        refreshCheckBox();
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public interface OnStateChangedListener {
        public void onStateChanged(View view, boolean state);
    }

    @Override
    public void onClick(View v) {
        // A click on the CheckBox toggles the box itself first; refreshCheckBox then sets the box
        // to match the flipped field, so the two agree.
        isChecked = !isChecked;
        refreshCheckBox();

        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(this, isChecked);
        }
    }

    private void init() {
        // Order matters: attributes must be read before the views are drawn, and the views must
        // exist before drawViews and registerClickListeners use them.
        initFields();
        initViews();
        drawViews();

        if (isCheckBox) {
            registerClickListeners();
        }
    }

    private void initFields() {
        typedArray = getContext().getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.CheckBoxImageTitle, 0, 0);
        try {
            // Indices follow the CheckBoxImageTitle styleable. A missing image gives 0 (no image),
            // missing strings give null (hidden text), and the check box defaults to shown.
            imageDrawableRes = typedArray.getResourceId(1, 0);
            titleText = typedArray.getString(3);
            descriptionText = typedArray.getString(0);
            isCheckBox = typedArray.getBoolean(2, true);
        } finally {
            typedArray.recycle();
        }
    }

    private void initViews() {
        // Inflating into this returns this, so the inner frame is looked up to get the view that
        // takes row clicks.
        mainView = LayoutInflater.from(getContext()).inflate(R.layout.check_box_item, this);
        mainView = mainView.findViewById(R.id.fl_check_box_main);
        imageView = (ImageView) mainView.findViewById(R.id.image);
        titleTextView = (TextView) mainView.findViewById(R.id.tv_title);
        descriptionTextView = (TextView) mainView.findViewById(R.id.description);
        checkBox = (CheckBox) mainView.findViewById(R.id.check_box);
    }

    private void drawViews() {
        // A resource id of 0 means no image, so the image view is hidden.
        if (imageDrawableRes != 0) {
            imageView.setImageResource(imageDrawableRes);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        refreshTitleView();
        refreshDescriptionView();

        if (isCheckBox) {
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setVisibility(GONE);
        }
    }

    private void registerClickListeners() {
        checkBox.setClickable(true);
        mainView.setClickable(true);
        mainView.setOnClickListener(this);
        checkBox.setOnClickListener(this);
    }

    private void unregisterClickListeners() {
        mainView.setOnClickListener(null);
        checkBox.setOnClickListener(null);
        checkBox.setClickable(false);
        mainView.setClickable(false);
    }

    private void refreshCheckBox() {
        checkBox.setChecked(isChecked);
    }

    private void refreshTitleView() {
        // Only null hides the title; an empty string keeps it visible.
        if (titleText != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(titleText);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    private void refreshDescriptionView() {
        if (descriptionText != null) {
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(descriptionText);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
    }
}
