/*
 * Keeps the check boxes of a multi-select field and reports the texts of the checked ones, in list
 * order, as its result. Enabling or disabling the item applies to the base item and to every box.
 */
package net.jalraro.eorder2.survey.item;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.data.survey.BasicFieldResult;
import net.jalraro.eorder2.data.survey.FieldResult;

public class MultipleCategoryFormItem extends SmartFormItem<List<String>> {
    private List<CheckBox> checkBoxes;

    public MultipleCategoryFormItem(int downstreamFieldId, ViewGroup root, TextView labelView,
                                    List<CheckBox> checkBoxes) {
        super(downstreamFieldId, root, labelView);

        this.checkBoxes = checkBoxes;
    }

    @Override
    public FieldResult<List<String>> getResult() {
        return new BasicFieldResult<>(getCheckedCheckBoxValues());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (CheckBox checkBox : checkBoxes) {
            checkBox.setEnabled(enabled);
        }
    }

    /**
     * Values are the boxes' visible texts, so the result holds the labels exactly as they are
     * shown.
     */
    private List<String> getCheckedCheckBoxValues() {
        List<String> result = new ArrayList<>();

        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                result.add(checkBox.getText().toString());
            }
        }

        // When no box is checked, the result wraps null rather than an empty list.
        return result.isEmpty() ? null : result;
    }
}
