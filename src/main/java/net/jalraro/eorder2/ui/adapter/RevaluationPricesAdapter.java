/*
 * Fills two LinearLayouts directly with rows for prices and promotions instead of serving an
 * Android list view. findItemsToDisplay wraps every price and then every promotion in an
 * ItemContainer and sorts them by the comparator, highest best value first. draw then builds one
 * view per position: position 0 is a title row placed in the title layout, and the rest go to the
 * visible actions layout. The constructor runs this once while the lists are still empty, so after
 * setPrices, setPromotions, setBasePrice or setVatPercent the caller must call
 * notifyDataSetChanged to rebuild and redraw. Apply buttons forward the chosen price or promotion
 * to the optional listeners.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.entity.data.AbsPrice;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.ActionItemViewHolder;
import net.jalraro.eorder2.viewholder.PriceItemViewHolder;

public class RevaluationPricesAdapter {

	/**
	 * Differences are scaled by 1000 before the comparator truncates them to int, so values
	 * differing by 0.001 or more still sort apart; smaller differences compare as equal.
	 */
	public static final BigDecimal MULTIPLIER = new BigDecimal(1000);
	private NumberFormat priceNumberFormat;
	private LinearLayout actionstitleLayout, visibleActionsLayout;
	private LayoutInflater inflater;
	private CustomActivity activity;
	private List<Price> prices;
	private List<Promotion> promotions;
	private SimpleDateFormat dateFormat;
	private List<ItemContainer> allItems;
	/**
	 * Stays zero until setBasePrice is called, and it feeds the displayed prices, promotion
	 * special prices and promotion discounts used for sorting.
	 */
	private BigDecimal basePrice = BigDecimal.ZERO;
	private BigDecimal vatPercent = BigDecimal.ZERO;

	private OnPromotionActionListener onPromotionActionListener;
	private OnPriceChangedListener onPriceChangedListener;
	private OnDiscountChangedListener onDiscountChangedListener;

	private Utils utils;
	/**
	 * Makes the container visible and looks up its two child layouts, and promotion expiry dates
	 * use the date format from the activity settings.
	 */
	public RevaluationPricesAdapter(CustomActivity activityContext, LinearLayout mainContainer) {
		mainContainer.setVisibility(View.VISIBLE);
		visibleActionsLayout = (LinearLayout) mainContainer.findViewById(R.id.visible_action_items);
		actionstitleLayout = (LinearLayout) mainContainer.findViewById(R.id.actions_title_layout);
		this.activity = activityContext;
		this.prices = new ArrayList<Price>();
		this.priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();
		this.inflater = activity.getLayoutInflater();
		this.allItems = new ArrayList<ItemContainer>();
		this.promotions = new ArrayList<Promotion>();
		this.utils = Utils.getInstance();

		this.dateFormat = new SimpleDateFormat(activity.getSettings().getDateFormat());

		findItemsToDisplay();
		draw();
	}

	public NumberFormat getPriceNumberFormat() {
		return priceNumberFormat;
	}


	public void setPriceNumberFormat(NumberFormat priceNumberFormat) {
		this.priceNumberFormat = priceNumberFormat;
	}


	public OnPromotionActionListener getOnPromotionActionListener() {
		return onPromotionActionListener;
	}

	public void setOnPromotionActionListener(
			OnPromotionActionListener onPromotionActionListener) {
		this.onPromotionActionListener = onPromotionActionListener;
	}

	public OnPriceChangedListener getOnPriceChangedListener() {
		return onPriceChangedListener;
	}

	public void setOnPriceChangedListener(
			OnPriceChangedListener onPriceChangedListener) {
		this.onPriceChangedListener = onPriceChangedListener;
	}

	public OnDiscountChangedListener getOnDiscountChangedListener() {
		return onDiscountChangedListener;
	}

	public void setOnDiscountChangedListener(
			OnDiscountChangedListener onDiscountChangedListener) {
		this.onDiscountChangedListener = onDiscountChangedListener;
	}

	/**
	 * Gets the promotions and prices visible by the adapter
	 * 
	 */
	public List<ItemContainer> getVisibleItems(){
		// Returns the internal list itself, which is cleared and refilled on every
		// notifyDataSetChanged.
		return allItems;
	}
	
	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	public List<Promotion> getPromotions() {
		// A null list is replaced with a new empty one, so callers always get a list they can add
		// to.
		if ( promotions == null){
			promotions = new ArrayList<Promotion>();
		}
		return promotions;
	}

	public void setPrices(List<Price> prices) {
		// Stores the given list reference, so changes to it appear at the next
		// notifyDataSetChanged.
		this.prices = prices;
	}


	private void addAllItems(List<? extends Object> items){
		for (Object o : items) {
			allItems.add(new ItemContainer(o));
		}

	}

	public void setBasePrice(BigDecimal basePrice) {
		this.basePrice = basePrice;
	}

	public void setVatPercent(BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	private void draw() {
		View child;
		// getCount includes the title row, so index 0 is the title that goes into the title
		// layout, and each later index is one item row.
		for (int i = 0; i < getCount(); i++) {
			child = getView(i, null);
			if (i > 0)
				visibleActionsLayout.addView(child);
			else
				actionstitleLayout.addView(child);
		}
		// The title layout is hidden when there are no prices and no promotions.
		if ((prices.size() + promotions.size()) < 1)
			actionstitleLayout.setVisibility(LinearLayout.GONE);
		else
			actionstitleLayout.setVisibility(LinearLayout.VISIBLE);
	}

	public int getCount() {
		// Returns zero when there are no items, so no lone title row is drawn; otherwise the size
		// plus one, e.g. 2 prices and 1 promotion give 4.
		return (allItems == null || allItems.size() <= 0) ? 0
				: allItems.size() + 1;
	}

	public ItemContainer getItem(int position) {
		// Shifts the position down by one to skip the title row, so this must not be called with
		// position 0.
		return allItems.get(position - 1);
	}

	/**
	 * Builds the view for the given position; position 0 is the title row.
	 * 
	 * @param position
	 * @param convertView
	 * @return the view to display the item on the given position
	 */
	public View getView(int position, View convertView) {
		View v = convertView;
		// Position 0 is the title row, with its divider and expand icon hidden.
		if (position == 0) {
			v = inflater.inflate(R.layout.ll_v3_actions_title, null);
			View dividerView = v.findViewById(R.id.fl_vertical_divider);
			View expandIcon = v.findViewById(R.id.aiv_expand);
			dividerView.setVisibility(View.GONE);
			expandIcon.setVisibility(View.GONE);
		} else {
			// Only items whose runtime class is exactly Price or Promotion get a row built here.
			if (getItem(position).item.getClass().equals(Price.class)) {
				final Price price = (Price) getItem(position).item;

				PriceItemViewHolder priceViewHolder = new PriceItemViewHolder(activity);
				v = priceViewHolder.main;

				priceViewHolder.price.setVisibility(View.VISIBLE);
				priceViewHolder.description.setText(activity.getString(R.string.buying) + ": "
						+ utils.formatQuantity(price.getSellQuantity()));
				priceViewHolder.quantityMissing.setVisibility(View.GONE);
				// Passes the base price and this price, together with the VAT percent and number
				// format, to TextViewUtils under the price label.
				TextViewUtils.setPriceSpecialPriceWithVatPriceAndPrefix(priceViewHolder.price,
						activity.getString(R.string.price),
						basePrice,
						(price).getPrice(),
						vatPercent, priceNumberFormat);

				// The Price is handed over as the AbsPrice that onApplyPrice takes.
				priceViewHolder.apply.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (onPriceChangedListener != null) {
							onPriceChangedListener.onApplyPrice(price);
						}
					}
				});
			} else if (getItem(position).item.getClass().equals(Promotion.class)) {
				final ItemContainer itemC = getItem(position);
				final Promotion promotion = (Promotion) itemC.item;
				ActionItemViewHolder actionViewHolder = new ActionItemViewHolder(activity);
				v = actionViewHolder.main;

				if (promotion.getDescription() != null) {
					actionViewHolder.description.setVisibility(View.VISIBLE);
					actionViewHolder.description.setText(promotion.getDescription());
				}

				if (promotion.getDateTo() != null) {
					actionViewHolder.dateTo.setVisibility(View.VISIBLE);
					actionViewHolder.dateTo
							.setText(activity.getString(R.string.valid_until) + " "
									+ dateFormat.format(promotion.getDateTo()));

				}

				// The special price is derived from the base price, and when it is null no price
				// line is shown for the promotion.
				BigDecimal specialPrice = promotion.getPromotionActionForPrice(basePrice);

				if (specialPrice != null) {
					actionViewHolder.price.setVisibility(View.VISIBLE);

					TextViewUtils.setPriceSpecialPriceWithVatPriceAndPrefix(actionViewHolder.price,
							activity.getString(R.string.price),
							basePrice,
							specialPrice,
							vatPercent,
							priceNumberFormat);
				}



				// Promotion rows here hide the quantity-left text and the cancel button and show
				// only apply.
				actionViewHolder.quantityLeft.setVisibility(View.GONE);
				actionViewHolder.apply.setVisibility(View.VISIBLE);
				actionViewHolder.cancel.setVisibility(View.GONE);


				actionViewHolder.apply.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (onPromotionActionListener != null) {
							onPromotionActionListener.onAceptPromotion((Promotion)itemC.item);
						}
					}
				});

			}
		}
		return v;
	}

	public void notifyDataSetChanged() {
		// Rebuilds the item list first, then removes the old rows so they do not remain beside the
		// new ones, then draws again.
		findItemsToDisplay();
		clearView();
		draw();
	}

	private void clearView() {
		visibleActionsLayout.removeAllViews();
		actionstitleLayout.removeAllViews();
	}

	/**
	 * Collects all prices and promotions and sorts them
	 */
	private void findItemsToDisplay(){

		allItems.clear();

		addAllItems(prices);
		addAllItems(promotions);

		Collections.sort(allItems, PROMOTIONS_AND_PRICES_COMPARATOR);
	}


	/**
	 * Returns a price's sell quantity or a promotion's highest remaining quantity limit for the
	 * base price, and null for any other type; the comparator does not use it.
	 */
	public BigDecimal getBestQuantityValue(ItemContainer item) {
		Object object = item.item;
		if (object instanceof Price) {
			return ((Price) object).getSellQuantity();
		}
		if (object instanceof Promotion) {
			return ((Promotion)object).getHighestQuantityLimitLeftByPrice(basePrice);
		}
		return null;
	}


	/**
	 * Orders prices and promotions by their best price value, highest first.
	 */
	public final Comparator<ItemContainer> PROMOTIONS_AND_PRICES_COMPARATOR = new Comparator<ItemContainer>() {
		@Override
		public int compare(ItemContainer price1, ItemContainer price2) {

			BigDecimal price1Temp = getBestPriceValue(price1);

			BigDecimal price2Temp = getBestPriceValue(price2);

			// A missing best value counts as one.
			price1Temp = price1Temp == null ? BigDecimal.ONE : price1Temp;
			price2Temp = price2Temp == null ? BigDecimal.ONE : price2Temp;

			// E.g. 1.25 against 1.20 gives 1250 - 1200 = 50, which is negated to -50, so 1.25
			// sorts first.
			int result = price1Temp.multiply(MULTIPLIER)
					.subtract(price2Temp.multiply(MULTIPLIER)).intValue();

			// reversing order
			result = -1 * result;
			return result;
		}
	};

	/**
	 * Prices yield their own price and promotions their calculated discount for the base price, so
	 * the comparator ranks these two values against each other directly.
	 */
	private BigDecimal getBestPriceValue(ItemContainer item) {
		Object object = item.item;
		if (object instanceof Price) {
			return ((Price) object).getPrice();
		}
		if (object instanceof Promotion) {
			return ((Promotion)object).getCalculatedDiscountForPrice(basePrice);
		}
		return null;
	}


	private class PriceViewHolder {
		public TextView price;
		public TextView quantity;
		public Button apply;
	}

	public class ActionViewHolder {



		public View mainLayout;
		public TextView description;
		public TextView quantity;
		public TextView dateTo;
		public TextView price;
		public TextView priceOldNew;
		public TextView missingQuantity;
		public TextView missingSum;
		public TextView minSum;
		public Button apply, cancel, remove;
		public ImageView canceledImage, checkedImage;
		public LinearLayout discountLayout;
		public EditText productDiscount;
		public Button decreaseDiscount, increaseDiscount;
	}


	/**
	 * Wraps either a Price or a Promotion as a plain Object so both can share one sorted list.
	 */
	private class ItemContainer {
		public Object item;

		public ItemContainer(Object item){
			this.item = item;
		}
	}

	public interface OnPromotionActionListener {
		/**
		 * Launched when a user accepts a promotion
		 */
		void onAceptPromotion(Promotion promotion);

	}
	
	public interface OnPriceChangedListener {
		/**
		 * Launched when a user applies a price
		 */
		void onApplyPrice(AbsPrice price);
	}

	public interface OnDiscountChangedListener {
		void onDiscountChange(BigDecimal discountPercent);
		void onDiscountDecrease();
		void onDiscountIncrease();
	}
}
