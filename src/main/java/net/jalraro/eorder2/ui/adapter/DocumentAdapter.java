/*
 * Feeds a list of sales documents to an Android list, picking one of four row kinds from each
 * document's type: plain documents, surveys, client photos and task results. setData and addData
 * fill the backing list, and each change runs through notifyDataSetChanged, which rebuilds an
 * id-keyed map that changeDocumentState uses to update or swap single documents. getView sends
 * each row to a builder for its kind; every builder fills a recycled or new view through its
 * holder and ends in setDocumentStateImage. When the host is a CustomerDetailsActivity, rows show
 * the document kind and date in place of client name and address. Tinted icons and the tag text
 * view pool are built once in the constructor and shared by all rows.
 */
package net.jalraro.eorder2.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.CustomActivity;
import net.jalraro.eorder2.activity.CustomerDetailsActivity;
import net.jalraro.eorder2.data.DocumentType;
import net.jalraro.eorder2.entity.data.DocumentDetails;
import net.jalraro.eorder2.entity.data.IDocumentDetails;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.onlinedata.User;
import net.jalraro.eorder2.pools.ViewsPool;
import net.jalraro.eorder2.tool.DateAgoFormatter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedTextView;
import net.jalraro.eorder2.util.DocumentDetailsUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.PicassoUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.viewholder.PhotoDocumentItemViewHolder;

public class DocumentAdapter extends BaseAdapter {

	/**
	 * Row kinds returned by getItemViewType; the values must stay 0 to 3, below the count from
	 * getViewTypeCount, because the list recycles views per kind.
	 */
	private static final int VIEW_TYPE_DOCUMENT = 0;
	private static final int VIEW_TYPE_PHOTO_DOCUMENT = 1;
	private static final int VIEW_TYPE_SURVEY_DOCUMENT = 2;
	private static final int VIEW_TYPE_TASK_RESULT_DOCUMENT = 3;

	/**
	 * Read-only view of a document plus two sort orders over it; the comparators only read the
	 * getters declared here.
	 */
	public interface DocumentDetailsForAdapter {

		String getDocumentId();

		DocumentType getDocumentType();

		String getSalesPointAddress();

		String getClientName();

		Date getDeliveryDate();

		Date getLastModifiedDate();

		Order.State getDocumentState();

		BigDecimal getTotalSum();
		BigDecimal getTotalSumWithVat();
		int getProductsAmount();

		/**
		 * Newest first, with a missing date sorting after any present date: if the first date is
		 * later, the reversed compareTo gives a negative result, so that document comes first.
		 */
		Comparator<DocumentDetailsForAdapter> COMPARATOR_BY_LAST_MODIFIED_DATE = new Comparator<DocumentDetailsForAdapter>() {
			@Override
			public int compare(DocumentDetailsForAdapter documentDetailsForAdapter1, DocumentDetailsForAdapter documentDetailsForAdapter2) {
				if (documentDetailsForAdapter1.getLastModifiedDate() == null && documentDetailsForAdapter2.getLastModifiedDate() == null) {
					return 0;
				}
				if (documentDetailsForAdapter1.getLastModifiedDate() == null && documentDetailsForAdapter2.getLastModifiedDate() != null) {
					return 1;
				}
				if (documentDetailsForAdapter1.getLastModifiedDate() != null && documentDetailsForAdapter2.getLastModifiedDate() == null) {
					return -1;
				}
				return documentDetailsForAdapter2.getLastModifiedDate().compareTo(documentDetailsForAdapter1.getLastModifiedDate());
			}
		};

