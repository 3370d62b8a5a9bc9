/*
 * A FrameLayout holding a notification with a pin-GPS button, a cancel button and two stacked
 * panels, of which exactly one is shown. Every constructor runs init, which inflates the layout,
 * finds the views, wires the two click handlers and sets panel visibility from showProgressView.
 * Each click is passed to one optional listener together with this view and a BUTTON_ constant.
 * showProgressView(true) hides the front panel and shows the back one; false reverses that.
 */
package net.jalraro.eorder2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.jalraro.eorder2.R;

public class NotificationPinGpsLocation extends FrameLayout {

    /**
     * Passed as the button argument of onNotificationButtonClicked, so one listener can tell the
     * two buttons apart.
     */
    public static final int BUTTON_PIN_GPS = 1;
    public static final int BUTTON_CANCEL = 2;

    private View pinGpsLocationButton;
    private View cancelButton;
    private View frontView;
    private View backView;

    private OnNotificationButtonClickedListener onNotificationButtonClickedListener;

    /**
     * Starts false, so the front panel is visible after init.
     */
    private boolean showProgressView = false;

    public NotificationPinGpsLocation(Context context) {
        super(context);
        init();
    }

    public NotificationPinGpsLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationPinGpsLocation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public NotificationPinGpsLocation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setOnNotificationButtonClickedListener(OnNotificationButtonClickedListener onNotificationButtonClickedListener) {
        this.onNotificationButtonClickedListener = onNotificationButtonClickedListener;
    }

    public void showProgressView(boolean show) {
        showProgressView = show;

        refreshViewVisibility();
    }

    private void init() {
        // Attaching to this lets the findViewById calls in findViews reach the inflated children.
        LayoutInflater.from(getContext()).inflate(R.layout.view_notification_pin_gps, this, true);

        // The order matters: registerListeners and refreshViewVisibility dereference the fields
        // that findViews fills.
        findViews();
        registerListeners();

        refreshViewVisibility();
    }

    private void findViews() {
        pinGpsLocationButton = findViewById(R.id.aiv_pin_gps);
        cancelButton = findViewById(R.id.tv_cancel);
        frontView = findViewById(R.id.fl_front);
        backView = findViewById(R.id.fl_back);
    }

    private void registerListeners() {
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; clicks made before it is set are dropped.
                if (onNotificationButtonClickedListener != null) {
                    onNotificationButtonClickedListener.onNotificationButtonClicked(NotificationPinGpsLocation.this, BUTTON_CANCEL);
                }
            }
        });

        pinGpsLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onNotificationButtonClickedListener != null) {
                    onNotificationButtonClickedListener.onNotificationButtonClicked(NotificationPinGpsLocation.this, BUTTON_PIN_GPS);
                }
            }
        });
    }

    private void refreshViewVisibility() {
        // GONE rather than INVISIBLE, so the hidden panel takes no space in the frame.
        frontView.setVisibility(showProgressView ? GONE : VISIBLE);
        backView.setVisibility(showProgressView ? VISIBLE : GONE);
    }

    public interface OnNotificationButtonClickedListener {
        public void onNotificationButtonClicked(View source, int button);
    }
}
