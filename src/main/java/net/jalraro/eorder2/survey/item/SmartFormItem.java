/*
 * A form item base that also keeps the label TextView given at construction and exposes it through
 * getLabelView.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.TextView;

public abstract class SmartFormItem<T> extends BaseFormItem<T> {

    private TextView labelView;

    public SmartFormItem(int id, ViewGroup rootView, TextView labelView) {
        super(id, rootView);

        this.labelView = labelView;

    }

    public TextView getLabelView() {
        return labelView;
    }

}
