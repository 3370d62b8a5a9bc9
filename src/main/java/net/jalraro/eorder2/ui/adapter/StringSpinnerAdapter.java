/*
 * Spinner adapter over a list of strings. The collapsed view shows the selected string with an
 * arrow icon whose color, and the text's strike-through, follow the enabled flag; drop-down rows
 * are recycled and get 10dp top and bottom padding plus a configurable right padding. Setters only
 * store values, which take effect on the next getView or getDropDownView call.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Count and items come from names, not from the ArrayAdapter's own storage, which is never filled.
 */
public class StringSpinnerAdapter extends ArrayAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<String> names = new ArrayList<>();
    private final ViewHolder viewHolder = new ViewHolder();
    private final int textViewPadding;
    /**
     * Affects only appearance; isEnabled() takes no position, so it is not ArrayAdapter's
     * isEnabled(int).
     */
    private boolean enabled = true;
    private int textRightPadding;
    /**
     * -1 means keep the gravity from the layout.
     */
    private int spinnerTextGravity = -1;

    public StringSpinnerAdapter(Context context) {
        super(context, R.layout.spinner_item_string);

        this.context = context;
        inflater = LayoutInflater.from(context);
        textViewPadding = (int) Utils.convertDpToPixel(10.0f, context);
    }

    public void setSpinnerTextGravity(int spinnerTextGravity) {
        this.spinnerTextGravity = spinnerTextGravity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextRightPadding(int textRightPadding) {
        this.textRightPadding = textRightPadding;
    }

    /**
     * The list must not be null, since addAll is called on it directly.
     */
    public void setNames(List<String> names) {
        this.names.clear();
        this.names.addAll(names);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call; convertView is not reused.
        View view = inflater.inflate(R.layout.view_spinner, parent, false);

        AdvancedImageView spinnerMore = (AdvancedImageView) view.findViewById(R.id.more_img);

        if (enabled) {
            spinnerMore.setMaskColor(ContextCompat.getColor(context, R.color.green_idle));
        } else {
            spinnerMore.setMaskColor(ContextCompat.getColor(context, R.color.gray_pvm));
        }

        TextView textView = (TextView) view.findViewById(R.id.atv_text);

        if (spinnerTextGravity != -1) {
            textView.setGravity(spinnerTextGravity);
        }

        // A disabled spinner still shows the name, but struck through.
        if (enabled) {
            textView.setText(names.get(position));
        } else {
            TextViewUtils.strikeText(textView, names.get(position));
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v;

        ViewHolder holder;

        if (convertView == null) {
            v = inflater.inflate(R.layout.spinner_item_string, parent, false);

            holder = new ViewHolder();

            holder.prepare(v);

            v.setTag(holder);
        } else {
            v = convertView;

            holder = (ViewHolder) convertView.getTag();
        }

        String item = names.get(position);

        holder.name.setText(item);

        // Left padding stays as the layout set it, top and bottom use the 10dp value and right
        // uses the setter's value, 0 by default.
        holder.name.setPadding(holder.name.getPaddingLeft(),
                textViewPadding,
                textRightPadding,
                textViewPadding);

        return v;
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    private class ViewHolder {
        AdvancedTextView name;

        private void prepare(View view) {
            name = (AdvancedTextView) view.findViewById(R.id.atv_text);
        }
    }
}
