/*
 * A FrameLayout that shows one of two stacked panels for a visit: the front panel while not
 * started and the back panel once started. It inflates its layout into itself, binds the start and
 * end buttons and both panels through a ViewHolder, and forwards each button click to an optional
 * listener tagged with BUTTON_START or BUTTON_END. Clicks change nothing on their own. setStarted
 * is the only way to switch panels, so whoever handles the listener must call it to flip the view.
 */
package net.jalraro.eorder2.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.jalraro.eorder2.R;

public class VisitNotificationView extends FrameLayout {

    /**
     * Codes passed as buttonType so a single listener can tell the two buttons apart.
     */
    public static final int BUTTON_START = 1;
    public static final int BUTTON_END = 2;

    private static class ViewHolder {
        View startButton;
        View endButton;

        View frontView;
        View backView;

        void prepare(View root) {
            startButton = root.findViewById(R.id.start_visit);
            endButton = root.findViewById(R.id.end_visit);
            frontView = root.findViewById(R.id.fl_front);
            backView = root.findViewById(R.id.fl_back);
        }

    }

    public interface OnVisitNotificationViewButtonClickedListener {
        void onVisitNotificationViewButtonClicked(View view, int buttonType);
    }

    private final ViewHolder holder = new ViewHolder();

    private OnVisitNotificationViewButtonClickedListener onVisitNotificationViewButtonClickedListener;

    /**
     * False by default, so a new view shows the front panel.
     */
    private boolean started = false;

    public VisitNotificationView(Context context) {
        super(context);
        init();
    }

    public VisitNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisitNotificationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VisitNotificationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setOnVisitNotificationViewButtonClickedListener(OnVisitNotificationViewButtonClickedListener onVisitNotificationViewButtonClickedListener) {
        this.onVisitNotificationViewButtonClickedListener = onVisitNotificationViewButtonClickedListener;
    }

    public void setStarted(boolean started) {
        this.started = started;
        refreshViewVisibility();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_visit_notification, this, true);
        // Lookups run on this view, which holds the inflated children because inflate attached
        // them.
        holder.prepare(this);
        registerListeners();
        // Applied once here so the panels match started before any setStarted call.
        refreshViewVisibility();
    }

    private void registerListeners() {
        holder.startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onVisitNotificationViewButtonClickedListener != null) {
                    // The whole notification view is reported as the view argument, not the tapped
                    // button.
                    onVisitNotificationViewButtonClickedListener.onVisitNotificationViewButtonClicked(VisitNotificationView.this, BUTTON_START);
                }
            }
        });

        holder.endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onVisitNotificationViewButtonClickedListener != null) {
                    onVisitNotificationViewButtonClickedListener.onVisitNotificationViewButtonClicked(VisitNotificationView.this, BUTTON_END);
                }
            }
        });
    }

    private void refreshViewVisibility() {
        // Exactly one panel is visible: started hides the front and shows the back, and not
        // started does the reverse.
        holder.frontView.setVisibility(started ? GONE : VISIBLE);
        holder.backView.setVisibility(started ? VISIBLE : GONE);
    }
}
