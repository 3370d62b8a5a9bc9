/*
 * Picks which promotion applies to one product line of a revaluation document as its quantity
 * changes. The constructor pairs each promotion with the minimum quantity at which it applies,
 * then sorts by that quantity and prunes dominated promotions; this order matters because pruning
 * reads the computed limits. The constructor does not choose an active promotion: each
 * onQuantityChanged call re-sorts, selects the active holder against the product's current
 * quantity, and passes it, or null, to the listener.
 */
package net.jalraro.eorder2.util;

import android.util.Log;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.RevaluationDocumentCalculator;
import net.jalraro.eorder2.entity.data.RevaluationProductCalculator;

public class RevaluationValidPromotionFinder {

	private List<Promotion> promotions;
	private List<PromotionHolder> promotionHolders;
	/**
	 * Holds the result of the latest onQuantityChanged call. It stays null until the first such
	 * call.
	 */
	private PromotionHolder activePromotionHolder;

	private OnPromotionChangedListener onPromotionChangedListener;
	private final RevaluationDocumentCalculator order;
	private final RevaluationProductCalculator orderProduct;

	public RevaluationValidPromotionFinder(RevaluationDocumentCalculator order, RevaluationProductCalculator orderProduct) {
		this.order = order;
		this.orderProduct = orderProduct;
		promotions = orderProduct.getPromotions();
		promotionHolders = new LinkedList<>();

		generatePromotionHolders(promotions);
		findQuantityLimitsForPromotions();
		removeUselessPromotions();

	}

	public void setOnPromotionChangedListener(OnPromotionChangedListener onPromotionChangedListener) {
		this.onPromotionChangedListener = onPromotionChangedListener;
	}

	/**
	 * Returns the promotions left after pruning, in the holders' current order.
	 */
	public List<Promotion> getCleanedPromotions() {
		List<Promotion> cleanedPromotions = new ArrayList<>();

		for (PromotionHolder promotionHolder : promotionHolders) {
			cleanedPromotions.add(promotionHolder.promotion);
		}

		return cleanedPromotions;
	}

	public void onQuantityChanged() {
		sortPromotionHolderByBest();
		for (PromotionHolder promotionHolder : promotionHolders) {
			Log.i("eorder",  "promoId: " + promotionHolder.promotion.getPromotionId() + " quantity: " + promotionHolder.calculatedQuantityLimit.toString() + " isAgentEnabled: " + promotionHolder.promotion.getPromoStateHolder().isEnabledByAgent());
		}
		findAndSetActivePromotion();
	}

	private void findAndSetActivePromotion() {
		activePromotionHolder = findActivePromotionHolder();
		fireOnPromotionChangedListener();
	}

	private void fireOnPromotionChangedListener() {
		if (activePromotionHolder != null) {
			Log.i("eorder",  "activePromotion: " + activePromotionHolder.promotion.getPromotionId());
		}
		if (onPromotionChangedListener != null) {
			if (activePromotionHolder == null) {
				onPromotionChangedListener.onPromotionChanged(null);
			} else {
				onPromotionChangedListener.onPromotionChanged(activePromotionHolder.promotion);
			}
		}
	}

	private void generatePromotionHolders(List<Promotion> promotions) {
		promotionHolders.clear();
		for (Promotion promotion : promotions) {
			PromotionHolder promotionHolder = new PromotionHolder(promotion);
			promotionHolders.add(promotionHolder);
		}
	}

	private void findQuantityLimitsForPromotions() {
		for (final PromotionHolder promotionHolder : promotionHolders) {
			promotionHolder.calculatedQuantityLimit = findQuantityLimitForPromotion(promotionHolder.promotion);
		}
	}

	private BigDecimal findQuantityLimitForPromotion(final Promotion promotion) {
		return RevaluationValidPromotionFinder.findQuantityLimitForPromotion(order, orderProduct, promotion);
	}

	private void removeUselessPromotions() {
		sortPromotionHoldersByCalculatedQuantityLimit();

		removeLowerPriorityPromotionsWithBiggerQuantity();
		removeSameQuantityLowerPromotion();
	}

	private void removePercentPromotionsThatHigherThenNonPercentPromotion() {
		Iterator<PromotionHolder> iterator = promotionHolders.iterator();
		boolean fake = false;
		while (iterator.hasNext()) {
			PromotionHolder promotionHolder = iterator.next();
			Promotion promotion = promotionHolder.promotion;

			if (fake && promotion.getPromotionType() == 1) {
				iterator.remove();
			} else
			if (promotion.getPromotionType() == 3) {
				fake = true;
			}
		}
	}

	/**
	 * Relies on the list being sorted by ascending quantity limit. For each pair with i < j, the
	 * later holder j is dropped when Promotion.compareTo ranks holder i at or above it, so a
	 * promotion that needs more quantity but ranks no higher is removed. Removals are collected
	 * and applied after both loops, because removing during the for-each iteration would throw
	 * ConcurrentModificationException.
	 */
	private void removeLowerPriorityPromotionsWithBiggerQuantity() {
		List<PromotionHolder> promotionToRemove = new LinkedList<>();
		int i = 0;
		for (PromotionHolder promotionHolder : promotionHolders) {
			int j = 0;
			for (PromotionHolder promotionHolder2 : promotionHolders) {
				if (j > i) {
					if (promotionHolder.promotion.compareTo(promotionHolder2.promotion) >= 0) {
						promotionToRemove.add(promotionHolder2);
					}
				}
				j++;
			}
			i++;
		}
		promotionHolders.removeAll(promotionToRemove);
	}

