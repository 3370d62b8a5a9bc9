/*
 * Lists promotion heads, one row each, showing the description (or the promo id when the
 * description is empty) and an optional "valid until" date. setPromotions replaces the rows and
 * addPromotions appends them; both refresh the list themselves. Each bound row stores its promo id
 * in a tag, and a single shared click listener reads that tag to report the clicked promotion to
 * the registered listener.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.PromotionHead;
import net.jalraro.eorder2.util.Utils;

public class PromotionsAdapter extends BaseAdapter {

	private final List<Item> items = new ArrayList<>();

	/**
	 * One formatter per adapter, using the default locale and time zone, so a date shows as, for
	 * example, 2020-01-31.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private OnPromotionItemClickListener onPromotionItemClickListener;

	public void setPromotions(Collection<PromotionHead> promotions) {
		items.clear();
		if (!Utils.isCollectionEmpty(promotions)) {
			items.addAll(generateItems(promotions));
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends after the existing rows; null or empty input leaves the list unchanged and skips the
	 * refresh.
	 */
	public void addPromotions(Collection<PromotionHead> promotions) {
		if (Utils.isCollectionEmpty(promotions)) return;

		items.addAll(generateItems(promotions));
		notifyDataSetChanged();
	}

	public void setOnPromotionItemClickListener(OnPromotionItemClickListener onPromotionItemClickListener) {
		this.onPromotionItemClickListener = onPromotionItemClickListener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context ctx = parent.getContext();
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_promotion, parent, false);
			holder = new ViewHolder();
			holder.prepare(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PromotionHead promotionHead = getItem(position).head;

		String promoId = promotionHead.promoId;
		String description;
		// An empty or null description falls back to the promo id.
		if (!Utils.isStringEmpty(promotionHead.description)) {
			description = promotionHead.description;
		} else {
			description = promoId;
		}
		holder.description.setText(description);

		// Without a valid-until date the details line is hidden, so a recycled row does not show
		// the previous promotion's date.
		if (promotionHead.validUntil != null) {
			String details = ctx.getString(R.string.valid_until) + " " + dateFormat.format(promotionHead.validUntil);
			holder.details.setText(details);
			holder.details.setVisibility(View.VISIBLE);
		} else {
			holder.details.setVisibility(View.GONE);
		}

		// The tag is reset on every bind, so a recycled row reports the promotion it currently
		// shows.
		convertView.setTag(R.id.TAG_ID, promotionHead.promoId);
		convertView.setOnClickListener(onPromotionClickListener);

		return convertView;
	}

	private static List<Item> generateItems(Collection<PromotionHead> promotionHeads) {
		if (Utils.isCollectionEmpty(promotionHeads)) return new ArrayList<>(0);

		List<Item> items = new ArrayList<>(promotionHeads.size());
		for (PromotionHead head : promotionHeads) {
			items.add(new Item(head));
		}

		return items;
	}

	private final View.OnClickListener onPromotionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Reads the id set in getView; clicks are dropped while no listener is registered.
			String promoId = (String) view.getTag(R.id.TAG_ID);

			if (onPromotionItemClickListener != null) {
				onPromotionItemClickListener.onPromotionItemClicked(promoId);
			}
		}
	};

	private static class Item {
		PromotionHead head;

		public Item(PromotionHead head) {
			this.head = head;
		}
	}


	private static class ViewHolder {
		TextView description;
		TextView details;

		void prepare(View convertView) {
			description = (TextView) convertView.findViewById(R.id.description);
			details = (TextView) convertView.findViewById(R.id.details);
		}
	}

	public interface OnPromotionItemClickListener {
		void onPromotionItemClicked(String promotionId);
	}
}
