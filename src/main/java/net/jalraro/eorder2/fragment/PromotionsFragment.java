/*
 * Lists promotion heads page by page and loads more as the user scrolls. A
 * DynamicListItemsLoadingTrigger on the ListView calls promoLoader.loadMore, and PromotionsLoader
 * reads the next slice from the promotion DAO in the background. Non-empty pages go to a listener
 * that appends them to PromotionsAdapter. isFirstPageLoaded is set by either the loaded callback
 * or the no-more-data callback, and it switches the screen from the progress indicator to the list
 * or the empty state. Clicking an item opens PromotionActivity with the promotion head id.
 */
package net.jalraro.eorder2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.PromotionActivity;
import net.jalraro.eorder2.dataloader.DynamicItemsLoader;
import net.jalraro.eorder2.entity.data.PromotionHead;
import net.jalraro.eorder2.helper.DynamicListItemsLoadingTrigger;
import net.jalraro.eorder2.ui.adapter.PromotionsAdapter;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class PromotionsFragment extends BaseFragment {

	private final ViewHolder viewHolder = new ViewHolder();
	private final DynamicListItemsLoadingTrigger loadMoreTrigger = new DynamicListItemsLoadingTrigger();

	private PromotionsLoader promoLoader;
	private PromotionsAdapter promotionsAdapter;

	/**
	 * Stays false until the first page arrives or the loader reports no more data;
	 * updateEmptyViewState uses it to choose between the progress bar and the empty state.
	 */
	private boolean isFirstPageLoaded = false;

	private final OnMorePromotionsLoadedListener onMorePromotionsLoadedListener = new OnMorePromotionsLoadedListener() {

		@Override
		public void onMorePromotionsLoaded(List<PromotionHead> loadedPromotions) {
			isFirstPageLoaded = true;
			promotionsAdapter.addPromotions(loadedPromotions);
			updateEmptyViewState();
		}
	};

	private final DynamicListItemsLoadingTrigger.OnScrollListLoadMoreDataListener onScrollListLoadMoreDataListener = new DynamicListItemsLoadingTrigger.OnScrollListLoadMoreDataListener() {

		@Override
		public void onScrollListLoadMoreData() {
			// promoLoader is created in onViewCreated, so this scroll callback depends on the view
			// having been created first.
			promoLoader.loadMore();
		}
	};

	private final PromotionsAdapter.OnPromotionItemClickListener onPromotionItemClickListener = new PromotionsAdapter.OnPromotionItemClickListener() {

		@Override
		public void onPromotionItemClicked(String promotionHeadId) {
            Intent i = new Intent(getActivity(), PromotionActivity.class);
            // The key string has the same value as PromotionProductsFragment.EXTRA_PROMOTION_ID.
            i.putExtra("promotionid", promotionHeadId);
            startActivity(i);
		}

	};

	private final DynamicItemsLoader.OnNoMoreDataToLoadListener onNoMoreDataToLoadListener = new DynamicItemsLoader.OnNoMoreDataToLoadListener() {

		@Override
		public void onNoMoreDataToLoad() {
			// PromotionsLoader skips empty pages. With no promotions at all, this callback is the
			// only other path that sets the flag, so it is what ends the progress state and
			// reveals the empty view.
			isFirstPageLoaded = true;
			updateEmptyViewState();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		setRetainInstance(true);

		// The trigger is wired once per retained instance. It is attached to the list only while
		// the fragment is resumed.
		loadMoreTrigger.setOnMoreItemsToAddHandler(onScrollListLoadMoreDataListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_promotions, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewHolder.prepare(view);

		// Because the fragment is retained, the adapter and loader survive view recreation. These
		// null checks keep the promotions already loaded and the loader's offset, and only rebind
		// them to the new ListView.
		if(promotionsAdapter == null){
			promotionsAdapter = new PromotionsAdapter();
		}
		
		if(promoLoader == null){
			promoLoader = new PromotionsLoader(getSalesApplication());
			promoLoader.setOnMorePromotionsLoadedListener(onMorePromotionsLoadedListener);
			promoLoader.setOnNoMoreDataToLoadListener(onNoMoreDataToLoadListener);
		}

		// onResume sets the scroll listener again and onPause clears it, so no further pages are
		// requested while the fragment is paused.
		viewHolder.promotionsList.setOnScrollListener(loadMoreTrigger);
		viewHolder.promotionsList.setAdapter(promotionsAdapter);
		promotionsAdapter.setOnPromotionItemClickListener(onPromotionItemClickListener);
		
        updateEmptyViewState();
	}

	@Override
	public void onResume() {
		super.onResume();

		viewHolder.promotionsList.setOnScrollListener(loadMoreTrigger);
	}

	@Override
	public void onPause() {
		super.onPause();

		viewHolder.promotionsList.setOnScrollListener(null);
	}


	/**
	 * Before the first page, the progress bar shows and the empty state is hidden. After it, the
	 * progress bar hides and the empty state shows only when the adapter has 0 items; with 5
	 * items, both are hidden.
	 */
	private void updateEmptyViewState() {
		ViewUtils.setVisibility(viewHolder.progressView, !isFirstPageLoaded);

		if (isFirstPageLoaded) {
			ViewUtils.setVisibility(viewHolder.emptyState, promotionsAdapter.getCount() == 0);

		} else {
			viewHolder.emptyState.setVisibility(View.GONE);
		}
	}

	
	// //////////////////////////////////////////////////////////////////////////////////////
	// SUBTYPES
	// //////////////////////////////////////////////////////////////////////////////////////

	private static class ViewHolder {
		ListView promotionsList;
		View emptyState;
		View progressView;

		void prepare(View contentView) {
			this.promotionsList = (ListView) contentView.findViewById(R.id.lv_promotions);
			this.emptyState = contentView.findViewById(R.id.ll_watermark_container);
			this.progressView = contentView.findViewById(R.id.pb_progress);
		}
	}

	private static class PromotionsLoader extends DynamicItemsLoader<Void, List<PromotionHead>> {

		private final SalesApplication application;
		private OnMorePromotionsLoadedListener onMorePromotionsLoadedListener;

		public PromotionsLoader(SalesApplication application) {
			this.application = application;
		}

		public void setOnMorePromotionsLoadedListener(OnMorePromotionsLoadedListener l) {
			onMorePromotionsLoadedListener = l;
		}

		@Override
		public List<PromotionHead> doInBackground(int limit, int offset, Void... params) {
			// limit and offset come from DynamicItemsLoader; note that the DAO takes them in the
			// reverse order, offset first.
			return application.getObjectManager().getHelper().getPromotionDao().readPromotionHeads(offset, limit, true);
		}

		@Override
		public int onPostExecute(List<PromotionHead> loadedPromotions) {
			// An empty or null page does not reach the listener, so the adapter is only ever given
			// non-empty lists.
			if (!Utils.isCollectionEmpty(loadedPromotions) && onMorePromotionsLoadedListener != null) {
				onMorePromotionsLoadedListener.onMorePromotionsLoaded(loadedPromotions);
			}
			// Returns the offset just past this page. For example, offset 20 with 10 promotions
			// loaded gives 30.
			return getOffset() + loadedPromotions.size();
		}
	}

	private interface OnMorePromotionsLoadedListener {
		void onMorePromotionsLoaded(List<PromotionHead> promotions);

	}

	
}