		/**
		 * Puts documents without a state last, then NEW and WARNING documents before all other
		 * states, and breaks ties by last modified date, newest first.
		 */
		Comparator<DocumentDetailsForAdapter> COMPARATOR_BY_STATE_AND_LAST_MODIFIED_DATE = new Comparator<DocumentDetailsForAdapter>() {
			@Override
			public int compare(DocumentDetailsForAdapter documentDetailsForAdapter1, DocumentDetailsForAdapter documentDetailsForAdapter2) {
				if (documentDetailsForAdapter1.getDocumentState() == null && documentDetailsForAdapter2.getDocumentState() != null) {
					return 1;
				}
				if (documentDetailsForAdapter1.getDocumentState() != null && documentDetailsForAdapter2.getDocumentState() == null) {
					return -1;
				}
				if (documentDetailsForAdapter1.getDocumentState() == null && documentDetailsForAdapter2.getDocumentState() == null) {
					return COMPARATOR_BY_LAST_MODIFIED_DATE.compare(documentDetailsForAdapter1, documentDetailsForAdapter2);
				}

				// Each side ranks -1 for NEW or WARNING and 1 otherwise, so the difference is -2,
				// 0 or 2; for example NEW against SENT gives -1 - 1 = -2 and the NEW document
				// sorts first.
				int firstValue = 1;
				int secondValue = 1;
				if (documentDetailsForAdapter1.getDocumentState() == Order.State.NEW || documentDetailsForAdapter1.getDocumentState() == Order.State.WARNING) {
					firstValue = -1;
				}
				if (documentDetailsForAdapter2.getDocumentState() == Order.State.NEW || documentDetailsForAdapter2.getDocumentState() == Order.State.WARNING) {
					secondValue = -1;
				}
				if (firstValue == secondValue) {
					return COMPARATOR_BY_LAST_MODIFIED_DATE.compare(documentDetailsForAdapter1, documentDetailsForAdapter2);
				}
				return firstValue - secondValue;
			}
		};

	}

	/**
	 * Entries by index: 0 sent in green, 1 error in yellow, 2 upload in blue, 3 wait-for-approval
	 * in blue, 4 wait-for-approval in the blocked colour; setDocumentStateImage reads 0, 1 and 2.
	 */
	private final Drawable[] documentStateDrawables = new Drawable[5];
	/**
	 * Entries by index: order, revaluation, return, cash receipt, out of stock, price check and
	 * listed survey. The type switch in getDocumentView picks 0 to 5, and getSurveyDocumentView
	 * picks 6 for listed surveys.
	 */
	private final Drawable[] documentTypeDrawables = new Drawable[7];
	private Drawable surveyDrawable;

	/**
	 * Document id to document, rebuilt from documentDetails in notifyDataSetChanged;
	 * changeDocumentState can only find documents that are in it.
	 */
	private final Map<String, DocumentDetails> documentDetailsMap = new HashMap<>();
	/**
	 * Backing list in display order; getCount, getItem and every row builder read it by position.
	 */
	private final List<DocumentDetails> documentDetails = new ArrayList<>();
	private final PreparedStrings preparedStrings = new PreparedStrings();
	private final LayoutInflater inflater;
	private SimpleDateFormat dateFormat;
	private final DateAgoFormatter dateAgoFormatter;
	private final Activity activity;
	private final TextViewPool textViewPool;
	private final SalesApplication application;
	private final User user;
	/**
	 * Fixed at construction; when true, row builders swap client and address text for the document
	 * kind label and the formatted last modified date.
	 */
	private final boolean isCustomerActivity;

	public DocumentAdapter(final CustomActivity activity) {
		super();
		this.inflater = activity.getLayoutInflater();
		this.application = (SalesApplication) activity.getApplication();
		// The date pattern comes from application settings and is read once, so a later settings
		// change shows only in a new adapter.
		this.dateFormat = new SimpleDateFormat(this.application.getSettings().getDateFormat());
		this.dateAgoFormatter = new DateAgoFormatter(activity);
		this.activity = activity;
		this.preparedStrings.prepare(activity);
		this.textViewPool = new TextViewPool(activity);
		// The logged-in user is read once; its email, id and admin flag decide approval icon alpha
		// and the task reminder flag.
		this.user = ((SalesApplication) this.activity.getApplication()).getLogInPreferences().getUser();
		this.isCustomerActivity = this.activity instanceof CustomerDetailsActivity;
		this.initDrawableImages();
	}

