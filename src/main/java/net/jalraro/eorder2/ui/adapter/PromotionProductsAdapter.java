/*
 * Shows a caller-supplied list of promo product items, one inflated row layout per item. It reuses
 * convertView through a view holder kept in the view's tag.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.util.CollectionUtils;

public class PromotionProductsAdapter extends BaseAdapter {

	private final List<PromoProductListItem> promoProducts = new ArrayList<>();

	/**
	 * Copies the input after clearing, so null or empty input leaves the adapter empty. It does
	 * not call notifyDataSetChanged, so the list shows the change only after that is called.
	 */
	public void setPromoProducts(List<PromoProductListItem> promoProducts) {
		this.promoProducts.clear();
		if (CollectionUtils.isEmpty(promoProducts))return;
		this.promoProducts.addAll(promoProducts);
	}

	@Override
	public int getCount() {
		return promoProducts.size();
	}

	@Override
	public PromoProductListItem getItem(int i) {
		return promoProducts.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		PromoProductListItem item = getItem(i);

		// A row layout is inflated only when no recycled view is offered, and the holder is stored
		// in its tag for later reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ll_v3_product_list_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.prepare(convertView);
			convertView.setTag(mViewHolder);
		}else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

	public static class ViewHolder {

		void prepare(View itemView) {

		}

	}

	public static class PromoProductListItem {

	}
}
