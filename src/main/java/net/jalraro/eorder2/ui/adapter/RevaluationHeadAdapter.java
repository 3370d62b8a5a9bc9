/*
 * Builds one row per revaluation head, titled with its update time in a UTC ISO date format
 * followed by the uppercased SKU label and the SKU. Every row is inflated anew with a fresh
 * ViewHolder. The row's content view carries the revaluation id as a tag, and the adapter itself,
 * as click listener, reads that tag back and hands it to the optional listener. The bottom divider
 * is hidden on the last row.
 */
package net.jalraro.eorder2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.RevaluationHead;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;

public class RevaluationHeadAdapter extends NonRecyclableAdapter implements View.OnClickListener {
	private final Context context;
	private final LayoutInflater inflater;

	private final List<RevaluationHead> heads = new ArrayList<>();
	private OnRevaluationHeadItemClickListener onRevaluationHeadItemClickListener;

	/**
	 * One formatter instance is shared by all rows this adapter builds.
	 */
	private final SimpleDateFormat dateFormat = DateUtils.getNewUtcIsoDateFormat();

	public RevaluationHeadAdapter(ViewGroup parent) {
		super(parent);
		this.context = parent.getContext();
		this.inflater = LayoutInflater.from(parent.getContext());
	}

	/**
	 * Replaces the list, and null or empty input just clears it; no refresh is triggered here.
	 */
	public void setRevaluationHead(Collection<RevaluationHead> revaluationHeads) {
		this.heads.clear();
		if (!Utils.isCollectionEmpty(revaluationHeads)) {
			this.heads.addAll(revaluationHeads);
		}
	}

	public void setOnRevaluationHeadItemClickListener(OnRevaluationHeadItemClickListener onRevaluationHeadItemClickListener) {
		this.onRevaluationHeadItemClickListener = onRevaluationHeadItemClickListener;
	}

	@Override
	public int getCount() {
		return heads.size();
	}

	@Override
	public View getView(ViewGroup parent, int position) {
		ViewHolder holder = new ViewHolder();
		holder.prepare(inflater
				.inflate(R.layout.view_revaluation_head_item, parent, false));

		RevaluationHead revaluationHead = getItem(position);
		// Yields a title of the form "<formatted date> | SKU: <sku>", with the label taken from
		// resources and uppercased.
		String text = dateFormat.format(revaluationHead.updated)
					  + " | "
					  + context.getString(R.string.sku).toUpperCase()
					  + ": "
					  + revaluationHead.sku;
		holder.title.setText(text);

		// The divider is hidden only for the position isLastItem reports as last, so no line is
		// drawn under the final row.
		if (isLastItem(position)) {
			holder.divider.setVisibility(View.GONE);
		}

		// onClick casts this tag to String, so the stored id must be a String or null.
		holder.content.setTag(R.id.TAG_ID, revaluationHead.revaluationId);
		holder.content.setOnClickListener(this);
		return holder.main;
	}

	@Override
	public RevaluationHead getItem(int position) {
		return heads.get(position);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, clicks are ignored.
		if (onRevaluationHeadItemClickListener == null) {
			return;
		}
		onRevaluationHeadItemClickListener
				.onRevaluationHeadItemClicked((String) v.getTag(R.id.TAG_ID));
	}

	public interface OnRevaluationHeadItemClickListener {
		void onRevaluationHeadItemClicked(String id);
	}

	private static class ViewHolder {
		View main;
		TextView title;
		View divider;
		View content;

		void prepare(View mainView) {
			this.main = mainView;
			this.divider = mainView.findViewById(R.id.fl_divider_iddle_bottom);
			this.content = mainView.findViewById(R.id.ll_content);
			this.title = (TextView) mainView.findViewById(R.id.title);
		}
	}
}
