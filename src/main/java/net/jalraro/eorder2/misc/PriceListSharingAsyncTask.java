/*
 * Saves and publishes a shared price list off the UI thread. One constructor carries a price list
 * template, which doInBackground stores through the template DAO and queues for upload. The other
 * carries promotion ids: for these it reads every promoted product, works out a promotional price
 * and keeps the lowest one per product on the shared list. Either way the shared list is then
 * queued for upload, and onPostExecute hands a result object to the listener on the UI thread. The
 * listener is read only in onPostExecute, so it must be set before the task finishes.
 */
package net.jalraro.eorder2.misc;

import android.os.AsyncTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.data.dao.PriceListTemplateDao;
import net.jalraro.eorder2.entity.data.PriceListTemplate;
import net.jalraro.eorder2.entity.data.ProductWithPromotion;
import net.jalraro.eorder2.entity.data.PromoProduct;
import net.jalraro.eorder2.entity.data.Promotion;
import net.jalraro.eorder2.entity.data.SharedPriceList;
import net.jalraro.eorder2.helper.CalculationUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.worker.job.SendPriceListTemplateToApiJob;
import net.jalraro.eorder2.worker.job.SendSharedPriceListToApiJob;

public class PriceListSharingAsyncTask extends AsyncTask<Void, Void, PriceListSharingAsyncTask.PriceListSharingTaskResult>
{
	private final SalesApplication application;
	private final SharedPriceList sharedPriceList;
	private final PriceListTemplate template;
	private final List<String> promotionIds;
	/**
	 * Optional; while null, completion is not reported to anyone.
	 */
	private OnPriceListSharingTaskCompletedListener onPriceListSharingTaskCompletedListener;

	public interface OnPriceListSharingTaskCompletedListener
	{
		void onPriceListSharingTaskCompleted(PriceListSharingTaskResult priceListSharingTaskResult);
	}

	public void setOnPriceListSharingTaskCompletedListener(OnPriceListSharingTaskCompletedListener onPriceListSharingTaskCompletedListener)
	{
		this.onPriceListSharingTaskCompletedListener = onPriceListSharingTaskCompletedListener;
	}

	/**
	 * Holds no data; delivering it only signals that the background work has run.
	 */
	public static class PriceListSharingTaskResult
	{
	}

	/**
	 * Template path: promotionIds stays null, so the promotion pricing block in doInBackground is
	 * skipped and the shared list is sent as given.
	 */
	public PriceListSharingAsyncTask(SalesApplication application, PriceListTemplate priceListTemplate, SharedPriceList sharedPriceList)
	{
		this.template = priceListTemplate;
		this.sharedPriceList = sharedPriceList;
		this.application = application;
		this.promotionIds = null;
	}

	/**
	 * Promotion path: no template is saved, and the shared list's product ids and new prices are
	 * rebuilt from these promotions.
	 */
	public PriceListSharingAsyncTask(SalesApplication application, SharedPriceList sharedPriceList, List<String> promotionIds)
	{
		this.template = null;
		this.sharedPriceList = sharedPriceList;
		this.application = application;
		this.promotionIds = promotionIds;
	}

	@Override
	protected PriceListSharingTaskResult doInBackground(Void... params)
	{
		PriceListSharingTaskResult priceListSharingTaskResult = new PriceListSharingTaskResult();
		PriceListTemplateDao priceListTemplateDao = application.getObjectManager().getHelper().getPriceListTemplateDao();

		if (template != null)
		{
			// The template is stored locally first, then a job is queued to send the same template
			// object to the API.
			priceListTemplateDao.insertOrReplace(CollectionUtils.getList(template));
			application.getOrdinaryJobManager().addJob(new SendPriceListTemplateToApiJob(template));
		}

		if (!CollectionUtils.isEmpty(promotionIds))
		{
			// Keyed by product id, so a product found under several promotions gets a single
			// entry.
			Map<String, SharedPriceList.SharedPriceListNewPrice> newPrices = new HashMap<>();
			for (String promotionId : promotionIds)
			{
				// Reads the products of this promotion within the shared list's price list.
				List<ProductWithPromotion> productWithPromotions = application.getObjectManager().getHelper().getProductDao().readProductsByPromotion(sharedPriceList.priceListId, null, promotionId, 0L, 2147483647L, null);
				for (ProductWithPromotion productWithPromotion : productWithPromotions)
				{
					SharedPriceList.SharedPriceListNewPrice newPriceTemp = newPrices.get(productWithPromotion.getProductId());
					Promotion promotion = productWithPromotion.getPromotion();
					PromoProduct promoProduct = productWithPromotion.getPromoProduct();
					BigDecimal newPrice = null;
					// promotion types 3 and 4 use a fixed price, types 1 and 2 a discount
					if (promotion.getPromotionType() == 3 || promotion.getPromotionType() == 4)
					{
						// The fixed price counts only when strictly greater than zero; a zero or
						// missing price leaves newPrice null, so this promotion gives the product
						// no price.
						if (promoProduct != null && promoProduct.getFixedPrice() != null && BigDecimal.ZERO.compareTo(promoProduct.getFixedPrice()) < 0)
						{
							newPrice = productWithPromotion.getPromoProduct().getFixedPrice();
						}
					}
					else if (promotion.getPromotionType() == 1 || promotion.getPromotionType() == 2)
					{
						// The product-level discount above zero is used only when getGoodact() is
						// 0. Otherwise, even without a promo product, a promotion-wide discount
						// above zero is applied to the product's price.
						if (promoProduct != null && promotion.getGoodact() == 0 && promoProduct.getDiscount() != null && BigDecimal.ZERO.compareTo(promoProduct.getDiscount()) < 0)
						{
							newPrice = CalculationUtils.getNewPriceWithDiscount(productWithPromotion.getPrice().getPrice(), promoProduct.getDiscount());
						}
						else if (promotion.getDiscount() != null && BigDecimal.ZERO.compareTo(promotion.getDiscount()) < 0)
						{
							newPrice = CalculationUtils.getNewPriceWithDiscount(productWithPromotion.getPrice().getPrice(), promotion.getDiscount());
						}
					}
					// Keeps the lowest price across promotions. With 8.50 from one promotion and
					// 7.90 from a later one the entry ends at 7.90, while a later 9.00 would leave
					// it at 8.50.
					if (newPrice != null)
					{
						if (newPriceTemp == null)
						{
							newPrices.put(productWithPromotion.getProductId(), new SharedPriceList.SharedPriceListNewPrice(productWithPromotion.getProductId(), newPrice));
						}
						else
						{
							if (newPrice.compareTo(newPriceTemp.getPrice()) < 0)
							{
								newPriceTemp.setPrice(newPrice);
							}
						}
					}
				}
			}
			// Replaces both lists wholesale, so only products that got a price remain; if no
			// promotion yields one, both lists become empty. With null or empty promotionIds this
			// block is skipped and the lists keep their values.
			sharedPriceList.productNewPrices = new ArrayList<>(newPrices.values());
			sharedPriceList.productIds = new ArrayList<>(newPrices.keySet());
		}

		// Queued on both paths, after the pricing changes above, so the job receives the updated
		// list.
		application.getOrdinaryJobManager().addJob(new SendSharedPriceListToApiJob(sharedPriceList));

		return priceListSharingTaskResult;
	}

	@Override
	protected void onPostExecute(PriceListSharingTaskResult priceListSharingTaskResult)
	{
		if (onPriceListSharingTaskCompletedListener != null)
		{
			onPriceListSharingTaskCompletedListener.onPriceListSharingTaskCompleted(priceListSharingTaskResult);
		}
	}
}