	/**
	 * Each drawable is loaded and tinted with a MULTIPLY colour filter once, so rows only hand out
	 * the shared instances.
	 */
	private void initDrawableImages() {
		this.documentStateDrawables[0] = this.application.getResources().getDrawable(R.drawable.ic_document_sent);
		this.documentStateDrawables[0].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentStateDrawables[1] = this.application.getResources().getDrawable(R.drawable.ic_document_error);
		this.documentStateDrawables[1].setColorFilter(this.activity.getResources().getColor(R.color.yellow_iddle), PorterDuff.Mode.MULTIPLY);
		this.documentStateDrawables[2] = this.application.getResources().getDrawable(R.drawable.ic_upload);
		this.documentStateDrawables[2].setColorFilter(this.activity.getResources().getColor(R.color.blue_iddle), PorterDuff.Mode.MULTIPLY);
		this.documentStateDrawables[3] = this.application.getResources().getDrawable(R.drawable.ic_waitforapproval);
		this.documentStateDrawables[3].setColorFilter(this.activity.getResources().getColor(R.color.blue_iddle), PorterDuff.Mode.MULTIPLY);
		// mutate gives this copy its own state, so the blocked tint does not carry over to entry
		// 3, which is loaded from the same resource.
		this.documentStateDrawables[4] = this.application.getResources().getDrawable(R.drawable.ic_waitforapproval).mutate();
		this.documentStateDrawables[4].setColorFilter(this.activity.getResources().getColor(R.color.blocked_hard), PorterDuff.Mode.MULTIPLY);

		this.documentTypeDrawables[0] = this.application.getResources().getDrawable(R.drawable.ic_order);
		this.documentTypeDrawables[1] = this.application.getResources().getDrawable(R.drawable.ic_revaluation);
		this.documentTypeDrawables[2] = this.application.getResources().getDrawable(R.drawable.ic_return);
		this.documentTypeDrawables[3] = this.application.getResources().getDrawable(R.drawable.ic_cashreceipt);
		this.documentTypeDrawables[4] = this.application.getResources().getDrawable(R.drawable.ic_oosdocument);
		this.documentTypeDrawables[5] = this.application.getResources().getDrawable(R.drawable.ic_pricecheckdocument);
		this.documentTypeDrawables[6] = this.application.getResources().getDrawable(R.drawable.ic_listedform);
		this.documentTypeDrawables[0].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[1].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[2].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[3].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[4].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[5].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
		this.documentTypeDrawables[6].setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);

