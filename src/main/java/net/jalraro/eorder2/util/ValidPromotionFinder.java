/*
 * Picks which of an order product's promotions applies at the product's current quantity. The
 * constructor wraps each promotion in a holder, gives each holder a quantity threshold built from
 * the order's quantity and sum limits, sorts the holders by that threshold and prunes promotions
 * that could never be the best choice. Callers then invoke onQuantityChanged after each quantity
 * change; it re-sorts, picks the best eligible holder and reports it, or null, to the registered
 * listener. The holder list is the shared state: pruning shrinks it once, and both
 * getCleanedPromotions and the selection read what remains.
 */
package net.jalraro.eorder2.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.OrderProduct;
import net.jalraro.eorder2.entity.data.Promotion;

public class ValidPromotionFinder {

	private final Order order;
	private final OrderProduct orderProduct;

	private List<Promotion> promotions;
	private List<PromotionHolder> promotionHolders;
	private OnPromotionChangedListener onPromotionChangedListener;

	/**
	 * Result of the last findActivePromotionHolder call; null when nothing qualifies or before
	 * onQuantityChanged has run.
	 */
	private PromotionHolder activePromotionHolder;

	/**
	 * Orders holders ascending by threshold; thresholds must already be set, because compareTo on
	 * a null field throws NullPointerException.
	 */
	public static final Comparator<PromotionHolder> COMPARATOR_BY_CALCULATED_QUANTITY_LIMIT = new Comparator<PromotionHolder>() {
		@Override
		public int compare(PromotionHolder lhPromotionHolder, PromotionHolder rhPromotionHolder) {
			return lhPromotionHolder.calculatedQuantityLimit.compareTo(rhPromotionHolder.calculatedQuantityLimit);
		}
	};

	/**
	 * Orders holders exactly as COMPARATOR_BY_CALCULATED_QUANTITY_LIMIT does, ascending by
	 * threshold.
	 */
	public final Comparator<PromotionHolder> COMPARATOR_BY_BEST_PROMOTION = new Comparator<PromotionHolder>() {
		@Override
		public int compare(PromotionHolder lhPromotionHolder, PromotionHolder rhPromotionHolder) {
			return lhPromotionHolder.calculatedQuantityLimit.compareTo(rhPromotionHolder.calculatedQuantityLimit);
		}
	};

	public ValidPromotionFinder(Order order, OrderProduct orderProduct) {
		this.order = order;
		this.orderProduct = orderProduct;

		promotions = orderProduct.getPromotions();

		promotionHolders = new ArrayList<PromotionHolder>();
		// The order is required: limits need the holders, and pruning sorts and compares those
		// limits.
		generatePromotionHolders(promotions);
		findQuantityLimitsForPromotions();
		removeUselessPromotions();
	}

	public void setOnPromotionChangedListener(OnPromotionChangedListener onPromotionChangedListener) {
		this.onPromotionChangedListener = onPromotionChangedListener;
	}

	/**
	 * Returns the promotions left after pruning, in the current holder order, which is ascending
	 * threshold after construction.
	 */
	public List<Promotion> getCleanedPromotions() {
		List<Promotion> promotions = new ArrayList<Promotion>();

		for (PromotionHolder promotionHolder : promotionHolders) {
			promotions.add(promotionHolder.promotion);
		}

		return promotions;
	}

	/**
	 * The listener is notified on every call, even when the chosen promotion is the same as
	 * before.
	 */
	public void onQuantityChanged() {
		sortPromotionHolderByBest();

		findAndSetActivePromotion();
	}

	private void findAndSetActivePromotion() {
		activePromotionHolder = findActivePromotionHolder();

		fireOnPromotionChangedListener();
	}

