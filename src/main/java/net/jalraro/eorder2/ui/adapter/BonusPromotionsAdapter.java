/*
 * Supplies promotion rows to its NonRecyclableAdapter base, which is given the container view
 * group when the adapter is constructed. setPromotions copies the given promotions into the
 * adapter's own list, and getView inflates a fresh row for each position. The row title is the
 * promotion's description, or its id when there is none, prefixed with a green plus icon. The
 * details line shows "valid until" and the end date. When showTitle is set, position 0 also
 * inflates an actions title header straight into the parent ahead of the first promotion.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.StringUtils;

public class BonusPromotionsAdapter extends NonRecyclableAdapter
{
    private final Context ctx;
    
    private final List<Promotion> promotions = new ArrayList<Promotion>();
    
    private final LayoutInflater inflater;
    
    /**
     * Each adapter gets its own ISO date formatter, used only for the "valid until" date.
     */
    private final SimpleDateFormat promotionDateFormat = DateUtils
            .getNewIsoDateFormat();
    
    /**
     * A single span instance is built in the constructor and applied to every row title.
     */
    private final CharacterStyle PLUS_SIGN_SPAN;
    
    private boolean showTitle = false;
    
    public BonusPromotionsAdapter(ViewGroup llPromotions)
    {
        super(llPromotions);
        this.ctx = llPromotions.getContext();
        this.inflater = LayoutInflater.from(llPromotions.getContext());
        
        // create span
        final Drawable drawable = ctx.getResources().getDrawable(
                R.drawable.ic_plus_in_circle);
        // mutate() gives this drawable its own state, so the green color filter does not tint
        // other uses of the same drawable resource.
        drawable.mutate();
        drawable.setColorFilter(ctx.getResources().getColor(
                R.color.green_idle), PorterDuff.Mode.MULTIPLY);
        // ImageSpan sizes the image from the drawable's bounds, so without explicit bounds the
        // icon would have no size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        PLUS_SIGN_SPAN = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
    }
    
    public void setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
    }
    
    public boolean isShowTitle()
    {
        return showTitle;
    }
    
    /**
     * The list is cleared first, so a null or empty argument leaves the adapter with no
     * promotions.
     */
    public void setPromotions(List<Promotion> promotions)
    {
        this.promotions.clear();
        if (CollectionUtils.isEmpty(promotions))
        {
            return;
        }
        this.promotions.addAll(promotions);
    }
    
    // >>> NonRecyclableAdapter
    @Override
    public int getCount()
    {
        return promotions.size();
    }
    
    @Override
    public View getView(ViewGroup parent, int position)
    {
        // Inflating with attachToRoot true adds the header to parent and returns parent itself, so
        // the two lookups below search the whole parent for those ids.
        if (showTitle && position == 0)
        {
            // add Action
            final View vAction = inflater.inflate(
                    R.layout.ll_v3_actions_title, parent, true);
            vAction.findViewById(R.id.aiv_expand).setVisibility(View.GONE);
            vAction.findViewById(R.id.fl_vertical_divider).setVisibility(
                    View.GONE);
        }
        
        // add Promotion
        final Promotion p = getItem(position);
        // Inflated without attaching; the row is returned for the caller to add.
        View convertView = inflater.inflate(R.layout.list_item_bonus_promotion,
                parent, false);
        // prepare title view
        final ViewHolder holder = new ViewHolder();
        holder.prepare(convertView);
        // title
        final String promoId = p.getPromotionId();
        // Falls back to the promotion id when the description is empty.
        final String titleText = !StringUtils
                .isEmpty(p.getDescription()) ? p.getDescription() : promoId;
        // Two leading spaces are added and the span covers only index 0, so the icon replaces the
        // first space and the second leaves a gap; for example "Summer" becomes "  Summer" with
        // the icon at index 0.
        final Spannable span = new SpannableString("  " + titleText);
        span.setSpan(PLUS_SIGN_SPAN, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.title.setText(span, TextView.BufferType.SPANNABLE);
        // details
        final String detailsText = p.getDateTo() != null
                ? (ctx.getString(R.string.valid_until) + " " + promotionDateFormat
                        .format(p.getDateTo()))
                : "";
        holder.details.setText(detailsText);
        
        return convertView;
    }
    
    @Override
    public Promotion getItem(int position)
    {
        return promotions.get(position);
    }
    
    /**
     * Built fresh for every row and not stored on the view, since rows here are never reused.
     */
    private static class ViewHolder
    {
        TextView title;
        
        TextView details;
        
        void prepare(View ll)
        {
            this.title = (TextView) ll.findViewById(R.id.title);
            this.details = (TextView) ll.findViewById(R.id.details);
        }
    }
}
