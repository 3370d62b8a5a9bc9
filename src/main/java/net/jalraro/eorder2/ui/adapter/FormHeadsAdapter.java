/*
 * Builds one row per form head showing its name, hides the bottom divider on the last row, and
 * fades rows whose id is in the dimmed set. Row clicks go to an OnFormItemClickListener as the
 * form id. Form heads and dimmed ids are copied into the adapter's own lists by their setters, and
 * every getView inflates a new row, so no state carries over between positions. The adapter itself
 * is the click listener for every row and reads the form id back from the view tag.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.data.dao.FormDao;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.Utils;

public class FormHeadsAdapter extends NonRecyclableAdapter implements View.OnClickListener {

    private final List<FormDao.FormHead> formHeads = new ArrayList<>();
    /**
     * Looked up with a linear contains call for each row built.
     */
    private final List<String> dimmedFormIds = new ArrayList<>();
    private OnFormItemClickListener onFormItemClickListener;

    private final LayoutInflater inflater;

    public FormHeadsAdapter(ViewGroup parent) {
        super(parent);
        inflater = LayoutInflater.from(parent.getContext());
    }

    /**
     * Null or empty input leaves no rows; nothing is notified, so the caller must refresh.
     */
    public void setFormHeads(List<FormDao.FormHead> formHeads) {

        this.formHeads.clear();
        if (Utils.isCollectionEmpty(formHeads)) {
            return;
        }
        this.formHeads.addAll(formHeads);
    }

    public void setDimmedFormIds(Collection<String> formIds) {

        this.dimmedFormIds.clear();
        if (Utils.isCollectionEmpty(formIds)) {
            return;
        }
        this.dimmedFormIds.addAll(formIds);
    }

    public void setOnFormItemClickListener(OnFormItemClickListener onFormItemClickListener) {
        this.onFormItemClickListener = onFormItemClickListener;
    }

    @Override
    public int getCount() {
        return formHeads.size();
    }

    @Override
    public View getView(ViewGroup parent, int position) {

        // A fresh inflation per call means the divider and alpha changes below never need undoing.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.prepare(inflater.inflate(
                R.layout.ll_form_head_item, parent, false
        ));

        FormDao.FormHead formHead = getItem(position);
        boolean isFormDimmed = isFormDimmed(formHead.id);


        viewHolder.formName.setText(formHead.name);

        // Only the final row loses its bottom divider, so no line hangs below the list.
        if (isLastItem(position)) {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // The form id is stored under TAG_ID on the clickable content, which onClick reads back.
        viewHolder.content.setTag(R.id.TAG_ID, formHead.id);

        viewHolder.content.setOnClickListener(this);

        if( isFormDimmed ){
            // Dimmed rows draw at 40 percent opacity but stay clickable.
            viewHolder.main.setAlpha(0.4f);
        }

        return viewHolder.main;
    }

    @Override
    public FormDao.FormHead getItem(int position) {
        return formHeads.get(position);
    }

    @Override
    public void onClick(View v) {

        // Relies on each content view carrying a String under TAG_ID, as getView sets.
        String formId = (String) v.getTag(R.id.TAG_ID);
        fireOnFormItemClickListener(formId);
    }

    private void fireOnFormItemClickListener(String formId) {
        // With no listener set, clicks are dropped.
        if (onFormItemClickListener != null) {
            onFormItemClickListener.onFormItemClicked(formId);
        }
    }

    private boolean isFormDimmed(String formId) {
        return dimmedFormIds.contains(formId);
    }

    private class ViewHolder {

        public AdvancedImageView formImage;
        public AdvancedTextView formName;
        public View divider;
        public View content;
        public View main;

        /**
         * The views are looked up once, from the freshly inflated row.
         */
        private void prepare(View main) {

            this.main = main;
            formImage = (AdvancedImageView) main.findViewById(R.id.aiv_form_type);
            formName = (AdvancedTextView) main.findViewById(R.id.atv_form_name);
            divider = main.findViewById(R.id.fl_divider_iddle_bottom);
            content = main.findViewById(R.id.ll_content);
        }
    }

    public interface OnFormItemClickListener {

        void onFormItemClicked(String formId);
    }
}