	private void fireOnPromotionChangedListener() {
		if (onPromotionChangedListener != null) {
			// Null tells the listener that no promotion qualifies at the current quantity.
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
		for (PromotionHolder promotionHolder : promotionHolders) {
			promotionHolder.calculatedQuantityLimit = findQuantityLimitForPromotion(promotionHolder.promotion);
		}
	}

	private BigDecimal findQuantityLimitForPromotion(Promotion promotion) {
		// Delegates to the static overload with this finder's order and product.
		return findQuantityLimitForPromotion(order, orderProduct, promotion);
	}

	private void removeUselessPromotions() {
		{
			sortPromotionHoldersByCalculatedQuantityLimit();

			// Both passes rely on the sort: later holders have equal or larger thresholds, and
			// equal thresholds sit next to each other.
			removeLowerPriorityPromotionsWithBiggerQuantity();
			removeSameQuantityLowerPromotion();
		}
	}

	private void removePercentPromotionsThatHigherThenNonPercentPromotion() {
		boolean nonPercentFound = false;
		for (Iterator<PromotionHolder> iterator = promotionHolders.iterator(); iterator.hasNext(); ) {
			PromotionHolder promotionHolder = iterator.next();
			Promotion promotion = promotionHolder.promotion;
			if (nonPercentFound) {
				if (promotion.getPromotionType() == 1) {
					iterator.remove();
				}
			}

			if (promotion.getPromotionType() == 3) {
				nonPercentFound = true;
			}
		}
	}

	/**
	 * For each pair in which the second holder comes later (so, given the != 0 check, has a
	 * strictly bigger threshold) and the first promotion compares greater or equal, the second is
	 * dropped. It needs more quantity and gives nothing better. Example: A at threshold 10 ranking
	 * at or above B at 20 removes B. Holders already marked still act as the first of a pair.
	 * Removal waits until after the loops, because removing inside a for-each would throw
	 * ConcurrentModificationException.
	 */
	private void removeLowerPriorityPromotionsWithBiggerQuantity() {
		List<PromotionHolder> promotionHoldersToRemove = new ArrayList<>();
		{
			int i = 0;
			for (PromotionHolder promotionHolderOne : promotionHolders) {
				int j = 0;
				for (PromotionHolder promotionHolderTwo : promotionHolders) {
					if (j > i) {
						// Holders with equal thresholds are left to
						// removeSameQuantityLowerPromotion.
						if (promotionHolderOne.calculatedQuantityLimit.compareTo(promotionHolderTwo.calculatedQuantityLimit) != 0 && promotionHolderOne.promotion.compareTo(promotionHolderTwo.promotion) >= 0) {
							// an agent promotion never removes a non-agent one
							if (!promotionHolderOne.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT) || !promotionHolderTwo.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT)) {
								promotionHoldersToRemove.add(promotionHolderTwo);
							}
						}
					}
					j++;
				}
				i++;
			}
		}
		promotionHolders.removeAll(promotionHoldersToRemove);
	}


	/**
	 * Compares neighbours with equal thresholds when both are non-agent and drops the one that
	 * compares lower. If the earlier one wins, continue keeps it as the base for the next
	 * neighbour, so one winner survives a run. Example: thresholds 5,5,5 ranked 2,3,1 keep only
	 * the rank-3 holder. On a tie the earlier one is removed.
	 */
	private void removeSameQuantityLowerPromotion() {
		List<PromotionHolder> promotionHoldersToRemove = new ArrayList<>();

		PromotionHolder lastPromotionHolder = null;

		for (PromotionHolder promotionHolder : promotionHolders) {
			Promotion promotion = promotionHolder.promotion;
			if (lastPromotionHolder == null) {
				lastPromotionHolder = promotionHolder;
			} else {
				if (lastPromotionHolder.calculatedQuantityLimit.compareTo(promotionHolder.calculatedQuantityLimit) == 0
						&& lastPromotionHolder.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT) && promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT)) {
					if (lastPromotionHolder.promotion.compareTo(promotion) > 0) {
						promotionHoldersToRemove.add(promotionHolder);
						continue;
					} else {
						promotionHoldersToRemove.add(lastPromotionHolder);
					}
				}

				lastPromotionHolder = promotionHolder;
			}
		}

		promotionHolders.removeAll(promotionHoldersToRemove);
	}

	private void sortPromotionHoldersByCalculatedQuantityLimit() {
		Collections.sort(promotionHolders, COMPARATOR_BY_CALCULATED_QUANTITY_LIMIT);
	}

	private void sortPromotionHolderByBest() {
		Collections.sort(promotionHolders, COMPARATOR_BY_BEST_PROMOTION);
	}

	/**
	 * Eligible holders have a threshold at or below the current quantity and can be activated on
	 * the product. An agent-type promotion also needs agent enablement, while a non-agent one does
	 * not. The highest-comparing eligible holder wins. On a tie the earlier one, which has the
	 * lower threshold, stays, because replacement needs a strictly greater promotion.
	 */
	private PromotionHolder findActivePromotionHolder() {
		BigDecimal quantity = orderProduct.getQuantity();

		PromotionHolder bestPromotionHolder = null;
		for (PromotionHolder promotionHolder : promotionHolders) {
			if (promotionHolder.calculatedQuantityLimit.compareTo(quantity) <= 0) {
				if (orderProduct.isPromotionCanBeActivated(promotionHolder.promotion)) {
					// && binds tighter than ||, so the enabled check applies only to the
					// agent-type branch.
					if (promotionHolder.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_AGENT) && promotionHolder.promotion.getPromoStateHolder().isEnabledByAgent()
							|| promotionHolder.promotion.isPromotionTypeIn(Promotion.PROMO_TYPES_NOT_AGENT)) {
						if (bestPromotionHolder == null) {
							bestPromotionHolder = promotionHolder;
						} else {
							if (bestPromotionHolder.promotion.compareTo(promotionHolder.promotion) < 0) {
								bestPromotionHolder = promotionHolder;
							}
						}
					}
				}
			}
		}

		return bestPromotionHolder;
	}



	/**
	 * The threshold is the larger of the quantity limit and the sum limit turned into units by
	 * dividing by the list price, with 7 significant digits (DECIMAL32). Example: quantity limit
	 * 10, sum limit 150, price 12 gives 12.5, so the result is 12.5. A sum limit of zero or less
	 * is compared undivided. A zero price makes divide throw ArithmeticException.
	 */
	public static BigDecimal findQuantityLimitForPromotion(Order order, OrderProduct orderProduct, Promotion promotion) {
		BigDecimal quantityLimit = order.getValidQuantityLimit(promotion, orderProduct);
		BigDecimal sumLimit = order.getValidSumLimit(promotion, orderProduct);
		if (sumLimit.compareTo(BigDecimal.ZERO) > 0) {
			sumLimit = sumLimit.divide(orderProduct.getPriceInList().getPrice(), MathContext.DECIMAL32);
		}

		BigDecimal resultQuantityLimit;
		if (quantityLimit.compareTo(sumLimit) > 0) {
			resultQuantityLimit = quantityLimit;
		} else {
			resultQuantityLimit = sumLimit;
		}

		return resultQuantityLimit;
	}

	/**
	 * Pairs a promotion with its threshold, which stays null until findQuantityLimitsForPromotions
	 * runs.
	 */
	protected class PromotionHolder {
		public BigDecimal calculatedQuantityLimit;
		public Promotion promotion;

		public PromotionHolder(Promotion promotion) {
			this.promotion = promotion;
		}
	}

	public interface OnPromotionChangedListener {
		/**
		 * Receives the active promotion, or null when none qualifies.
		 */
		void onPromotionChanged(Promotion activePromotion);
	}
}