	/**
	 * Only neighbouring holders with equal limits whose promotion types are both in
	 * PROMO_TYPES_NOT_AGENT are compared, and the lower-ranked one is dropped. With A, B, C at one
	 * limit and A ranking above B, B is removed and A is then compared with C.
	 */
	private void removeSameQuantityLowerPromotion() {
		List<PromotionHolder> promotionToRemove = new LinkedList<>();
		PromotionHolder prevPromotionHolder = null;
		for (PromotionHolder promotionHolder : promotionHolders) {
			Promotion promotion = promotionHolder.promotion;
			if (prevPromotionHolder != null) {
				if (prevPromotionHolder.calculatedQuantityLimit.compareTo(promotionHolder.calculatedQuantityLimit) == 0) {
					if (prevPromotionHolder.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT)) {
						if (prevPromotionHolder.promotion.compareTo(promotion) > 0) {
							// the previous holder stays the reference for the next comparison
							promotionToRemove.add(promotionHolder);
							continue;
						} else {
							promotionToRemove.add(prevPromotionHolder);
						}
					}
				}
			}
			prevPromotionHolder = promotionHolder;
		}
		promotionHolders.removeAll(promotionToRemove);
	}

	private void sortPromotionHoldersByCalculatedQuantityLimit() {
		Collections.sort(promotionHolders, COMPARATOR_BY_CALCULATED_QUANTITY_LIMIT);
	}

	public static final Comparator<PromotionHolder> COMPARATOR_BY_CALCULATED_QUANTITY_LIMIT = new Comparator<PromotionHolder>() {
		public int compare(final PromotionHolder promotion1, final PromotionHolder promotion2) {
			return promotion1.calculatedQuantityLimit.compareTo(promotion2.calculatedQuantityLimit);
		}
	};

	public final Comparator<PromotionHolder> COMPARATOR_BY_BEST_PROMOTION = new Comparator<PromotionHolder>() {
		public int compare(final PromotionHolder promotion1, final PromotionHolder promotion2) {
			return promotion1.calculatedQuantityLimit.compareTo(promotion2.calculatedQuantityLimit);
		}
	};

	private void sortPromotionHolderByBest() {
		Collections.sort(promotionHolders, COMPARATOR_BY_BEST_PROMOTION);
	}

	/**
	 * Holders are iterated in ascending limit order and the last eligible one overwrites earlier
	 * ones. With limits 5, 10 and 20 and a quantity of 12, both 5 and 10 qualify, and 10 is
	 * returned if it also passes isPromotionCanBeActivated and is either an agent type or enabled
	 * by the agent.
	 */
	private PromotionHolder findActivePromotionHolder() {
		PromotionHolder activePromotionHolder1 = null;
		BigDecimal quantity = orderProduct.getQuantity();
		for (PromotionHolder promotionHolder : promotionHolders) {
			if (promotionHolder.calculatedQuantityLimit.compareTo(quantity) <= 0) {
				if (orderProduct.isPromotionCanBeActivated(promotionHolder.promotion)) {
					if (promotionHolder.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT) || promotionHolder.promotion.getPromoStateHolder().isEnabledByAgent()) {

						activePromotionHolder1 = promotionHolder;
					}
				}
			}
		}

		return activePromotionHolder1;
	}

	/**
	 * Returns the larger of the quantity limit and the sum limit converted to a quantity. With a
	 * quantity limit of 4, a sum limit of 100 and a list price of 8, the sum gives 12.5 (divided
	 * at DECIMAL32, seven significant digits), which is larger than 4, so 12.5 is returned. A sum
	 * limit of zero or less is not divided and is compared as it is.
	 */
	public static BigDecimal findQuantityLimitForPromotion(RevaluationDocumentCalculator order, final RevaluationProductCalculator orderProduct, final Promotion promotion) {
		BigDecimal quantityLimit = order.getValidQuantityLimit(promotion, orderProduct);
		BigDecimal sumLimitQuantity = order.getValidSumLimit(promotion, orderProduct);

		// convert the sum limit into a quantity using the list price
		if (sumLimitQuantity.compareTo(BigDecimal.ZERO) > 0) {
			sumLimitQuantity = sumLimitQuantity.divide(orderProduct.getPriceInList().getPrice(), MathContext.DECIMAL32);
		}

		if (quantityLimit.compareTo(sumLimitQuantity) > 0) {
			return quantityLimit;
		}
		return sumLimitQuantity;
	}

	public interface OnPromotionChangedListener {
		void onPromotionChanged(Promotion promotion);
	}

	/**
	 * calculatedQuantityLimit is null until findQuantityLimitsForPromotions fills it in, and the
	 * comparators would throw on a null value.
	 */
	protected class PromotionHolder {
		public Promotion promotion;
		public BigDecimal calculatedQuantityLimit;

		public PromotionHolder(Promotion promotion) {
			this.promotion = promotion;
		}
	}

}