		this.surveyDrawable = this.application.getResources().getDrawable(R.drawable.ic_survey_icon);
		this.surveyDrawable.setColorFilter(this.activity.getResources().getColor(R.color.green_idle), PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public int getCount() {
		return this.documentDetails.size();
	}

	@Override
	public IDocumentDetails getItem(final int position) {
		if (this.documentDetails.size() > position) {
			return this.documentDetails.get(position);
		}
		return null;
	}

	/**
	 * Same bounds check as getItem, but returns an empty string when out of range.
	 */
	public String getOrderId(final int position) {
		if (this.documentDetails.size() > position) {
			return this.documentDetails.get(position).getDocumentId();
		}
		return "";
	}

	@Override
	public long getItemId(final int i) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(final int position) {
		final DocumentType documentType = this.getItem(position).getDocumentType();

		switch (documentType) {
			case CLIENT_PHOTO:
				return VIEW_TYPE_PHOTO_DOCUMENT;
			case SURVEY:
				return VIEW_TYPE_SURVEY_DOCUMENT;
			case TASK_RESULT:
				return VIEW_TYPE_TASK_RESULT_DOCUMENT;
			default:
				return VIEW_TYPE_DOCUMENT;
		}
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup viewGroup) {
		final int viewType = this.getItemViewType(position);
		switch (viewType) {
			case VIEW_TYPE_PHOTO_DOCUMENT:
				return this.getImageDocumentView(position, view, viewGroup);
			case VIEW_TYPE_SURVEY_DOCUMENT:
				return this.getSurveyDocumentView(position, view, viewGroup);
			case VIEW_TYPE_TASK_RESULT_DOCUMENT:
				return this.getTaskResultDocumentView(position, view, viewGroup);
			default:
				return this.getDocumentView(position, view, viewGroup);
		}
	}

	/**
	 * Builds a plain document row: two text lines, a line of total and SKU count, a line of
	 * delivery and age dates, the source, a type icon and a state icon. Each text gets set on
	 * every call, empty when missing, so a recycled view never keeps the previous row's values.
	 */
	private View getDocumentView(final int position, View documentView, final ViewGroup viewGroup) {
		OrderViewHolder viewHolder;
		// Only a new view is inflated and given a holder; a recycled view already carries its
		// holder as its tag.
		if (documentView == null) {
			documentView = this.inflater.inflate(R.layout.ll_v3_document_list_item, viewGroup, false);
			viewHolder = new OrderViewHolder();
			viewHolder.prepare(documentView);
			documentView.setTag(viewHolder);
		} else {
			viewHolder = (OrderViewHolder) documentView.getTag();
		}
		
		final IDocumentDetails document = this.getItem(position);
		
		//first line of text contains clientName
		if (!Utils.isStringEmpty(document.getClientName())) {
			viewHolder.salesPointAddressOrType.setText(document.getClientName());
		} else {
			viewHolder.salesPointAddressOrType.setText("");
		}
		
		//second line of text contains address of sales point
		if (!Utils.isStringEmpty(document.getSalesPointAddress())) {
			viewHolder.clientNameOrDate.setText(document.getSalesPointAddress());
		} else {
			viewHolder.clientNameOrDate.setText("");
		}
		
		final StringBuilder sumsAndSKU = new StringBuilder();
		
		//first line of document details contains total sum and sku
		if (Utils.isBigDecimalMoreThan0(document.getTotalSum())) {
			sumsAndSKU.append(Utils.getInstance().formatPrice(document.getTotalSum()));
		}
		if (sumsAndSKU.length() != 0 && document.getSku() != 0) {
			sumsAndSKU.append("  |  ");
		}
		if (document.getSku() != 0) {
			sumsAndSKU.append(document.getSku());
			sumsAndSKU.append(" ");
			sumsAndSKU.append(this.preparedStrings.SKU);
		}
		viewHolder.documentDetails1.setText(sumsAndSKU.toString());
		
		final StringBuilder deliveryAndModDates = new StringBuilder();
		
		//second line of document details contains deliveryDate and lastModifiedDate
		if (document.getDeliveryDate() != null) {
			deliveryAndModDates.append(this.dateFormat.format(document.getDeliveryDate()));
		}
		// The separator goes in only when both dates are present, so a single date never shows a
		// stray bar.
		if (deliveryAndModDates.length() != 0 && document.getLastModifiedDate() != null) {
			deliveryAndModDates.append("  |  ");
		}
		if (document.getLastModifiedDate() != null) {
			deliveryAndModDates.append(this.dateAgoFormatter.format(document.getLastModifiedDate()));
		}
		viewHolder.documentDetails2.setText(deliveryAndModDates.toString());
		
		// In the customer screen the client is known, so the address line is replaced with the
		// absolute last modified date.
		if (this.isCustomerActivity && document.getLastModifiedDate() != null) {
			viewHolder.clientNameOrDate.setText(this.dateFormat.format(document.getLastModifiedDate()));
		}
		
		if((!Utils.isStringEmpty(document.getSource()))) {
			viewHolder.documentSource.setText(document.getSource());
		} else {
			viewHolder.documentSource.setText("");
		}
		
		final DocumentType documentType = document.getDocumentType();
		// Picks the type icon and, in the customer screen, replaces the client name with the type
		// label; unlisted types get the order icon and keep the client name.
		switch (documentType) {
			case ORDER:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_order));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[0]);
				break;
			case REVALUATING:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_revaluation));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[1]);
				break;
			case RETURN:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_return));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[2]);
				break;
			case CASH_RECEIPT:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_cash_receipt));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[3]);
				break;
			case OOS_DOCUMENT:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_oos));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[4]);
				break;
			case PRICE_CHECK_DOCUMENT:
				if (this.isCustomerActivity) {
					viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_price_check));
				}
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[5]);
				break;
			default:
				viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[0]);
		}
		
		this.setDocumentStateImage(document.getDocumentState(), viewHolder.documentStateContainer, viewHolder.documentStateIcon, document);
		
		return documentView;
	}

	/**
	 * Survey rows reuse the plain document layout and holder, showing the survey comment as detail
	 * text and only the relative age on the second detail line.
	 */
	private View getSurveyDocumentView(final int position, View documentView, final ViewGroup viewGroup) {
		OrderViewHolder viewHolder;
		if (documentView == null) {
			documentView = this.inflater.inflate(R.layout.ll_v3_document_list_item, viewGroup, false);
			viewHolder = new OrderViewHolder();
			viewHolder.prepare(documentView);
			documentView.setTag(viewHolder);
		} else {
			viewHolder = (OrderViewHolder) documentView.getTag();
		}

		final IDocumentDetails document = this.getItem(position);
		
		if (!Utils.isStringEmpty(document.getClientName())) {
			viewHolder.salesPointAddressOrType.setText(document.getClientName());
		} else {
			viewHolder.salesPointAddressOrType.setText("");
		}
		if (!Utils.isStringEmpty(document.getSalesPointAddress())) {
			viewHolder.clientNameOrDate.setText(document.getSalesPointAddress());
		} else {
			viewHolder.clientNameOrDate.setText("");
		}
		
		if (!this.isCustomerActivity) {
			viewHolder.documentDetails1.setText(document.getComment());
		}

		if (this.isCustomerActivity && document.getLastModifiedDate() != null) {
			viewHolder.clientNameOrDate.setText(this.dateFormat.format(document.getLastModifiedDate()));
		}
		
		viewHolder.documentDetails2.setText(document.getLastModifiedDate() != null ? this.dateAgoFormatter.format(document.getLastModifiedDate()) : "");
		// Listed surveys get the listed form icon and, in the customer screen, their comment as
		// title; other surveys show the survey icon and label.
		if (document.isListed()) {
			if (this.isCustomerActivity) {
				viewHolder.salesPointAddressOrType.setText(document.getComment());
			}
			viewHolder.documentType.setImageDrawable(this.documentTypeDrawables[6]);
		} else {
			if (this.isCustomerActivity) {
				viewHolder.salesPointAddressOrType.setText(this.activity.getResources().getString(R.string.name_survey));
			}
			viewHolder.documentType.setImageDrawable(this.surveyDrawable);
		}
		
		this.setDocumentStateImage(document.getDocumentState(), viewHolder.documentStateContainer, viewHolder.documentStateIcon, document);
		
		return documentView;
	}

	/**
	 * Photo rows use PhotoDocumentItemViewHolder, which builds its own view; fields that can be
	 * missing are hidden with GONE and shown again with VISIBLE, so recycled rows never keep stale
	 * visibility.
	 */
	private View getImageDocumentView(final int position, View documentView, final ViewGroup viewGroup) {
		PhotoDocumentItemViewHolder viewHolder;
		if (documentView == null) {
			viewHolder = new PhotoDocumentItemViewHolder(this.activity, viewGroup);
			documentView = viewHolder.main;
			documentView.setTag(viewHolder);
		} else {
			viewHolder = (PhotoDocumentItemViewHolder) documentView.getTag();
		}
		
		final IDocumentDetails document = this.getItem(position);

		// Only the first image location is loaded, merged into one path for PicassoUtils; a
		// document without images shows the placeholder.
		if (!document.getImageLocations().isEmpty()) {
			final String imagePath = ImageLocationUtils.mergeImageLocation((ImageLocation) document.getImageLocations().get(0));
			PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(this.application, imagePath, viewHolder.imageView);
		} else {
			viewHolder.imageView.setImageResource(R.drawable.ic_no_image);
		}

		if (!Utils.isStringEmpty(document.getClientName())) {
			viewHolder.clientNameOrDate.setText(document.getClientName());
			viewHolder.clientNameOrDate.setVisibility(View.VISIBLE);
		} else {
			viewHolder.clientNameOrDate.setVisibility(View.GONE);
		}
		// In the customer screen this overrides the client name branch above with the photo label
		// and forces the field visible.
		if (this.isCustomerActivity) {
			viewHolder.clientNameOrDate.setVisibility(View.VISIBLE);
			viewHolder.clientNameOrDate.setText(this.activity.getString(R.string.name_photo));
		}

		if (!Utils.isStringEmpty(document.getSalesPointAddress())) {
			viewHolder.salesPointAddressOrType.setText(document.getSalesPointAddress());
			viewHolder.salesPointAddressOrType.setVisibility(View.VISIBLE);
		} else {
			viewHolder.salesPointAddressOrType.setVisibility(View.GONE);
		}
		if (this.isCustomerActivity && document.getLastModifiedDate() != null) {
			viewHolder.salesPointAddressOrType.setVisibility(View.VISIBLE);
			viewHolder.salesPointAddressOrType.setText(this.dateFormat.format(document.getLastModifiedDate()));
		}

		// Tag views from the recycled row go back to the pool first; without this each reuse would
		// append tags to the old ones.
		this.textViewPool.recycleViewsFromParent(viewHolder.tagsContainer);
		if (!Utils.isCollectionEmpty(document.getTags())) {
			this.addTagsToParent(document.getTags(), viewHolder.tagsContainer);
			viewHolder.tagsContainer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tagsContainer.setVisibility(View.GONE);
		}

		if (!Utils.isStringEmpty(document.getComment())) {
			viewHolder.comment.setText(document.getComment());
			viewHolder.comment.setVisibility(View.VISIBLE);
		} else {
			viewHolder.comment.setVisibility(View.GONE);
		}

		if (document.isPinned()) {
			viewHolder.reminderFlag.setVisibility(View.VISIBLE);
		} else {
			viewHolder.reminderFlag.setVisibility(View.GONE);
		}

		this.setDocumentStateImage(document.getDocumentState(), viewHolder.documentStateContainer, viewHolder.documentState, document);
		// The age text is formatted without a null check here, unlike the plain and survey rows.
		viewHolder.documentDetails.setText(this.dateAgoFormatter.format(document.getLastModifiedDate()));

		return documentView;
	}

	/**
	 * Task result rows share the photo row holder but fall back to the title when there is no
	 * client name and show the result value as comment text.
	 */
	private View getTaskResultDocumentView(final int position, View documentView, final ViewGroup viewGroup) {
		PhotoDocumentItemViewHolder viewHolder;
		if (documentView == null) {
			viewHolder = new PhotoDocumentItemViewHolder(this.activity, viewGroup);
			documentView = viewHolder.main;
			documentView.setTag(viewHolder);
		} else {
			viewHolder = (PhotoDocumentItemViewHolder) documentView.getTag();
		}

		final IDocumentDetails document = this.getItem(position);
		
		if (!Utils.isCollectionEmpty(document.getImageLocations())) {
			final String imagePath = ImageLocationUtils.mergeImageLocation((ImageLocation) document.getImageLocations().get(0));
			PicassoUtils.fitCenterCropImageToImageViewByComposedUrl(this.application, imagePath, viewHolder.imageView);
		} else {
			viewHolder.imageView.setImageResource(R.drawable.ic_no_image);
		}
		
		if (!Utils.isStringEmpty(document.getClientName())) {
			viewHolder.clientNameOrDate.setText(document.getClientName());
			viewHolder.clientNameOrDate.setVisibility(View.VISIBLE);
		} else if (!Utils.isStringEmpty(document.getTitle())) {
			viewHolder.clientNameOrDate.setText(document.getTitle());
			viewHolder.clientNameOrDate.setVisibility(View.VISIBLE);
		} else {
			viewHolder.clientNameOrDate.setVisibility(View.GONE);
		}
		if (this.isCustomerActivity) {
			viewHolder.clientNameOrDate.setVisibility(View.VISIBLE);
			viewHolder.clientNameOrDate.setText(this.activity.getString(R.string.name_task));
		}

		if (!Utils.isStringEmpty(document.getSalesPointAddress())) {
			viewHolder.salesPointAddressOrType.setText(document.getSalesPointAddress());
			viewHolder.salesPointAddressOrType.setVisibility(View.VISIBLE);
		} else {
			viewHolder.salesPointAddressOrType.setVisibility(View.GONE);
		}
		if (this.isCustomerActivity && document.getLastModifiedDate() != null) {
			viewHolder.salesPointAddressOrType.setVisibility(View.VISIBLE);
			viewHolder.salesPointAddressOrType.setText(this.dateFormat.format(document.getLastModifiedDate()));
		}

		this.textViewPool.recycleViewsFromParent(viewHolder.tagsContainer);
		if (!Utils.isCollectionEmpty(document.getTags())) {
			this.addTagsToParent(document.getTags(), viewHolder.tagsContainer);
			viewHolder.tagsContainer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tagsContainer.setVisibility(View.GONE);
		}

		if (!Utils.isStringEmpty(document.getValue())) {
			viewHolder.comment.setText(document.getValue());
			viewHolder.comment.setVisibility(View.VISIBLE);
		} else {
			viewHolder.comment.setVisibility(View.GONE);
		}
		// The reminder flag shows for an open task when the user is an admin or the task's
		// assigned user, and the triangle mask is tinted orange.
		if (!document.isClosed() && (this.user.isAdmin || this.user.userId == document.getTaskUserId())) {
			viewHolder.reminderFlag.setVisibility(View.VISIBLE);
			viewHolder.triangle.setMaskColor(this.activity.getResources().getColor(R.color.orange_middle));
		} else {
			viewHolder.reminderFlag.setVisibility(View.GONE);
		}

		this.setDocumentStateImage(document.getDocumentState(), viewHolder.documentStateContainer, viewHolder.documentState, document);
		viewHolder.documentDetails.setText(this.dateAgoFormatter.format(document.getLastModifiedDate()));

		return documentView;
	}

	/**
	 * Shared by all four builders: sets the state icon in the given container from the document
	 * state, leaving the image unchanged for any state without a case.
	 */
	private void setDocumentStateImage(final Order.State documentState, final View container,
									   final ImageView image, final IDocumentDetails document) {
		// The container is made visible first because NEW hides it and a recycled view may still
		// be hidden from an earlier row.
		container.setVisibility(View.VISIBLE);
		if (documentState == null) {
			image.setImageDrawable(null);
			return;
		}
		switch (documentState) {
			case NEW:
				container.setVisibility(View.GONE);
				break;
			case SENDING:
				image.setImageDrawable(this.documentStateDrawables[2]);
				break;
			case SENT:
				image.setImageDrawable(this.documentStateDrawables[0]);
				break;
			case WARNING:
				image.setImageDrawable(this.documentStateDrawables[1]);
				break;
			case SENDING_ERROR:
				image.setImageDrawable(this.documentStateDrawables[1]);
				break;
			case WAITING_FOR_APPROVAL: {
				// A fresh mutated drawable is built per row because alpha depends on the row;
				// changing alpha on a shared instance would change every row showing it.
				final Drawable d = this.application.getResources().getDrawable(R.drawable.ic_waitforapproval).mutate();
				d.setColorFilter(this.activity.getResources().getColor(R.color.blue_iddle), PorterDuff.Mode.MULTIPLY);
				// Full opacity only when the supervisors include the current user's email; no
				// supervisors or another user gives alpha 100, a dimmed icon.
				if (!Utils.isCollectionEmpty(document.getSupervisors())) {
					if (document.getSupervisors().contains(this.user.email)) {
						d.setAlpha(255);
					} else {
						d.setAlpha(100);
					}
				} else {
					d.setAlpha(100);
				}
				image.setImageDrawable(d);
				break;
			}
			case REJECTED: {
				final Drawable d = this.application.getResources().getDrawable(R.drawable.ic_waitforapproval).mutate();
				d.setColorFilter(this.activity.getResources().getColor(R.color.blocked_hard), PorterDuff.Mode.MULTIPLY);
				// The user id is turned into a string for comparison; for example user 42 matches
				// a document user id of "42" and gets full opacity, anything else gets alpha 100.
				if (!Utils.isStringsEqual(document.getUserId(), "" + this.user.userId)) {
					d.setAlpha(100);
				} else {
					d.setAlpha(255);
				}
				image.setImageDrawable(d);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Rebuilds the id map from the current list before notifying, so setData and addData, which
	 * both call this, keep the map in step with the list.
	 */
	@Override
	public void notifyDataSetChanged() {
		final Map<String, DocumentDetails> newDocumentDetails = DocumentDetailsUtils
				.makeMapFromDocumentDetails(this.documentDetails);

		// An empty result clears the map; otherwise entries are merged with putAll, so ids that
		// left the list stay mapped until the list becomes empty.
		if (Utils.isMapEmpty(newDocumentDetails)) {
			this.documentDetailsMap.clear();
		} else {
			this.documentDetailsMap.putAll(newDocumentDetails);
		}

		super.notifyDataSetChanged();
	}

	/**
	 * Each tag becomes a pooled text view such as "#sale  ", the trailing two spaces acting as the
	 * gap between tags in the container.
	 */
	private void addTagsToParent(final List<String> tags, final ViewGroup parent) {
		if (Utils.isCollectionEmpty(tags)) {
			return;
		}

		for (final String tag : tags) {
			final AdvancedTextView textView = this.textViewPool.obtainPoolItem();
			textView.setText("#" + tag + "  ");
			parent.addView(textView);
		}
	}

	/**
	 * Replaces the whole list. A null argument clears it and invalidates the data set; an empty
	 * list clears it and runs notifyDataSetChanged, which also clears the id map.
	 */
	public void setData(final List<DocumentDetails> documents) {
		this.documentDetails.clear();
		if (!Utils.isCollectionEmpty(documents)) {
			this.documentDetails.addAll(documents);
		}

		if (documents == null) {
			this.notifyDataSetInvalidated();
		} else {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Appends to the end without checking for documents already present, then always notifies,
	 * even when nothing was added.
	 */
	public void addData(final List<DocumentDetails> documents) {
		if (!Utils.isCollectionEmpty(documents)) {
			this.documentDetails.addAll(documents);
		}

		this.notifyDataSetChanged();
	}

	/**
	 * Works only on documents already in the id map. A replacement object takes the old one's
	 * place in the map and, when indexOf finds the old object, in the list; a null replacement
	 * sets the new state on the existing object. No notify call is made, so rows redraw only after
	 * a later notify.
	 */
	public void changeDocumentState(final String documentId, final Order.State documentState, final DocumentDetails documentDetails) {
		if (Utils.isStringEmpty(documentId)) {
			return;
		}

		final DocumentDetails mapDocumentDetails = this.documentDetailsMap.get(documentId);
		if (mapDocumentDetails == null) {
			return;
		}
		
		if (documentDetails != null) {
			this.documentDetailsMap.put(documentId, documentDetails);
			final int indexOfDocument = this.documentDetails.indexOf(mapDocumentDetails);
			if (indexOfDocument >= 0) {
				this.documentDetails.set(indexOfDocument, documentDetails);
			}
		} else {
			mapDocumentDetails.setDocumentState(documentState);
		}
	}

	/**
	 * Caches the plain document row's child views so findViewById runs once per inflated view
	 * rather than once per bind.
	 */
	private class OrderViewHolder {
		public AdvancedTextView salesPointAddressOrType;
		public AdvancedTextView clientNameOrDate;
		public AdvancedTextView documentDetails1;
		public AdvancedTextView documentDetails2;
		public AdvancedTextView documentSource;
		public AdvancedImageView documentType;
		public AdvancedImageView documentStateIcon;
		public FrameLayout documentStateContainer;

		private void prepare(final View view) {
			this.salesPointAddressOrType = (AdvancedTextView) view.findViewById(R.id.atv_sales_point_address);
			this.clientNameOrDate = (AdvancedTextView) view.findViewById(R.id.atv_client_name);
			this.documentDetails1 = (AdvancedTextView) view.findViewById(R.id.atv_document_details_1);
			this.documentDetails2 = (AdvancedTextView) view.findViewById(R.id.atv_document_details_2);
			this.documentSource = (AdvancedTextView) view.findViewById(R.id.atv_document_source);
			this.documentType = (AdvancedImageView) view.findViewById(R.id.aiv_document_type);
			this.documentStateIcon = (AdvancedImageView) view.findViewById(R.id.aiv_document_state);
			this.documentStateContainer = (FrameLayout) view.findViewById(R.id.fl_document_state_container);
		}
	}

	/**
	 * Supplies styled text views for tags; addTagsToParent obtains them and recycleViewsFromParent
	 * hands them back when a row is rebound.
	 */
	private class TextViewPool extends ViewsPool<AdvancedTextView> {

		private final int textColor;

		public TextViewPool(final Context context) {
			this.textColor = context.getResources().getColor(R.color.green_idle);
		}

		@Override
		protected AdvancedTextView onAllocatePoolItem() {
			final AdvancedTextView textView = new AdvancedTextView(DocumentAdapter.this.activity);
			textView.setFont("Roboto-Black.ttf");
			textView.setTextColor(this.textColor);
			textView.setTextSize(14);

			return textView;
		}
	}

	/**
	 * Resolves the SKU label once in the constructor so getDocumentView does not look up the
	 * resource for every row.
	 */
	private class PreparedStrings {
		private String SKU;

		private void prepare(final Context context) {
			this.SKU = context.getString(R.string.sku);
		}
	}
}
