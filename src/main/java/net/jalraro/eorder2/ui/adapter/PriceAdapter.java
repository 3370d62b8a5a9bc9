/*
 * Builds the list of price tiers and promotions for one order product and lays it out in three
 * LinearLayouts: a title row, a visible section and a hidden section that can be expanded.
 * findVisibleItems wraps every Price and Promotion in an ItemContainer and sorts them by threshold
 * quantity. It then splits them into visible and invisible sets, inserts copies of promotions
 * after prices they don't apply to, and overwrites each container's quantity with what is still
 * missing from the current order quantity. draw asks getView for one row per position and puts it
 * into the right layout. Row buttons report to three listener interfaces, and notifyDataSetChanged
 * repeats the whole rebuild and redraw, so the rows show orderProduct's state as of the last
 * rebuild.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.entity.data.AbsPrice;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.Price;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.util.OnTouchContinuousListener;
import net.jalraro.eorder2.util.TextViewUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.ActionItemViewHolder;
import net.jalraro.eorder2.viewholder.PriceItemViewHolder;

public class PriceAdapter {


	private CustomActivity activity;
	private List<Promotion> promotions;
	private List<Price> prices;
	/**
	 * Sorted containers behind the rows. Adapter position 0 is the title, so position p maps to
	 * allItems index p - 1. It also holds the promotion copies added by duplicatePromotions.
	 */
	private List<ItemContainer> allItems;
	/**
	 * The visible lists are filled by rules in the two find methods, and the invisible lists are
	 * always their complements within promotions and prices, compared with equals.
	 */
	private List<Promotion> visiblePromotions;
	private List<Promotion> invisiblePromotions;
	private List<Price> visiblePrices;
	private List<Price> invisiblePrices;
	/**
	 * Becomes true when the title's expand control is clicked. It decides whether the hidden
	 * layout is shown and whether hidden rows get their content filled in.
	 */
	private boolean showHiddenActions;
	private LinearLayout visibleActionsLayout;
	private LinearLayout hiddenActionsLayout;
	private LinearLayout actionstitleLayout;
	private LinearLayout hiddenActionsDivider;
	private OrderProduct orderProduct;
	private Order order;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat;
	private Utils utils;


	/**
	 * The comparator scales quantities by this value before truncating to int, so differences down
	 * to 0.001 still order items: 1.5 against 1.2 gives 1500 - 1200 = 300.
	 */
	public final static BigDecimal MULTIPLIER = new BigDecimal(1000);

	private OnPriceChangedListener onPriceChangedListener;
	private OnPromotionActionListener onPromotionActionListener;
	private OnDiscountChangedListener onDiscountChangedListener;

	/**
	 * A single ImageSpan is built in the constructor and set on the first character of every
	 * promotion description.
	 */
	private final CharacterStyle PROMO_IMAGE_SPANNABLE;

	/**
	 * True while the adapter itself writes into the discount field, so the TextWatcher does not
	 * report that text back as a user change.
	 */
	private boolean isRefreshing;

	/**
	 * Ascending by threshold quantity. As a side effect it writes getBestQuantityValue into each
	 * container, so after the sort every container holds its threshold. A price with sell quantity
	 * 10 against a promotion whose threshold is 5 gives 10000 - 5000 = 5000, so the promotion
	 * sorts first.
	 */
	public final Comparator<ItemContainer> PROMOTIONS_AND_PRICES_COMPARATOR = new Comparator<ItemContainer>() {
		@Override
		public int compare(ItemContainer lhs, ItemContainer rhs) {
			BigDecimal left = BigDecimal.ONE;
			BigDecimal right = BigDecimal.ONE;
			lhs.quantity = getBestQuantityValue(lhs);
			rhs.quantity = getBestQuantityValue(rhs);
			left = lhs.quantity.multiply(MULTIPLIER);
			right = rhs.quantity.multiply(MULTIPLIER);
			return left.subtract(right).intValue();
		}
	};
	private NumberFormat priceNumberFormat = Utils.getInstance().getTwoDecimalsNumberFormat();


	private void refreshViews() {
	}

	/**
	 * Shows v, looks up its four child layouts, builds the tinted promo icon, and then runs the
	 * first rebuild and draw. A null promotion list is replaced by an empty one. The price list is
	 * used as it is, and draw reads its size.
	 */
	public PriceAdapter(
			CustomActivity activity, OrderProduct orderProduct,
			Order order, LinearLayout v, NumberFormat priceNumberFormat) {
		v.setVisibility(View.VISIBLE);
		this.hiddenActionsLayout = (LinearLayout) v.findViewById(R.id.hiden_action_items);
		this.visibleActionsLayout = (LinearLayout) v.findViewById(R.id.visible_action_items);
		this.actionstitleLayout = (LinearLayout) v.findViewById(R.id.actions_title_layout);
		this.hiddenActionsDivider = (LinearLayout) v.findViewById(R.id.hiden_actions_divider);
		this.activity = activity;

		this.orderProduct = orderProduct;
		this.order = order;
		this.prices = orderProduct.getPrices();

		this.activity = activity;
		inflater = activity.getLayoutInflater();
		visiblePrices = new ArrayList<>();
		invisiblePrices = new ArrayList<>();
		allItems = new ArrayList<>();
		promotions = orderProduct.getPromotions();
		if (promotions == null) {
			promotions = new ArrayList<>();
		}
		visiblePromotions = new ArrayList<>();
		invisiblePromotions = new ArrayList<>();
		utils = Utils.getInstance();
		dateFormat = new SimpleDateFormat(
				activity.getSettings().getDateFormat());
		this.priceNumberFormat = priceNumberFormat;
		Drawable d = (Drawable) activity.getResources().getDrawable(
				R.drawable.ic_promo);
		// mutate gives this drawable its own state, so the colour filter does not tint other users
		// of the same resource.
		d.mutate();
		d.setColorFilter(
				activity.getResources().getColor(R.color.green_idle),
				PorterDuff.Mode.MULTIPLY);
		// An ImageSpan draws nothing unless the drawable has bounds, so it is given its intrinsic
		// size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		PROMO_IMAGE_SPANNABLE = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

		findVisibleItems();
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
	 * Returns every container, hidden ones and promotion copies included. It is the same list
	 * object that each rebuild clears and refills.
	 */
	public List<ItemContainer> getVisibleItems() {
		return allItems;
	}

	public List<Promotion> getVisiblePromotions() {
		return visiblePromotions;
	}

	/**
	 * Only replaces the reference. The rows change at the next notifyDataSetChanged.
	 */
	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}

	public List<Promotion> getPromotions() {
		if (promotions == null) {
			promotions = new ArrayList<>();
		}
		return promotions;
	}

	/**
	 * Returns only the prices whose sell quantity is above the current order quantity, sorted.
	 */
	public List<Price> getPrices() {
		if (visiblePrices == null) {
			visiblePrices = new ArrayList<>();
		}
		return visiblePrices;
	}

	/**
	 * The next rebuild clears the given list and refills it in findVisibleAndInvisiblePrices.
	 */
	public void setVisiblePrices(List<Price> visiblePrices) {
		this.visiblePrices = visiblePrices;
	}

	/**
	 * Walks the containers in order. Once one equal to the promotion is seen, the first Price
	 * container after it is returned. Returns null if the promotion is absent or no price follows
	 * it.
	 */
	public Price getPriceAfterPromotion(Promotion promotion) {
		boolean needSearchFinished = false;
		for (ItemContainer itemC : allItems) {
			if (itemC.item.equals(promotion)) {
				needSearchFinished = true;
			}
			if (needSearchFinished && itemC.item instanceof Price) {
				return (Price) itemC.item;
			}
		}
		return null;
	}

	/**
	 * Finds the price which applies to the given promotion item.
	 */
	public AbsPrice getPriceBeforePromotion(ItemContainer itemC) {
		AbsPrice result = null;
		int position = allItems.indexOf(itemC);
		ItemContainer candidate = null;
		// A promotion whose quantity is negative looks forward for Price containers with a
		// non-positive quantity and keeps the largest one. If the first price it meets is
		// positive, it stops at once. With following quantities -5, -2 and 3, the candidate
		// becomes -5, then -2, and 3 is skipped, so the -2 price is returned. During the rebuild,
		// price containers still hold their sell quantity here. In getView they hold the missing
		// quantity.
		if (itemC.quantity != null && itemC.quantity.compareTo(BigDecimal.ZERO) < 0) {
			for (int i = position; i < allItems.size(); i++) {
				ItemContainer candidateTemp = allItems.get(i);
				if (candidateTemp.item instanceof Price) {
					if (candidate == null) {
						if (candidateTemp.quantity.compareTo(BigDecimal.ZERO) > 0) {
							break;
						}
					} else if (candidateTemp.quantity.compareTo(candidate.quantity) <= 0
							|| candidateTemp.quantity.compareTo(BigDecimal.ZERO) > 0) {
						continue;
					}
					candidate = candidateTemp;
				}
			}
		}

		if (candidate != null) {
			return (AbsPrice) candidate.item;
		} else {
			// Fallback: among prices at or after the position, the last one whose sell quantity is
			// at most the order quantity. With an order quantity of 12 and prices of 10 and 20
			// following, it returns the price for 10.
			for (int i = position; i < allItems.size(); i++) {
				if (allItems.get(i).item instanceof Price) {
					Price candidateTemp = (Price) allItems.get(i).item;
					if (candidateTemp.getSellQuantity().compareTo(
							orderProduct.getQuantity()) <= 0) {
						result = candidateTemp;
					}
				}
			}
			if (result != null) {
				return result;
			} else {
				// If no such price exists, walks backward from the position to the nearest Price
				// container of any quantity.
				while (position >= 0) {
					if(allItems.get(position).item instanceof Price){
						return (Price) allItems.get(position).item;
					}
					position--;
				}
				return null;
			}
		}
	}

	/**
	 * Returns the nearest non-agent promotion before specific price which is
	 * valid for it. If the active promotion is enabled by agent, returns it.
	 */
	public Promotion getPromotionBeforePrice(ItemContainer activePrice) {
		// A promotion enabled by the agent wins whatever its position in the list.
		if (orderProduct.getActivePromotion() != null
				&& orderProduct.getActivePromotion().getPromoStateHolder()
				.isEnabledByAgent()) {
			return orderProduct.getActivePromotion();
		}

		// Matched by identity, because ItemContainer does not override equals. Copies are
		// therefore distinct containers.
		int position = 0;
		for (ItemContainer item : allItems) {
			if (item.equals(activePrice)) {
				break;
			}
			position++;
		}

		// Walks back from the price's own index and returns the closest promotion that is valid
		// for this price and is not an agent type.
		while (position >= 0) {
			ItemContainer item = allItems.get(position);
			if (item.item instanceof Promotion) {
				Promotion promo = (Promotion) item.item;
				if (orderProduct.isPromoValidForPrice(promo,
						(Price) activePrice.item)) {
					if (!promo
							.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
						return promo;
					}
				}
			}
			position--;
		}
		return null;
	}

	private void addAllItems(List<Object> itemsToAddList) {
		for (Object item : itemsToAddList) {
			ItemContainer ic = new ItemContainer(item);
			// Sets a first threshold quantity. The sort computes it again.
			ic.quantity = getBestQuantityValue(ic);
			allItems.add(ic);
		}
	}

	/**
	 * Returns the earliest container in list order that wraps this promotion. getView uses it to
	 * tell the drawn-as-active container apart from its copies.
	 */
	private ItemContainer getFirstPromotionItem(Promotion promotion) {
		for (ItemContainer item : allItems) {
			if (item.item.equals(promotion)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Checks by equals on the wrapped item, so all copies of a promotion get the same result as
	 * the original.
	 */
	private boolean isItemInvisible(ItemContainer candidate) {
		if (candidate.item instanceof Price) {
			return invisiblePrices.contains(candidate.item);
		} else if (candidate.item instanceof Promotion) {
			return invisiblePromotions.contains(candidate.item);
		}
		return false;
	}

	private void draw() {
		// Counted from the source lists, so inserted copies do not make the title row appear.
		int allActionsItemsCount = prices.size() + promotions.size();

		// Position 0 is the title and goes into its own layout. Every other row goes to the hidden
		// layout or the visible layout according to its item.
		for (int i = 0; i < getCount(); i++) {
			View v = getView(i, null);
			if (i > 0) {
				ItemContainer itemC = getItem(i);
				if (isItemInvisible(itemC)) {
					// Flagged prices that are hidden are not added at all. Flagged prices that are
					// visible are still added, but getView makes them GONE.
					if (!(itemC.hiddenUnnecessaryPrice)) {
						hiddenActionsLayout.addView(v);
					}
				} else {
					visibleActionsLayout.addView(v);
				}
			} else {
				actionstitleLayout.addView(v);
			}
		}
		// With one action or none, the whole title row is removed from view.
		if (allActionsItemsCount <= 1) {
			actionstitleLayout.setVisibility(View.GONE);
		} else if (invisiblePrices.size() + invisiblePromotions.size() <= 1) {
			// Nothing worth expanding is hidden
			actionstitleLayout.findViewById(R.id.aiv_expand).setVisibility(
					View.GONE);
			actionstitleLayout.findViewById(R.id.fl_vertical_divider)
					.setVisibility(View.GONE);
		}
		// The hidden section stays GONE until expanded. Its divider appears only when the section
		// actually has children.
		if (showHiddenActions) {
			hiddenActionsLayout.setVisibility(View.VISIBLE);
			if (hiddenActionsLayout.getChildCount() == 0) {
				hiddenActionsDivider.setVisibility(View.GONE);
			} else {
				hiddenActionsDivider.setVisibility(View.VISIBLE);
			}
		} else {
			hiddenActionsLayout.setVisibility(View.GONE);
			hiddenActionsDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * One title row plus one row per container. With no containers there is no title row either.
	 */
	public int getCount() {
		if (allItems.size() > 0) {
			return allItems.size() + 1;
		} else {
			return 0;
		}
	}

	/**
	 * The position must be at least 1, because position 0 has no container.
	 */
	public ItemContainer getItem(int position) {
		ItemContainer item = allItems.get(position - 1);
		return item;
	}

	public View getView(final int position, View convertView) {
		View v = convertView;
		if (position == 0) {
			// A fresh title view is inflated on every call. The expand control is shown only while
			// the section is collapsed.
			v = inflater.inflate(R.layout.ll_v3_actions_title, null);
			final View v1 = v.findViewById(R.id.aiv_expand);
			final View v2 = v.findViewById(R.id.fl_vertical_divider);
			if (!showHiddenActions) {
				v2.setVisibility(View.VISIBLE);
				v1.setVisibility(View.VISIBLE);
				v1.setOnClickListener(new View.OnClickListener() {

					// Nothing in this class sets showHiddenActions back to false, so the section
					// stays expanded until the adapter is recreated.
					@Override
					public void onClick(View v) {
						showHiddenActions = true;
						notifyDataSetChanged();
					}
				});
			} else {
				v2.setVisibility(View.GONE);
				v1.setVisibility(View.GONE);
			}
			return v;
		} else {
			if (getItem(position).item.getClass().equals(Price.class)) {
				final ItemContainer itemC = getItem(position);
				PriceItemViewHolder holder = new PriceItemViewHolder(activity);
				v = holder.main;
				final Price activePrice = (Price) getItem(position).item;
				// When collapsed, a hidden price returns its empty holder view, which draw does
				// not add. When expanded, it gets alpha 140 and is filled like a visible row.
				if (invisiblePrices.contains(activePrice)) {
					if (showHiddenActions) {
						Utils.setAlpha(140, v);
					} else {
						return v;
					}
				}
				if (itemC.hiddenUnnecessaryPrice) {
					v.setVisibility(View.GONE);
					return v;
				}
				// After a rebuild the quantity is sell quantity minus order quantity: with a sell
				// quantity of 10 and an order of 4, it is +6.
				BigDecimal missingSum = itemC.quantity;

				// The promotional price shown next to this tier comes from the nearest preceding
				// non-agent promotion that is valid for it, unless an agent-enabled active
				// promotion takes over.
				Promotion promoBestForPrice = getPromotionBeforePrice(itemC);
				BigDecimal bestPriceByPromo = null;
				if (promoBestForPrice != null) {
					bestPriceByPromo = promoBestForPrice
							.getPromotionActionForPrice(activePrice);
				}

				holder.price.setVisibility(View.VISIBLE);
				TextViewUtils
						.setPriceSpecialPriceWithVatPriceAndPrefix(
								holder.price,
								activity.getString(R.string.price) + ":", activePrice.getPrice(),
								bestPriceByPromo, orderProduct.getVatPercent(),
								priceNumberFormat);

				holder.description.setText(activity.getString(R.string.buying_units, activePrice
						.getSellQuantity().toString(), orderProduct.getUnit()));

				// If the missing amount would still leave the order below the product minimum, the
				// minimum minus the sell quantity is added. With sell 10, order 4 and minimum 15:
				// 4 + 6 = 10 < 15, so 6 + (15 - 10) = 11, and 4 + 11 reaches 15.
				if (missingSum != null
						&& orderProduct.getMinOrderQuantity() != null
						&& orderProduct.getQuantity().add(missingSum)
						.compareTo(orderProduct.getMinOrderQuantity()) < 0) {
					BigDecimal missingMinQuantityDiff = orderProduct
							.getMinOrderQuantity().subtract(
									activePrice.getSellQuantity());
					missingSum = missingSum.add(missingMinQuantityDiff);
				}
				// A zero amount leaves the field as it is. A positive amount gets "+ ", a negative
				// one gets "- " and its absolute value.
				if (missingSum != null && missingSum.compareTo(BigDecimal.ZERO) != 0) {
					String s = "- ";
					if (missingSum.compareTo(BigDecimal.ZERO) > 0) {
						s = "+ ";
					} else if (missingSum.compareTo(BigDecimal.ZERO) >= 0) {
						s = "";
					}
					missingSum = missingSum.abs();
					holder.quantityMissing.setText(s
							+ activity.getString(R.string.two_args,
							utils.formatQuantity(missingSum), orderProduct
									.getUnit()));
				}

				// Sets the order quantity to this tier's sell quantity before notifying. The
				// adapter does not redraw here, so the rows change only on notifyDataSetChanged.
				holder.apply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						orderProduct.setQuantity(activePrice.getSellQuantity());
						if (onPriceChangedListener != null) {
							onPriceChangedListener.onApplyPrice(activePrice);
						}
					}
				});

			} else if (getItem(position).item.getClass().equals(
					Promotion.class)) {
				final ItemContainer itemC = getItem(position);
				final Promotion promotion = (Promotion) itemC.item;
				final PromoProduct promoProduct = promotion
						.getActivePromoProduct();
				final ActionItemViewHolder holder = new ActionItemViewHolder(
						activity);
				v = holder.main;
				if (invisiblePromotions.contains(promotion)) {
					if (showHiddenActions) {
						Utils.setAlpha(140, v);
					} else {
						return v;
					}
				}

				// True when the promotion is in the visible list. For such a promotion, a quantity
				// of zero or less means nothing is missing, and the quantity text is hidden.
				boolean isInvalid = visiblePromotions.contains(promotion);

				BigDecimal missingSum = itemC.quantity;
				if (isInvalid && itemC.quantity.compareTo(BigDecimal.ZERO) <= 0) {
					missingSum = null;
				}
				String s = "- ";
				if (missingSum != null) {
					if (missingSum.compareTo(BigDecimal.ZERO) > 0) {
						s = "+ ";
					} else if (missingSum.compareTo(BigDecimal.ZERO) >= 0) {
						s = "";
					}
				} else {
					s = "";
				}

				// The base price comes from getPriceBeforePromotion, or from the list price when
				// none is found.
				AbsPrice activePrice = getPriceBeforePromotion(itemC);
				if (activePrice == null) {
					activePrice = orderProduct.getPriceInList();
				}

				holder.description.setVisibility(View.VISIBLE);
				// The first of the two spaces is replaced on screen by the icon span over [0, 1).
				// The second separates the icon from the description.
				SpannableStringBuilder sb = new SpannableStringBuilder("  ");
				if (!Utils.isStringEmpty(promotion.getDescription())) {
					sb.append(promotion.getDescription());
				}
				sb.setSpan(PROMO_IMAGE_SPANNABLE, 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.description.setText(sb, TextView.BufferType.SPANNABLE);

				if (promotion.getDateTo() != null) {
					holder.dateTo.setVisibility(View.VISIBLE);
					holder.dateTo.setText(activity
							.getString(R.string.valid_until)
							+ " "
							+ dateFormat.format(promotion.getDateTo()));
				} else {
					holder.dateTo.setVisibility(View.GONE);
				}

				if (missingSum != null) {
					// Uses the raw toString of the absolute value plus the unit, while price rows
					// format through utils.formatQuantity.
					StringBuilder missingSumSB = new StringBuilder(s
							+ missingSum.abs().toString());
					if (!Utils.isStringEmpty(orderProduct.getUnit())) {
						missingSumSB.append(" " + orderProduct.getUnit());
					}
					holder.quantityLeft.setText(missingSumSB);
					holder.quantityLeft.setVisibility(View.VISIBLE);
				} else {
					holder.quantityLeft.setVisibility(View.GONE);
				}

				// The price line is hidden when the promotion gives no price for this base price.
				BigDecimal afterPromoPrice = promotion
						.getPromotionActionForPrice(activePrice);
				if (afterPromoPrice != null) {
					holder.price.setVisibility(View.VISIBLE);
					TextViewUtils
							.setPriceSpecialPriceWithVatPriceAndPrefix(
									holder.price,
									activity.getString(R.string.price),
									activePrice.getPrice(), afterPromoPrice,
									orderProduct.getVatPercent(),
									priceNumberFormat);
				} else {
					holder.price.setVisibility(View.GONE);
				}
				// Only the first container of the active promotion is drawn as active. Copies
				// added by duplicatePromotions have a different duplicate value and keep the
				// normal layout.
				ItemContainer firstPromotionItem = getFirstPromotionItem(promotion);
				// The active container hides its quantity and apply button and shows the active
				// marker. It offers cancel only if the agent enabled it, and promotion type 2 also
				// gets the discount controls.
				if (orderProduct.getActivePromotion() != null
						&& promotion.equals(orderProduct.getActivePromotion())
						&& firstPromotionItem != null
						&& firstPromotionItem.duplicate == itemC.duplicate
				) {
					holder.quantityLeft.setVisibility(View.GONE);
					holder.activeStateImg.setVisibility(View.VISIBLE);
					holder.applyBtnContainer.setVisibility(View.GONE);
					if (promotion.getPromoStateHolder().isEnabledByAgent()) {
						holder.cancelBtnContainer.setVisibility(View.VISIBLE);
						if (promotion.getPromotionType() == 2) {
							setUpAgentPromotionWithDiscountView(holder);
						}
					} else {
						holder.cancelBtnContainer.setVisibility(View.GONE);
					}
				} else {
					// Any other container of an agent-enabled promotion is styled as active with a
					// cancel button, but without the active marker.
					if (promotion.getPromoStateHolder().isEnabledByAgent()) {
						setActionItemState(true, holder);
						holder.activeStateImg.setVisibility(View.GONE);
						holder.applyBtnContainer.setVisibility(View.GONE);
						holder.cancelBtnContainer.setVisibility(View.VISIBLE);
					}
				}

				if (promotion
						.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {

				}

				// Both callbacks receive the container, so a listener can tell a copy from the
				// original through duplicate.
				holder.apply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onPromotionActionListener != null) {
							onPromotionActionListener
									.onAcceptPromotion(itemC);
						}
					}
				});

				holder.cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (onPromotionActionListener != null) {
							onPromotionActionListener.onCancelPromotion(itemC);
						}
					}
				});
				// The holder is stored on the container and replaced each time the row is rebuilt.
				itemC.holder = holder;

			}
		}
		return v;
	}

	/**
	 * Switches between the active style (long dividers and left marker) and the idle style (the
	 * idle bottom divider only).
	 */
	private void setActionItemState(boolean isActive, ActionItemViewHolder holder) {

		if (isActive) {
			holder.dividerTopLong.setVisibility(View.VISIBLE);
			holder.dividerBottomLong.setVisibility(View.VISIBLE);
			holder.dividerBottomIddle.setVisibility(View.GONE);
			holder.leftStateMarker.setVisibility(View.VISIBLE);
		} else {
			holder.dividerTopLong.setVisibility(View.GONE);
			holder.dividerBottomLong.setVisibility(View.GONE);
			holder.dividerBottomIddle.setVisibility(View.VISIBLE);
			holder.leftStateMarker.setVisibility(View.GONE);
		}
	}

	private void addDividerIfLastHiddenItem(LinearLayout layout, ItemContainer itemC) {
		if (showHiddenActions && isLastHiddenItem(itemC)) {
			layout.addView(inflater.inflate(R.layout.horizontal_divider_5, null));
		}
	}

	/**
	 * True only when this item is hidden and the next container is visible. The last container
	 * reaches the caught exception and gives false.
	 */
	private boolean isLastHiddenItem(ItemContainer itemC) {
		if (itemC.item instanceof Price) {
			if (!invisiblePrices.contains(itemC.item)) {
				return false;
			}
		} else if (itemC.item instanceof Promotion && !invisiblePromotions.contains(itemC.item)) {
			return false;
		}
		int position = allItems.indexOf(itemC);
		try {
			ItemContainer nextItem = allItems.get(position + 1);
			if (nextItem.item instanceof Price) {
				return !invisiblePrices.contains(nextItem.item);
			}
			if (nextItem.item instanceof Promotion) {
				return !invisiblePromotions.contains(nextItem.item);
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return false;
	}

	private void setUpAgentPromotionWithDiscountView(final ActionItemViewHolder holder) {
		// Kept true through the whole setup, so the setText below does not reach the TextWatcher
		// that was just registered.
		isRefreshing = true;
		// While an arrow button is held, each repeat asks the listener for one step, and the field
		// is then rewritten from orderProduct's discount.
		OnTouchContinuousListener onTouchListener = new OnTouchContinuousListener(500, 300) {
			@Override
			public void onTouchRepeat(View touchedView) {
				if (touchedView.equals(holder.decreaseDiscountBtn)) {
					if (onDiscountChangedListener != null) {
						onDiscountChangedListener.onDiscountDecrease();
					}
				} else if (touchedView.equals(holder.increaseDiscountBtn)) {
					if (onDiscountChangedListener != null) {
						onDiscountChangedListener.onDiscountIncrease();
					}
				}
				refreshView(holder);
			}
		};

		TextView.OnEditorActionListener onDiscountEditorListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Reacts to the Done action or an Enter key-down. It hides the keyboard and
				// reports orderProduct's current discount rather than the typed text, which the
				// watcher has already reported.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					View currentView = activity.getCurrentFocus();
					imm.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					if (onDiscountChangedListener != null) {
						onDiscountChangedListener.onDiscountChange(orderProduct.getDiscount());
					}
					refreshView(holder);
					return true;

				}
				return false;
			}
		};

		TextWatcher discountWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every user edit is reported at once. Empty text is ignored, and text that
				// BigDecimal can't parse is printed and dropped.
				if (!isRefreshing) {
					if (holder.discount.getText().toString() != null && holder.discount.getText().toString().length() > 0) {
						try {
							if (onDiscountChangedListener != null) {
								onDiscountChangedListener.onDiscountChange(new BigDecimal(holder.discount.getText().toString()));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		holder.decreaseDiscountBtn.setOnTouchListener(onTouchListener);
		holder.increaseDiscountBtn.setOnTouchListener(onTouchListener);
		holder.discount.setOnEditorActionListener(onDiscountEditorListener);
		holder.discount.addTextChangedListener(discountWatcher);

		holder.discount.setText(utils.formatPrice(orderProduct.getDiscount()));
		// The discount panel is shown only when the maximum discount reaches DEFAULT_MIN_DISCOUNT
		// and the active promotion exists and is not type 1.
		if (orderProduct.getMaxDiscount().compareTo(OrderProduct.DEFAULT_MIN_DISCOUNT) >= 0
				&& orderProduct.getActivePromotion() != null
				&& orderProduct.getActivePromotion().getPromotionType() != 1) {
			holder.discountView.setVisibility(View.VISIBLE);
		} else {
			holder.discountView.setVisibility(View.GONE);
		}

		isRefreshing = false;

	}

	private void refreshView(ActionItemViewHolder holder) {
		// The guard wraps the setText so the watcher ignores this change made by the adapter.
		isRefreshing = true;
		holder.discount.setText(utils.formatPrice(orderProduct.getDiscount()));
		isRefreshing = false;
	}

	public void notifyDataSetChanged() {
		// The data is rebuilt first, then the old rows are removed, then new ones are drawn from
		// the fresh containers.
		findVisibleItems();
		clearView();
		draw();
	}

	private void clearView() {
		visibleActionsLayout.removeAllViews();
		hiddenActionsLayout.removeAllViews();
		actionstitleLayout.removeAllViews();
	}

	/**
	 * Runs before duplicatePromotions, so each promotion has exactly one container here. Each
	 * container's quantity still holds the value stored by the comparator, not a missing sum. The
	 * checks run in order, and the first one that matches makes the promotion visible; a promotion
	 * matching none becomes invisible.
	 */
	private void findVisibleAndInvisiblePromotions() {
		visiblePromotions.clear();
		for (ItemContainer itemC : allItems) {
			if (itemC.item instanceof Promotion) {
				Promotion promo = (Promotion) itemC.item;

				boolean promoIsActive = orderProduct.getActivePromotionId() != null
						&& orderProduct.getActivePromotionId().equals(promo.getPromotionId());

				// The active promotion, matched by id, is always visible.
				if (promoIsActive) {
					visiblePromotions.add(promo);
					continue;
				}

				Promotion activePromotion = orderProduct.getActivePromotion();

				boolean isAgentPromotionDisabled = promo
						.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)
						&& !promo.getPromoStateHolder().isEnabledByAgent();

				// Agent-type promotions that the agent has not enabled stay visible so they can be
				// offered.
				if (isAgentPromotionDisabled) {
					visiblePromotions.add(promo);
					continue;
				}

				boolean isActivePromotionAgent = promo
						.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)
						&& activePromotion != null
						&& activePromotion
						.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT);

				// When both this promotion and the active one are agent types, this one is visible
				// if its threshold is at least the active one's. If the active container can't be
				// found, it becomes invisible.
				if (isActivePromotionAgent) {
					ItemContainer activePromotionItem = findActivePromotionInItemContainers(allItems);
					if(activePromotionItem == null){
						continue;
					}
					BigDecimal activePromotionQuantity = activePromotionItem.quantity;
					if (itemC.quantity.compareTo(activePromotionQuantity) >= 0) {
						visiblePromotions.add(promo);
						continue;
					}
				}

				if (activePromotion == null && promo
						.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT)) {
					visiblePromotions.add(promo);
					continue;
				}

				// Otherwise the promotion is visible while its threshold is at least the order
				// quantity: a threshold of 20 with an order of 12 is visible, and a threshold of
				// 10 with an order of 12 is not.
				boolean promoIsVisible = itemC.quantity.subtract(
						orderProduct.getQuantity()).compareTo(BigDecimal.ZERO) >= 0;
				if (promoIsVisible) {
					visiblePromotions.add(promo);
					continue;
				}
			}
		}
		findInvisiblePromotions();
	}

	/**
	 * Matches by promotion id rather than by equals, the same test
	 * findVisibleAndInvisiblePromotions uses for the active promotion.
	 */
	private ItemContainer findActivePromotionInItemContainers(List<ItemContainer> allItems) {
		for (ItemContainer itemC : allItems) {
			if (itemC.item instanceof Promotion) {
				Promotion promotion = (Promotion) itemC.item;
				if (orderProduct.getActivePromotionId() != null
						&& orderProduct.getActivePromotionId().equals(promotion.getPromotionId())) {
					return itemC;
				}
			}
		}
		return null;
	}

	private void findInvisiblePromotions() {
		invisiblePromotions.clear();
		for (Promotion promo : promotions) {
			if (!visiblePromotions.contains(promo)) {
				invisiblePromotions.add(promo);
			}
		}
	}

	private void findInvisiblePrices() {
		invisiblePrices.clear();
		for (Price price : prices) {
			if (!visiblePrices.contains(price)) {
				invisiblePrices.add(price);
			}
		}
	}

	private void findVisibleAndInvisiblePrices() {
		visiblePrices.clear();
		for (Price price : prices) {
			// A tier is visible only while its sell quantity is strictly above the order quantity:
			// with sell 10 and order 10 the difference is 0, so the tier is hidden. The visible
			// tiers are then put into Price's natural order.
			if (price.getSellQuantity()
					.subtract(orderProduct.getQuantity()).doubleValue() > 0) {
				visiblePrices.add(price);
			}
		}
		findInvisiblePrices();
		Collections.sort(visiblePrices);
	}

	/**
	 * Rebuilds every container from prices and promotions. The sort comes first because every
	 * later step works on list positions. Visibility is decided before duplication because
	 * duplicatePromotions only walks the visible lists. Both missing-sum passes must finish before
	 * the two hide steps, which compare the stored quantities.
	 */
	private void findVisibleItems() {
		allItems.clear();
		// The raw casts let both typed lists go through the single Object-based helper.
		addAllItems((List) prices);
		addAllItems((List) promotions);

		Collections.sort(allItems, PROMOTIONS_AND_PRICES_COMPARATOR);
		findVisibleAndInvisiblePrices();
		findVisibleAndInvisiblePromotions();
		duplicatePromotions();
		findMissingProductSumForPromotions();
		findMissingProductSumForPrices();
		hideUnnecessaryPrices();
		hideFirstPriceOnQuantityZero();

	}

	/**
	 * Counts by equals on the wrapped item, so the original and its copies are all counted.
	 */
	private int findSamePromotionCount(Promotion promo) {
		int quantity = 0;
		for (ItemContainer item : allItems) {
			if (item.item.equals(promo)) {
				quantity++;
			}
		}
		return quantity;
	}

	/**
	 * For each visible promotion and each visible price it does not apply to, a copy is placed
	 * after that price. New copies have a null quantity until findMissingProductSumForPromotions
	 * fills it.
	 */
	private void duplicatePromotions() {
		for (Promotion promo : visiblePromotions) {
			for (Price price : visiblePrices) {
				if (!orderProduct.isPromoValidForPrice(promo, price)) {
					addNewPromoAfterPrice(promo, price);
				}
			}
		}
	}

	/**
	 * The meaning of quantity changes during a rebuild: threshold after the sort, then the missing
	 * amount after the missing-sum passes. Originals keep duplicate 0, and holder is set only for
	 * promotion rows in getView.
	 */
	public class ItemContainer {

		public Object item;
		public BigDecimal quantity;
		public boolean hiddenUnnecessaryPrice;
		public int duplicate;
		public ActionItemViewHolder holder;


		public ItemContainer(Object item) {
			hiddenUnnecessaryPrice = false;
			this.item = item;
		}

		/**
		 * @param duplicate number of items with the same promotion already
		 *                  in allItems when the duplicate is added
		 */
		public ItemContainer(Object item, int duplicate) {
			hiddenUnnecessaryPrice = false;
			this.item = item;
			this.duplicate = duplicate;
		}

	}

	/**
	 * Hides price if promotion with same missing quantity follows.
	 */
	private void hideUnnecessaryPrices() {
		for (int i = 0; i < allItems.size() - 1; i++) {
			ItemContainer i1 = allItems.get(i);
			ItemContainer i2 = allItems.get(i + 1);
			// Compares the missing quantities from the rebuild: a price missing 8 followed
			// directly by a promotion missing 8 is flagged, so only the promotion row shows.
			if (i1.item instanceof Price && i2.item instanceof Promotion
					&& i1.quantity.compareTo(i2.quantity) == 0) {
				i1.hiddenUnnecessaryPrice = true;
			}

		}
	}

	private void hideFirstPriceOnQuantityZero() {
		// BigDecimal.equals also compares scale, so only a zero with scale 0 passes this check.
		if (!orderProduct.getQuantity().equals(BigDecimal.ZERO)) {
			return;
		}

		// The first Price in the sorted list, the tier with the smallest threshold, is flagged and
		// then hidden.
		for (ItemContainer item : allItems) {
			if (item.item instanceof Price) {
				item.hiddenUnnecessaryPrice = true;
				break;
			}

		}
	}

	/**
	 * Returns right after inserting, so the for-each iterator is never advanced once the list has
	 * changed. The new container's duplicate is the number of containers for that promotion that
	 * already exist. The original container keeps 0, so the first copy gets 1.
	 */
	private boolean addNewPromoAfterPrice(Promotion promotion,
										  Price priceAfterPromotion) {
		int i = 0;
		for (ItemContainer itemC : allItems) {
			if (itemC.item.equals(priceAfterPromotion)) {
				// Skip if the promotion already follows this price
				boolean toAdd = true;
				// The scan starts at the price's own index and runs to the end, so the promotion
				// appearing anywhere after this price blocks the insertion.
				for (int j = i; j < allItems.size(); j++) {
					ItemContainer upItem = allItems.get(j);
					if (upItem.item.equals(promotion)) {
						toAdd = false;
						break;
					}
				}
				if (!toAdd) {
					continue;
				}
				int count = findSamePromotionCount(promotion);
				ItemContainer itemToAdd = new ItemContainer(promotion, count);
				// The copy goes directly after the price so that getPriceBeforePromotion and
				// getPromotionBeforePrice pair them by position.
				allItems.add(i + 1, itemToAdd);
				return true;
			}
			i++;
		}
		return false;
	}

	public BigDecimal getBestPrice(Promotion promotion) {
		BigDecimal price = BigDecimal.ZERO;

		PromoProduct promoProduct = promotion.getActivePromoProduct();
		// A positive fixed promo price is returned as it is. A positive percentage is applied to
		// the price at the highest quantity limit: 50 with 20% gives 50 / 100 * 80 = 40. Otherwise
		// the result is zero. Dividing by 100 always terminates, so no MathContext is needed.
		if (promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PRICES)
				&& promoProduct != null
				&& promoProduct.getFixedPrice() != null
				&& promoProduct.getFixedPrice().compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal promoValue = promoProduct.getFixedPrice();
			return promoValue;
		} else if (promotion
				.isPromotionTypeIn(Promotion.PROMO_TYPES_FIXED_PERCENTS)
				&& promotion.getDiscount() != null
				&& promotion.getDiscount().compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal promoPercent = promotion.getDiscount();

			BigDecimal qty = orderProduct.getHighestQuantityLimitLeft(promotion);

			price = orderProduct.getPriceWithoutDiscountByQuantity(qty)
					.divide(new BigDecimal(100))
					.multiply((new BigDecimal(100)).subtract(promoPercent));
		}
		return price;
	}

	public BigDecimal getBestQuantityValue(ItemContainer itemC) {
		Object item = itemC.item;
		BigDecimal quantity = BigDecimal.ONE;

		// A price's threshold is its sell quantity. A promotion's threshold is the larger of its
		// quantity limit and its sum limit turned into a quantity at the list price: a sum limit
		// of 300 at price 25 gives 12, which beats a quantity limit of 10. Any other item gets 1.
		if (item instanceof Price) {
			Price candidateTemp = (Price) item;
			quantity = candidateTemp.getSellQuantity();
		} else if (item instanceof Promotion) {
			Promotion promotion = (Promotion) item;
			PromoProduct promoProduct = promotion.getActivePromoProduct();
			BigDecimal maxQuantityLimit = order.getValidQuantityLimit(
					promotion, orderProduct);

			BigDecimal maxSumLimit = order.getValidSumLimit(promotion,
					orderProduct);
			if (maxSumLimit.compareTo(BigDecimal.ZERO) > 0) {
				maxSumLimit = maxSumLimit
						.divide(orderProduct.getPriceInList().getPrice(), MathContext.DECIMAL32);
			}
			quantity = maxQuantityLimit.compareTo(maxSumLimit) > 0 ? maxQuantityLimit
					: maxSumLimit;
		}
		return quantity;
	}

	private BigDecimal getMissingQuantityBySumForPromotionWithLowestAvailablePrice(
			Promotion promo) {
		BigDecimal quantity = null;
		AbsPrice lowestPrice = getLowestValidPriceForPromotion(promo);
		if (lowestPrice == null) {
			lowestPrice = orderProduct.getPriceInList();
		}

		BigDecimal sum = order.getValidSumLimit(promo, orderProduct)
				.subtract(
						orderProduct
								.getTotalSumWithoutDiscountForPrice(lowestPrice));

		quantity = Price.getQuantityBySum(sum, lowestPrice);
		if (quantity == null) {
			quantity = orderProduct.getQuantityBySum(sum);
		}
		quantity = Utils.round(quantity, 0, true);
		return quantity;
	}

	private BigDecimal getMissingQuantityBySumForPromotion(ItemContainer itemC) {
		BigDecimal quantity = null;
		AbsPrice price;
		BigDecimal zero = BigDecimal.ZERO;

		// The sum still missing is the promotion's sum limit minus the current total at the base
		// price before this promotion, or at the list price when none is found.
		price = getPriceBeforePromotion(itemC);
		if (price == null) {
			price = orderProduct.getPriceInList();
		}

		BigDecimal sum = order.getValidSumLimit((Promotion) itemC.item,
				orderProduct).subtract(
				orderProduct.getTotalSumWithoutDiscountForPrice(price));

		// The conversion uses the base price first and falls back to orderProduct's own conversion
		// when that gives null. The result is rounded to 0 decimal places.
		quantity = Price.getQuantityBySum(sum, price);
		if (quantity == null) {
			quantity = orderProduct.getQuantityBySum(sum);
		}
		quantity = Utils.round(quantity, 0, true);
		return quantity;
	}

	private AbsPrice getLowestValidPriceForPromotion(Promotion promo) {
		for (AbsPrice priceKey : orderProduct.getPrices()) {
			if (orderProduct.isPromoValidForPrice(promo, priceKey)) {
				return priceKey;
			}
		}
		return null;
	}

	private void findMissingProductSumForPrices() {
		for (ItemContainer itemC : allItems) {
			if (itemC.item instanceof AbsPrice) {
				Price price = (Price) itemC.item;

				// The sell quantity is replaced by the amount still missing: with sell 10 and
				// order 4 it is 6. Tiers already passed become negative.
				itemC.quantity = price.getSellQuantity().subtract(
						orderProduct.getQuantity());
			}
		}
	}

	private void findMissingProductSumForPromotions() {
		for (ItemContainer itemC : allItems) {
			if (itemC.item instanceof Promotion) {
				Promotion promo = (Promotion) itemC.item;
				// The amount missing to reach the quantity limit: a limit of 20 with an order of
				// 12 gives 8.
				BigDecimal missingProductSum = order.getValidQuantityLimit(promo,
						orderProduct).subtract(orderProduct.getQuantity());

				// Computed before the assignment below, so getPriceBeforePromotion still sees this
				// container's threshold, and price containers still hold sell quantities because
				// the price pass runs afterwards.
				BigDecimal missingQuantitySumForPromotion = getMissingQuantityBySumForPromotion(itemC);

				// The larger of the two missing amounts is kept: 8 from the quantity limit beats 5
				// from the sum limit.
				if (missingQuantitySumForPromotion.compareTo(missingProductSum) > 0) {
					itemC.quantity = missingQuantitySumForPromotion;
				} else {
					itemC.quantity = missingProductSum;
				}
			}
		}
	}

	private BigDecimal findMissingProductSumForPromotionWithLowestAvailablePrice(Promotion promo) {
		BigDecimal missingProductSum = order.getValidQuantityLimit(promo,
				orderProduct).subtract(orderProduct.getQuantity());
		BigDecimal missingQuantitySumForPromotion = getMissingQuantityBySumForPromotionWithLowestAvailablePrice(promo);
		if (promo.getPromotionLimit() == 1) {
			return missingProductSum;
		}
		return missingQuantitySumForPromotion;
	}

	/**
	 * Clears the quantity of visible promotions with a quantity or sum limit
	 * whose missing quantity is no longer positive.
	 */
	private void removeUselessQuantitiesFromItems() {
		for (ItemContainer itemC : allItems) {
			if (itemC.item instanceof Promotion) {
				Promotion p = (Promotion) itemC.item;
				if (p.getPromotionLimit() != 1
						&& p.getPromotionLimit() != 2) {
					continue;
				}
				if (itemC.quantity.compareTo(BigDecimal.ZERO) <= 0
						&& !invisiblePromotions.contains(p)) {
					itemC.quantity = null;
				}
			}
		}
	}

	/**
	 * Called from the apply and cancel buttons of promotion rows with the container behind that
	 * row.
	 */
	public interface OnPromotionActionListener {
		void onAcceptPromotion(ItemContainer itemC);

		void onCancelPromotion(ItemContainer itemC);

		void onRemovePromotion(ItemContainer itemC);
	}

	/**
	 * Called after the adapter has already set orderProduct's quantity to the tier's sell
	 * quantity.
	 */
	public interface OnPriceChangedListener {
		void onApplyPrice(AbsPrice price);
	}

	/**
	 * Increase and decrease fire once per repeat step of a held button. onDiscountChange gets the
	 * typed value on each edit, or orderProduct's current discount on Done.
	 */
	public interface OnDiscountChangedListener {
		void onDiscountChange(BigDecimal discount);

		void onDiscountIncrease();

		void onDiscountDecrease();
	}

	private AbsPrice getPriceBeforePrice(AbsPrice price) {
		int i = prices.indexOf(price);
		if (i == 0) {
			return price;
		}
		return prices.get(i - 1);
	}
}
