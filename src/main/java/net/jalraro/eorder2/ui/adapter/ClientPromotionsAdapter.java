/*
 * Lists promotions for a client and runs in one of two modes. In normal mode, tapping a row hands
 * its promotion to the click listener. In check mode, tapping toggles the row's checkbox, and
 * checked promotions are tracked as a set of promoId values that outlives view recycling. Each row
 * shows the description or id, an optional valid-until date and a coloured letter marking the
 * promotion as personal or common.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.ui.widget.LetterView;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.ViewUtils;

public class ClientPromotionsAdapter extends BaseAdapter {

    /**
     * A plain data holder for one promotion row. dateTo is optional, and promoId is the key used
     * for checking.
     */
    public static class ClientPromotion {

        public String promoId;
        public Date dateTo;
        public boolean isPersonalPromo;
        public String description;

    }

    public static interface OnPromotionItemClickListener {
        void onPromotionItemClicked(ClientPromotion promotion);
    }

    private final List<ClientPromotion> promotions = new ArrayList<>();
    private final DateFormat dateFormat = DateUtils.getNewIsoDateFormat();

    private boolean checkMode = false;
    /**
     * Checks are keyed by promoId, so promotions that share an id are checked and unchecked
     * together.
     */
    private Set<String> checkedPromotions = new HashSet<>();

    private OnPromotionItemClickListener onPromotionItemClickListener;

    /**
     * One shared listener serves every row. It finds the row's holder in the view's plain tag and
     * its promotion under TAG_ITEM. In check mode, toggling the checkbox fires
     * onCheckBoxChangedListener, and that listener updates the set.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ClientPromotionsAdapter.ViewHolder holder = (ClientPromotionsAdapter.ViewHolder) view.getTag();
            if (isCheckMode()) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            } else {
                if (onPromotionItemClickListener != null) {
                    ClientPromotion promotion = (ClientPromotion) view.getTag(R.id.TAG_ITEM);
                    onPromotionItemClickListener.onPromotionItemClicked(promotion);
                }
            }
        }
    };
    private CompoundButton.OnCheckedChangeListener onCheckBoxChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The promotion comes from the checkbox tag, which getView sets before attaching this
            // listener.
            ClientPromotion promotion = (ClientPromotion) compoundButton.getTag();
            if (isChecked) {
                checkedPromotions.add(promotion.promoId);
            } else {
                checkedPromotions.remove(promotion.promoId);
            }
        }
    };


    public void setOnPromotionItemClickListener(OnPromotionItemClickListener onPromotionItemClickListener) {
        this.onPromotionItemClickListener = onPromotionItemClickListener;
    }

    public void setPromotions(Collection<ClientPromotion> promotions) {
        this.promotions.clear();
        if (CollectionUtils.isEmpty(promotions)) return;
        this.promotions.addAll(promotions);
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    /**
     * Switching modes drops every check, while setting the current mode again keeps them.
     */
    public void setCheckMode(boolean checkMode) {
        if (this.checkMode != checkMode) {
            checkedPromotions.clear();
        }
        this.checkMode = checkMode;
    }

    /**
     * checkAll and uncheckAll change only the set, so visible checkboxes update after the caller
     * calls notifyDataSetChanged. checkAll does not depend on check mode.
     */
    public void checkAll() {
        checkedPromotions.clear();
        for (ClientPromotion promotion : promotions) {
            checkedPromotions.add(promotion.promoId);
        }
    }

    public void uncheckAll() {
        checkedPromotions.clear();
    }

    /**
     * Returns a copy in HashSet order, which is not the list order.
     */
    public List<String> getCheckedPromotionIds() {
        return new ArrayList<>(checkedPromotions);
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public ClientPromotion getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClientPromotion promotion = getItem(position);

        View view;
        ClientPromotionsAdapter.ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.list_item_client_promo, parent, false);
            holder = new ClientPromotionsAdapter.ViewHolder();
            holder.prepare(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ClientPromotionsAdapter.ViewHolder) view.getTag();
        }

        // The promotion is stored under its own key because the plain tag already holds the
        // ViewHolder.
        view.setTag(R.id.TAG_ITEM, promotion);

        ViewUtils.setVisibility(holder.checkBox, isCheckMode());
        holder.checkBox.setTag(promotion);
        // The listener is detached before setChecked, so rebinding a recycled row does not add or
        // remove ids from the set.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedPromotions.contains(promotion.promoId));
        holder.checkBox.setOnCheckedChangeListener(onCheckBoxChangedListener);

        view.setOnClickListener(onItemClickListener);

        // A missing or empty description falls back to promoId.
        String title = !StringUtils.isEmpty(promotion.description) ? promotion.description : null;
        title = StringUtils.isEmpty(title) ? promotion.promoId : title;
        holder.title.setText(title);

        if (promotion.dateTo != null) {
            String details = parent.getContext().getString(R.string.valid_until) + ": " + dateFormat.format(promotion.dateTo);
            holder.details.setText(details);
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        if (promotion.isPersonalPromo) {
            // The badge shows the first character of the localized "personal" or "common" string,
            // green for personal and orange for common.
            holder.letterView.setText(parent.getContext().getString(R.string.personal).substring(0, 1));
            holder.letterView.setColor(parent.getContext().getResources().getColor(R.color.green_idle));
        } else {
            holder.letterView.setText(parent.getContext().getString(R.string.common).substring(0, 1));
            holder.letterView.setColor(parent.getContext().getResources().getColor(R.color.orange));
        }

        return view;
    }

    private static class ViewHolder {

        TextView title;
        TextView details;
        LetterView letterView;
        CheckBox checkBox;

        void prepare(View view) {
            title = (TextView) view.findViewById(R.id.title);
            details = (TextView) view.findViewById(R.id.details);
            letterView = (LetterView) view.findViewById(R.id.letter_view);
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
        }

    }

}
