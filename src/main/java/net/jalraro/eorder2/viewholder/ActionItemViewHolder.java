/*
 * Inflates the action-item layout once and keeps references to its text fields, state images,
 * apply and cancel buttons, discount stepper and divider frames in public fields, so a list
 * adapter can fill and restyle a row without looking views up again. The constructor inflates the
 * layout and then calls prepare, which sets every field from the inflated tree. Callers then read
 * the fields directly.
 */
package net.jalraro.eorder2.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;

public class ActionItemViewHolder {

    public TextView description;

    public TextView dateTo;

    public TextView price;

    public TextView quantityLeft;

    public AdvancedImageView activeStateImg;

    public AdvancedImageView applyButtonImg;

    public AdvancedImageView cancelButtonImg;

    public Button apply;

    public Button cancel;

    public Button decreaseDiscountBtn;

    public Button increaseDiscountBtn;

    public FrameLayout applyBtnContainer;

    public FrameLayout cancelBtnContainer;

    public FrameLayout dividerTopLong;

    public FrameLayout dividerBottomLong;

    public FrameLayout dividerBottomIddle;

    public FrameLayout leftStateMarker;


    public EditText discount;

    public View discountView;


    public View main;

    /**
     * The layout is inflated with a null root. Its root layout parameters are therefore not
     * applied and the view is not attached anywhere, so the caller must add main to a parent
     * itself.
     */
    public ActionItemViewHolder(Context ctx){
        main = LayoutInflater.from(ctx).inflate(R.layout.ll_v3_action_item, null);
        prepare(main);
    }

    /**
     * Each lookup returns null when the id is not in the layout. Each cast throws
     * ClassCastException when the view at that id has another type, so these casts must match the
     * widget types in ll_v3_action_item.
     */
    private void prepare(View view){
        description = (TextView) view.findViewById(R.id.atv_description);

        dateTo = (TextView) view.findViewById(R.id.atv_date_to);

        price = (TextView) view.findViewById(R.id.atv_price);

        quantityLeft = (TextView) view.findViewById(R.id.atv_quantity_left);

        activeStateImg = (AdvancedImageView) view.findViewById(R.id.aiv_activated_state);

        applyButtonImg = (AdvancedImageView) view.findViewById(R.id.aiv_apply);

        cancelButtonImg = (AdvancedImageView) view.findViewById(R.id.aiv_cancel);

        apply = (Button) view.findViewById(R.id.abtn_apply);

        cancel = (Button) view.findViewById(R.id.abtn_cancel);

        decreaseDiscountBtn = (Button) view.findViewById(R.id.abtn_decrease_discount);

        increaseDiscountBtn = (Button) view.findViewById(R.id.abtn_increase_discount);

        applyBtnContainer = (FrameLayout) view.findViewById(R.id.fl_apply_button);

        cancelBtnContainer = (FrameLayout) view.findViewById(R.id.fl_cancel_button);

        dividerTopLong = (FrameLayout) view.findViewById(R.id.fl_divider_long_top);

        dividerBottomLong = (FrameLayout) view.findViewById(R.id.fl_divider_long_bottom);

        dividerBottomIddle = (FrameLayout) view.findViewById(R.id.fl_divider_iddle_bottom);

        leftStateMarker = (FrameLayout) view.findViewById(R.id.fl_left_state_marker);

        discount = (EditText) view.findViewById(R.id.et_discount);

        // Kept as a plain View, so any widget type at this id is accepted, and callers can use
        // only generic View operations on it, such as changing visibility.
        discountView = view.findViewById(R.id.ll_discount_view);

        main = view;
    }

}
