/*
 * Shows extra order fields for a document that a subclass supplies, and lets the user edit them:
 * note, client order number, delivery date, transport types, loading warehouses, separate invoice,
 * call center, take money, delivery type and signature. Subclasses supply the data through
 * getDocumentDetails and the sections through getDetailsToDisplay, then call
 * notifyDocumentDetailsLoaded; until that call the progress bar started in onCreateView stays up.
 * Loading picks the visible sections from that set, the division of the price list, the public
 * setting and the document state. Edits are reported through an optional
 * OnDocumentDetailsChangedListener, not kept here.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.activity.SignatureActivity;
import net.jalraro.eorder2.dialog.OrderTransportTypesLoadingWarehousesDialogFragment;
import net.jalraro.eorder2.entity.data.Division;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.exception.ExternalStorageNotAvailableException;
import net.jalraro.eorder2.helper.EditViewHelper;
import net.jalraro.eorder2.misc.SmartEventBus;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.TransportTypesLoadingWarehousesAdapter;
import net.jalraro.eorder2.ui.widget.CheckBoxImageTitle;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidFragment;
import net.jalraro.eorder2.ui.widget.caldroid.CaldroidListener;
import net.jalraro.eorder2.util.Utils;

/**
 * Implements both widget callback interfaces itself, so one onStateChanged and one onClick
 * dispatch by view id for every control in the layout.
 */
public abstract class DocumentAdditionalDetailsFragment extends BaseFragment
        implements CheckBoxImageTitle.OnStateChangedListener, View.OnClickListener {

    /**
     * Bundle keys used only by onSaveInstanceState and onCreate; both sides must use the same
     * constant for a value to come back after recreation.
     */
    private static final String SAVED_ARG_GOT_SIGNATURE = "got_signature";
    private static final String SAVED_ARG_SIGNATURE_DESTINATION = "signature_destination";
    private static final String SAVED_ARG_LIST_TRANSPORT_TYPES = "transport_types";
    private static final String SAVED_ARG_LIST_LOADING_WAREHOUSES = "loading_warehouses";
    private static final String SAVED_ARG_LIST_TRANSPORT_TYPES_DIALOG_VISIBLE = "transport_types_dialog";
    private static final String SAVED_ARG_LIST_LOADING_WAREHOUSES_DIALOG_VISIBLE = "loading_warehouses_dialog";

    /**
     * Request code passed to startActivityForResult for the signature screen and matched again in
     * onActivityResult to pick out that result.
     */
    private static final int ACTIVITY_SIGNATURE_CODE = 37312;

    /**
     * Created in initFields from the content view and progress bar; notifyDocumentDetailsLoaded
     * calls endProgress on it, so that call needs onCreateView to have run first.
     */
    protected ProgressViewChangingManager progressViewChangingManager;

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Null until notifyDocumentDetailsLoaded fetches it; most view setup methods read it without a
     * null check.
     */
    private DocumentDetails documentDetails;
    /**
     * Optional; every fire method and inline callback checks it for null, so with no listener the
     * UI still updates but no change is reported.
     */
    private OnDocumentDetailsChangedListener onDocumentDetailsChangedListener;

    private EditViewHelper commentEditViewManager;
    private EditViewHelper clientOrderIdEditViewManager;
    private TransportTypesLoadingWarehousesAdapter transportTypesAdapter;
    private TransportTypesLoadingWarehousesAdapter loadingWarehousesAdapter;
    private OrderTransportTypesLoadingWarehousesDialogFragment orderTransportTypesDialogFragment;
    private OrderTransportTypesLoadingWarehousesDialogFragment orderLoadingWarehousesDialogFragment;

    /**
     * Path returned by the signature screen, kept until notifyDocumentDetailsLoaded hands it to
     * the listener; it is also saved across recreation.
     */
    private String signatureDestination;

    private String priceListId;
    /**
     * Pending flag set by a successful signature result and cleared once onSignatureAdded has
     * fired, so each result is reported at most once.
     */
    private boolean gotSignature = false;
    /**
     * Stays true until details load; it is false when the document state is SENDING,
     * SENDING_ERROR, SENT or WAITING_FOR_APPROVAL.
     */
    private boolean documentEditable = true;
    /**
     * Set true just before a selection dialog is shown and false when it is confirmed or dismissed
     * by its buttons, or on back; onPause dismisses the dialog but leaves the flag set, so the
     * saved state still records it.
     */
    private boolean isTransportTypesDialogVisible;
    private boolean isLoadingWarehousesDialogVisible;

    /**
     * Current selections shown as counts; seeded from the document on first adapter setup unless
     * already restored from saved state, and replaced on dialog confirm.
     */
    private List<String> selectedTransportTypes;
    private List<String> selectedLoadingWarehouses;
    private Set<DetailToDisplay> detailsToDisplay;

    public void setOnDocumentDetailsChangedListener(OnDocumentDetailsChangedListener onDocumentDetailsChangedListener) {
        this.onDocumentDetailsChangedListener = onDocumentDetailsChangedListener;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been created with an arguments Bundle; the id is later
        // used to look up the division that controls which sections appear.
        priceListId = getArguments().getString("price_list_id");
        // On first creation nothing is restored and the selections stay null, so
        // initTransportTypesAdapter and initLoadingWarehousesAdapter seed them from the document.
        if (savedInstanceState != null) {
            gotSignature = savedInstanceState.getBoolean(SAVED_ARG_GOT_SIGNATURE);
            signatureDestination = savedInstanceState.getString(SAVED_ARG_SIGNATURE_DESTINATION);
            selectedTransportTypes = savedInstanceState.getStringArrayList(SAVED_ARG_LIST_TRANSPORT_TYPES);
            // Adapters are assigned only in the init adapter methods, so these branches refresh an
            // adapter only when one is already set on this instance.
            if (transportTypesAdapter != null) {
                transportTypesAdapter.setSelectedItems(selectedTransportTypes);
                transportTypesAdapter.notifyDataSetChanged();
            }
            selectedLoadingWarehouses = savedInstanceState.getStringArrayList(SAVED_ARG_LIST_LOADING_WAREHOUSES);
            if (loadingWarehousesAdapter != null) {
                loadingWarehousesAdapter.setSelectedItems(selectedLoadingWarehouses);
                loadingWarehousesAdapter.notifyDataSetChanged();
            }
            isTransportTypesDialogVisible = savedInstanceState.getBoolean(SAVED_ARG_LIST_TRANSPORT_TYPES_DIALOG_VISIBLE);
            isLoadingWarehousesDialogVisible = savedInstanceState.getBoolean(SAVED_ARG_LIST_LOADING_WAREHOUSES_DIALOG_VISIBLE);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_document_additional_details, container, false);
		// The view references must be cached before init, because initFields builds the progress
		// manager from two of them.
		viewHolder.prepare(view);
		init();
		return view;
	}

    @Override
    public void onStart() {
        super.onStart();
        // Event bus registration is tied to the started state and undone in onStop, so the
        // fragment gets events only while visible.
        SmartEventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        SmartEventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while resumed and removed in onPause, so widget callbacks
        // cannot reach the listener while the fragment is paused.
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
        // Open dialogs are closed here; the visibility flags are not cleared, so
        // onSaveInstanceState still stores true for a dialog that was open.
        if (isTransportTypesDialogVisible && orderTransportTypesDialogFragment != null) {
            orderTransportTypesDialogFragment.dismiss();
        }
        if (isLoadingWarehousesDialogVisible && orderLoadingWarehousesDialogFragment != null) {
            orderLoadingWarehousesDialogFragment.dismiss();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back clears both dialog flags so a later save does not record a dialog as open.
        isLoadingWarehousesDialogVisible = false;
        isTransportTypesDialogVisible = false;
        return super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_ARG_GOT_SIGNATURE, gotSignature);
        outState.putString(SAVED_ARG_SIGNATURE_DESTINATION, signatureDestination);
        // The casts need both lists to be ArrayList instances or null; a document or adapter
        // returning another List type would throw ClassCastException here.
        outState.putStringArrayList(SAVED_ARG_LIST_TRANSPORT_TYPES, (ArrayList<String>) selectedTransportTypes);
        outState.putStringArrayList(SAVED_ARG_LIST_LOADING_WAREHOUSES, (ArrayList<String>) selectedLoadingWarehouses);
        outState.putBoolean(SAVED_ARG_LIST_TRANSPORT_TYPES_DIALOG_VISIBLE, isTransportTypesDialogVisible);
        outState.putBoolean(SAVED_ARG_LIST_LOADING_WAREHOUSES_DIALOG_VISIBLE, isLoadingWarehousesDialogVisible);
    }

    @Override
    public void onStateChanged(View v, boolean isChecked) {
        switch (v.getId()) {
            case R.id.cb_take_money:
                if (onDocumentDetailsChangedListener != null) {
                    onDocumentDetailsChangedListener.onTakeMoneyChanged(isChecked);
                }
                break;
            case R.id.cbit_callcenter:
                if (onDocumentDetailsChangedListener != null) {
                    onDocumentDetailsChangedListener.onCallCenterChanged(isChecked);
                }
                break;
            case R.id.cbit_invoice:
                if (onDocumentDetailsChangedListener != null) {
                    onDocumentDetailsChangedListener.onSeparateInvoiceChanged(isChecked);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A radio button and its surrounding container share a case, so tapping either one selects
        // the same delivery type: 1 is DELIVER_TO_CUSTOMER, 2 DELIVER_AGENT, 3 RECLAIM_CLIENT.
        switch (v.getId()) {
            case R.id.order_delivery_radio1:
            case R.id.ll_delivery_type_radio_container_1:
                refreshDeliveryTypeRadioButtons(1);
                fireDeliveryTypeChangedListener(Order.DeliveryType.DELIVER_TO_CUSTOMER);
                break;
            case R.id.order_delivery_radio2:
            case R.id.ll_delivery_type_radio_container_2:
                refreshDeliveryTypeRadioButtons(2);
                fireDeliveryTypeChangedListener(Order.DeliveryType.DELIVER_AGENT);
                break;
            case R.id.order_delivery_radio3:
            case R.id.ll_delivery_type_radio_container_3:
                refreshDeliveryTypeRadioButtons(3);
                fireDeliveryTypeChangedListener(Order.DeliveryType.RECLAIM_CLIENT);
                break;
            // Both the signature image and the add button open the signature screen, so an
            // existing signature can be replaced by tapping it.
            case R.id.iv_signature:
            case R.id.ll_add_signature:
                onAddSignatureButtonClicked();
                break;
            case R.id.iv_clear:
                onClearSignatureButtonClicked();
                break;
            case R.id.ll_set_transport_types:
                onSetTransportTypesClicked();
                break;
            case R.id.ll_set_loading_warehouses:
                onSetLoadingWarehousesClicked();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only recorded here; the listener learns of it when
        // notifyDocumentDetailsLoaded next runs fireOnSignatureAddedListenerIfNecessary. The path
        // is read from the "signature_destination" extra of the result.
        if (requestCode == ACTIVITY_SIGNATURE_CODE && resultCode == Activity.RESULT_OK) {
            gotSignature = true;
            signatureDestination = data.getStringExtra("signature_destination");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void init() {
        initFields();
    }

    /**
     * Starts with the progress state, which stays in place until a subclass calls
     * notifyDocumentDetailsLoaded.
     */
    private void initFields() {
        progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
        progressViewChangingManager.startProgress();
    }

    /**
     * All three buttons are set on every call so exactly one stays checked; a value outside 1 to 3
     * leaves them unchanged.
     */
    private void refreshDeliveryTypeRadioButtons(int selected) {
        switch (selected) {
            case 1:
                viewHolder.deliveryTypeRadioBtn1.setChecked(true);
                viewHolder.deliveryTypeRadioBtn2.setChecked(false);
                viewHolder.deliveryTypeRadioBtn3.setChecked(false);
                break;
            case 2:
                viewHolder.deliveryTypeRadioBtn1.setChecked(false);
                viewHolder.deliveryTypeRadioBtn2.setChecked(true);
                viewHolder.deliveryTypeRadioBtn3.setChecked(false);
                break;
            case 3:
                viewHolder.deliveryTypeRadioBtn1.setChecked(false);
                viewHolder.deliveryTypeRadioBtn2.setChecked(false);
                viewHolder.deliveryTypeRadioBtn3.setChecked(true);
                break;
        }
    }

    private void fireDeliveryTypeChangedListener(Order.DeliveryType deliveryType) {
        if (onDocumentDetailsChangedListener != null) {
            onDocumentDetailsChangedListener.onDeliveryTypeChanged(deliveryType);
        }
    }

    private void fireOnSignatureAddedListener(String signatureDest) {
        if (onDocumentDetailsChangedListener != null) {
            onDocumentDetailsChangedListener.onSignatureAdded(signatureDest);
        }
    }

    private void fireOnTransportTypeChangedListener() {
        if (onDocumentDetailsChangedListener != null) {
            onDocumentDetailsChangedListener.onTransportTypesChanged(selectedTransportTypes);
        }
    }

    private void fireOnLoadingWarehousesChangedListener() {
        if (onDocumentDetailsChangedListener != null) {
            onDocumentDetailsChangedListener.onLoadingWarehousesChanged(selectedLoadingWarehouses);
        }
    }

    /**
     * Every view wired here is detached in unregisterListeners in the same order; a new control
     * needs an entry in both.
     */
    private void registerListeners() {
        viewHolder.invoiceTitleView.setOnStateChangedListener(this);
        viewHolder.callCenterTitleView.setOnStateChangedListener(this);
        viewHolder.takeMoneyTitleView.setOnStateChangedListener(this);
        viewHolder.deliveryTypeRadioBtn1.setOnClickListener(this);
        viewHolder.deliveryTypeRadioBtn2.setOnClickListener(this);
        viewHolder.deliveryTypeRadioBtn3.setOnClickListener(this);
        viewHolder.deliveryTypeRadioContainer1.setOnClickListener(this);
        viewHolder.deliveryTypeRadioContainer2.setOnClickListener(this);
        viewHolder.deliveryTypeRadioContainer3.setOnClickListener(this);
        viewHolder.transportTypes.setOnClickListener(this);
        viewHolder.loadingWarehouses.setOnClickListener(this);
        viewHolder.signatureBtn.setOnClickListener(this);
        viewHolder.signatureView.setOnClickListener(this);
        viewHolder.clearSignatureBtn.setOnClickListener(this);
    }

    private void unregisterListeners() {
        viewHolder.invoiceTitleView.setOnStateChangedListener(null);
        viewHolder.callCenterTitleView.setOnStateChangedListener(null);
        viewHolder.takeMoneyTitleView.setOnStateChangedListener(null);
        viewHolder.deliveryTypeRadioBtn1.setOnClickListener(null);
        viewHolder.deliveryTypeRadioBtn2.setOnClickListener(null);
        viewHolder.deliveryTypeRadioBtn3.setOnClickListener(null);
        viewHolder.deliveryTypeRadioContainer1.setOnClickListener(null);
        viewHolder.deliveryTypeRadioContainer2.setOnClickListener(null);
        viewHolder.deliveryTypeRadioContainer3.setOnClickListener(null);
        viewHolder.transportTypes.setOnClickListener(null);
        viewHolder.loadingWarehouses.setOnClickListener(null);
        viewHolder.signatureBtn.setOnClickListener(null);
        viewHolder.signatureView.setOnClickListener(null);
        viewHolder.clearSignatureBtn.setOnClickListener(null);
    }

    private void onDocumentDetailsLoaded() {
        // True when no details exist or the state is outside the four locked states; it must be
        // computed before setViewsVisibility, which uses it to choose between the division lists
        // and the document's own lists.
        documentEditable = documentDetails == null
                            || !EnumSet.of(Order.State.SENDING, Order.State.SENDING_ERROR, Order.State.SENT, Order.State.WAITING_FOR_APPROVAL).contains(documentDetails.getDocumentState());
        setViewsVisibility();
        disableViewChangingIfOrderCantBeModified();
    }

    private void setViewsVisibility() {
        // With no division for the price list, a default one is built that enables every flag
        // section but offers no transport types or loading warehouses.
        Division division = getObjectManager().getHelper().getDivisionDao().getDivisionByPriceList(priceListId);
        if (division == null) {
            division = constructDefaultDivision();
        }
        // A public setup hides invoice, call center, take money and delivery type whatever the
        // division and section set say.
        boolean isPublic = getSettingsPreferences().getSettings().isPublic;
        if (detailsToDisplay.contains(DetailToDisplay.NOTE) && division.showCommentInDocumentDetails()) {
            viewHolder.commentEditView.setVisibility(View.VISIBLE);
            // A new helper is created on each load, seeded with the document's current note, and
            // wired to report every text change as onNoteChanged.
            commentEditViewManager = new EditViewHelper(getCustomActivity(), viewHolder.commentEditView, documentDetails.getNote());
            commentEditViewManager.setOnTextChanged(new EditViewHelper.OnTextChanged() {
                @Override
                public void textChanged(TextView view, String text) {
                    if (onDocumentDetailsChangedListener != null) {
                        onDocumentDetailsChangedListener.onNoteChanged(text);
                    }
                }
            });
        } else {
            viewHolder.commentEditView.setVisibility(View.GONE);
        }
        if (detailsToDisplay.contains(DetailToDisplay.CLIENT_ORDER_NUMBER) && division.showClientOderNoInDocumentDetails()) {
            viewHolder.clientOrderIdEditView.setVisibility(View.VISIBLE);
            clientOrderIdEditViewManager = new EditViewHelper(getCustomActivity(), viewHolder.clientOrderIdEditView, documentDetails.getClientOrderNumber());
            clientOrderIdEditViewManager.setOnTextChanged(new EditViewHelper.OnTextChanged() {
                @Override
                public void textChanged(TextView view, String text) {
                    if (onDocumentDetailsChangedListener != null) {
                        onDocumentDetailsChangedListener.onClientOrderNumberChanged(text);
                    }
                }
            });
        } else {
            viewHolder.clientOrderIdEditView.setVisibility(View.GONE);
        }
        // Editable documents list the division's options; a locked document lists only what it
        // already has, such as ["A","B"] from getTransportTypes, and the count call passes true so
        // the row hides if the selection is empty. Otherwise the row is hidden.
        if (detailsToDisplay.contains(DetailToDisplay.TRANSPORT_TYPES) && !Utils.isCollectionEmpty(division.getTransportTypesInDocumentDetails()) && documentEditable) {
            viewHolder.transportTypes.setVisibility(View.VISIBLE);
            initTransportTypesAdapter(division.getTransportTypesInDocumentDetails());
            initSelectedTransportTypesCount(!documentEditable);
        } else if (detailsToDisplay.contains(DetailToDisplay.TRANSPORT_TYPES) && !documentEditable && !Utils.isCollectionEmpty(documentDetails.getTransportTypes())) {
            initTransportTypesAdapter(documentDetails.getTransportTypes());
            initSelectedTransportTypesCount(!documentEditable);
            viewHolder.transportTypes.setVisibility(View.VISIBLE);
        } else {
            viewHolder.transportTypes.setVisibility(View.GONE);
        }
        // Same two-way choice as transport types: division options while editable, the document's
        // own warehouses when locked, hidden otherwise.
        if (detailsToDisplay.contains(DetailToDisplay.LOADING_WAREHOUSES) && !Utils.isCollectionEmpty(division.getLoadingWarehousesInDocumentDetails()) && documentEditable) {
            viewHolder.loadingWarehouses.setVisibility(View.VISIBLE);
            initLoadingWarehousesAdapter(division.getLoadingWarehousesInDocumentDetails());
            initSelectedLoadingWarehousesCount(!documentEditable);
        } else if (detailsToDisplay.contains(DetailToDisplay.LOADING_WAREHOUSES) && !documentEditable && !Utils.isCollectionEmpty(documentDetails.getLoadingWarehouses())) {
            initLoadingWarehousesAdapter(documentDetails.getLoadingWarehouses());
            initSelectedLoadingWarehousesCount(!documentEditable);
            viewHolder.loadingWarehouses.setVisibility(View.VISIBLE);
        } else {
            viewHolder.loadingWarehouses.setVisibility(View.GONE);
        }
        // The calendar is built on each load; the title shows the stored delivery date, or keeps
        // its current text when that date is null.
        if (detailsToDisplay.contains(DetailToDisplay.DELIVERY_DATE)) {
            initCalendar();
            setDeliveryDateForView(documentDetails.getDeliveryDate());
        } else {
            viewHolder.deliveryDateItemsView.setVisibility(View.GONE);
        }
        // Each of the next four sections needs three conditions: not public, listed in the set,
        // and enabled by the division; otherwise its container is hidden.
        if (!isPublic && detailsToDisplay.contains(DetailToDisplay.SEPERATE_INVOICE) && division.showSeparateInvoiceInDocumentDetails()) {
            setInvoiceView();
        } else {
            viewHolder.invoiceItemsView.setVisibility(View.GONE);
        }
        if (!isPublic && detailsToDisplay.contains(DetailToDisplay.CALLCENTER) && division.showCallCenterInDocumentDetails()) {
            setCallCenterView();
        } else {
            viewHolder.callCenterItemsView.setVisibility(View.GONE);
        }
        if (!isPublic && detailsToDisplay.contains(DetailToDisplay.TAKE_MONEY) && division.showTakeMoneyInDocumentDetails()) {
            setTakeMoneyView();
        } else {
            viewHolder.takeMoneyTitleView.setVisibility(View.GONE);
        }
        if (!isPublic && detailsToDisplay.contains(DetailToDisplay.DELIVERY_TYPE) && division.showDeliveryTypeInDocumentDetails()) {
            setDeliveryTypeView();
        } else {
            viewHolder.deliveryTypeItemsView.setVisibility(View.GONE);
        }
        // The signature section ignores the public setting and needs only the set entry and the
        // division flag.
        if (detailsToDisplay.contains(DetailToDisplay.SIGNATURE) && division.showSignatureInDocumentDetails()) {
            setSignatureView();
        } else {
            viewHolder.signatureContainer.setVisibility(View.GONE);
        }
    }

    private void initTransportTypesAdapter(List<String> transportTypes) {
        // A selection already restored from saved state wins over the document's stored list, so
        // changes made before recreation survive.
        if (selectedTransportTypes == null) {
            selectedTransportTypes = documentDetails.getTransportTypes();
        }
        // The adapter is replaced on every load; the dialogs opened later read this field, so they
        // always show the newest adapter.
        transportTypesAdapter = new TransportTypesLoadingWarehousesAdapter(getCustomActivity());
        transportTypesAdapter.setItems(transportTypes);
        transportTypesAdapter.setDocumentEditable(documentEditable);
        transportTypesAdapter.setSelectedItems(selectedTransportTypes);
    }

    /**
     * The parameter holds loading warehouses despite its name; it becomes the item list of the
     * warehouses adapter.
     */
    private void initLoadingWarehousesAdapter(List<String> transportTypes) {
        if (selectedLoadingWarehouses == null) {
            selectedLoadingWarehouses = documentDetails.getLoadingWarehouses();
        }
        loadingWarehousesAdapter = new TransportTypesLoadingWarehousesAdapter(getCustomActivity());
        loadingWarehousesAdapter.setItems(transportTypes);
        loadingWarehousesAdapter.setDocumentEditable(documentEditable);
        loadingWarehousesAdapter.setSelectedItems(selectedLoadingWarehouses);
    }

    /**
     * Shows the count with the selected_transport_types string, e.g. 2 selected items give that
     * string formatted with 2; with none, the count is hidden and, when hideWhenZero is true, the
     * whole row too.
     */
    private void initSelectedTransportTypesCount(boolean hideWhenZero) {
        if (selectedTransportTypes != null && selectedTransportTypes.size() > 0) {
            viewHolder.selectedTransportTypes.setVisibility(View.VISIBLE);
            viewHolder.selectedTransportTypes.setText(getActivity().getResources()
                    .getString(R.string.selected_transport_types, selectedTransportTypes.size()));
        } else {
            viewHolder.selectedTransportTypes.setVisibility(View.GONE);
            if (hideWhenZero) {
                viewHolder.transportTypes.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same count logic for loading warehouses, using the selected_loading_warehouses string.
     */
    private void initSelectedLoadingWarehousesCount(boolean hideWhenZero) {
        if (selectedLoadingWarehouses != null && selectedLoadingWarehouses.size() > 0) {
            viewHolder.selectedLoadingWarehouses.setVisibility(View.VISIBLE);
            viewHolder.selectedLoadingWarehouses.setText(getActivity().getResources()
                    .getString(R.string.selected_loading_warehouses, selectedLoadingWarehouses.size()));
        } else {
            viewHolder.selectedLoadingWarehouses.setVisibility(View.GONE);
            if (hideWhenZero) {
                viewHolder.loadingWarehouses.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fallback used when no division matches the price list; the null lists keep the editable
     * transport and warehouse rows hidden, since the visibility checks treat them as empty
     * collections.
     */
    private Division constructDefaultDivision() {
        Division d = new Division();
        d.setShowSignatureInDocumentDetails(true);
        d.setShowCommentInDocumentDetails(true);
        d.setShowClientOderNoInDocumentDetails(true);
        d.setShowSeparateInvoiceInDocumentDetails(true);
        d.setShowCallCenterInDocumentDetails(true);
        d.setShowTakeMoneyInDocumentDetails(true);
        d.setShowDeliveryTypeInDocumentDetails(true);
        d.setTransportTypesInDocumentDetails(null);
        d.setLoadingWarehousesInDocumentDetails(null);
        return d;
    }

    private void initCalendar() {
        final CaldroidFragment caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so one is added: March is 2 in Calendar and is passed as
        // 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
        caldroidFragment.setArguments(args);

        FragmentTransaction t = getCustomActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar_container, caldroidFragment);
        // Allows the commit even after the activity has saved its state, at the cost of the change
        // not being kept if state is restored.
        t.commitAllowingStateLoss();
        // Passing the same date as start and end marks the single stored delivery day.
        caldroidFragment.setSelectedDates(documentDetails.getDeliveryDate(), documentDetails.getDeliveryDate());

        caldroidFragment.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // Rejected dates leave the selection, the title and the listener untouched.
                if (validateDate(date)) {
                    caldroidFragment.setSelectedDates(date, date);
                    if (onDocumentDetailsChangedListener != null) {
                        onDocumentDetailsChangedListener.onDeliveryDateChanged(date);
                    }
                    setDeliveryDateForView(date);
                    caldroidFragment.refreshView();
                }
            }
        });
    }

    private void setInvoiceView() {
        viewHolder.invoiceTitleView.setChecked(documentDetails.isSeparateInvoice());
    }

    private void setCallCenterView() {
        viewHolder.callCenterTitleView.setChecked(documentDetails.isCallCenter());
    }

    private void setTakeMoneyView() {
        viewHolder.takeMoneyTitleView.setChecked(documentDetails.isTakeMoney());
    }

    private void setDeliveryTypeView() {
        setDeliveryType(documentDetails.getDeliveryType());
    }

    /**
     * With neither a local file nor a URL, only the add button shows; otherwise the image and
     * clear button show instead.
     */
    private void setSignatureView() {
        String signatureImageLocation = documentDetails.getSignatureImageLocation();
        String signatureUrl = documentDetails.getSignatureUrl();
        if (Utils.isStringEmpty(signatureImageLocation) && Utils.isStringEmpty(signatureUrl)) {
            viewHolder.signatureBtn.setVisibility(View.VISIBLE);
            viewHolder.signatureView.setVisibility(View.GONE);
            viewHolder.clearSignatureBtn.setVisibility(View.GONE);
        } else {
            viewHolder.signatureBtn.setVisibility(View.GONE);
            viewHolder.signatureView.setVisibility(View.VISIBLE);
            viewHolder.clearSignatureBtn.setVisibility(View.VISIBLE);
            // A local file wins when both a file path and a URL are present.
            if (!Utils.isStringEmpty(signatureImageLocation)) {
                File signatureFile = new File(signatureImageLocation);
                Picasso.get()
                        .load(signatureFile)
                        .into(viewHolder.signatureView);
            } else {
                Picasso.get()
                        .load(Uri.parse(signatureUrl))
                        .into(viewHolder.signatureView);
            }
        }
    }

    /**
     * A null date returns early, so the title keeps whatever text it had.
     */
    private void setDeliveryDateForView(Date deliveryDate) {
        if (deliveryDate == null) {
            return;
        }
        // The pattern comes from settings and a new formatter is built per call.
        SimpleDateFormat format = new SimpleDateFormat(getSettings().getDateFormat());
		viewHolder.deliveryTitleView.setTitleText(format.format(deliveryDate));
	}

    private void setDeliveryType(Order.DeliveryType deliveryType) {
        // A null type shows the first option, deliver to customer, without firing the listener.
        if (deliveryType == null) {
            refreshDeliveryTypeRadioButtons(1);
            return;
        }
        switch (deliveryType) {
            case RECLAIM_CLIENT:
                refreshDeliveryTypeRadioButtons(3);
                break;
            case DELIVER_AGENT:
                refreshDeliveryTypeRadioButtons(2);
                break;
            case DELIVER_TO_CUSTOMER:
                refreshDeliveryTypeRadioButtons(1);
                break;
        }
    }

    private void disableViewChangingIfOrderCantBeModified() {
        // Uses the same four locked states as documentEditable; besides blocking clicks it hides
        // the set labels and the add and clear signature buttons, which runs after
        // setSignatureView may have shown them.
        if (documentDetails != null && EnumSet.of(Order.State.SENDING, Order.State.SENDING_ERROR, Order.State.SENT, Order.State.WAITING_FOR_APPROVAL)
                .contains(documentDetails.getDocumentState())) {
            viewHolder.invoiceTitleView.setClickable(false);
            viewHolder.callCenterTitleView.setClickable(false);
            viewHolder.takeMoneyTitleView.setClickable(false);
            viewHolder.commentEditView.setEnabled(false);
            viewHolder.clientOrderIdEditView.setEnabled(false);
            viewHolder.deliveryTypeRadioBtn1.setClickable(false);
            viewHolder.deliveryTypeRadioBtn2.setClickable(false);
            viewHolder.deliveryTypeRadioBtn3.setClickable(false);
            viewHolder.deliveryTypeRadioContainer1.setClickable(false);
            viewHolder.deliveryTypeRadioContainer2.setClickable(false);
            viewHolder.deliveryTypeRadioContainer3.setClickable(false);
            viewHolder.setLoadingWarehouses.setVisibility(View.GONE);
            viewHolder.setTransportTypes.setVisibility(View.GONE);
            viewHolder.signatureBtn.setVisibility(View.GONE);
            viewHolder.clearSignatureBtn.setVisibility(View.GONE);
            viewHolder.signatureBtn.setClickable(false);
            viewHolder.signatureView.setClickable(false);
            viewHolder.clearSignatureBtn.setClickable(false);
        }
    }

    private boolean validateDate(Date date) {
        // A date is accepted if it falls on or after midnight today. A date equal to today's
        // zero-time date compares as 0 and is allowed. The state check here lists SENDING,
        // SENDING_ERROR, SENT and WAITING_FOR_APPROVAL. It reads documentDetails, so it must not run before the details
        // have loaded.
        return date.compareTo(Utils.getZeroTimeDate(new Date())) >= 0
                && !EnumSet.of(Order.State.SENDING, Order.State.SENDING_ERROR, Order.State.SENT, Order.State.WAITING_FOR_APPROVAL).contains(documentDetails.getDocumentState());
    }

    /**
     * Entry point for subclasses once their data is ready. A pending signature is reported before
     * getDocumentDetails is called, so a listener that stores the path has done so before the
     * details are read. The section set must be fetched before onDocumentDetailsLoaded, which
     * reads both fields.
     */
    protected void notifyDocumentDetailsLoaded() {
        fireOnSignatureAddedListenerIfNecessary();
        detailsToDisplay = getDetailsToDisplay();
        documentDetails = getDocumentDetails();
        onDocumentDetailsLoaded();
        progressViewChangingManager.endProgress();
    }

    private void fireOnSignatureAddedListenerIfNecessary() {
        // Clearing the flag first keeps a second call from reporting the same signature again.
        if (gotSignature) {
            gotSignature = false;
            fireOnSignatureAddedListener(signatureDestination);
        }
    }

    private void onAddSignatureButtonClicked() {
        // The target file path travels in the "sig_destination" extra; if storage is unavailable a
        // toast is shown and the screen is not opened.
        Intent intent = new Intent(getActivity(), SignatureActivity.class);
        String path;
        try {
            path = generateSignatureFullFilePath();
        } catch (ExternalStorageNotAvailableException e) {
            Toast.makeText(getActivity(), R.string.storage_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra("sig_destination", path);
        startActivityForResult(intent, ACTIVITY_SIGNATURE_CODE);
    }

    private String generateSignatureFullFilePath() throws ExternalStorageNotAvailableException {
        // getExternalFilesDir returns null when shared storage is not available, which is turned
        // into the checked exception handled by the caller.
        File saveDir = getActivity().getExternalFilesDir("signatures");
        if (saveDir == null) {
            throw new ExternalStorageNotAvailableException();
        }
        // Name is user id, underscore, current milliseconds: user 42 at 1000 ms gives
        // ".../signatures/42_1000.png", so repeated signatures by one user get different files.
        return saveDir.getAbsolutePath() + "/" + getSettings().getLogInPrefs().getUserId() + "_" + (new Date().getTime()) + ".png";
    }

    private void onClearSignatureButtonClicked() {
        // Drops any pending result, reports null as the new signature, then fetches the details
        // again so setSignatureView reads values the listener may have changed.
        signatureDestination = null;
        gotSignature = false;
        fireOnSignatureAddedListener(null);
        prepareDocumentDetails();
        setSignatureView();
    }

    private void onSetTransportTypesClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getActivity().getResources().getString(R.string.set_transport_types));
        // A new dialog is built on every tap; the field keeps the latest one so the button
        // handler, onPause and the visibility flag all refer to it.
        orderTransportTypesDialogFragment = new OrderTransportTypesLoadingWarehousesDialogFragment();
        orderTransportTypesDialogFragment.setArguments(bundle);
        View rowBtns = OrderTransportTypesLoadingWarehousesDialogFragment.getButtonsRowItem(getActivity());
        final View dismissBtn = rowBtns.findViewById(R.id.fl_dismis_btn);
        final View confirmBtn = rowBtns.findViewById(R.id.fl_confirm_btn);
        // The callback fills the dialog when it builds its layout: a list bound to the current
        // transport adapter, sized to fit every row, followed by the buttons row made above.
        orderTransportTypesDialogFragment.setRowsToAdd(new OrderTransportTypesLoadingWarehousesDialogFragment.RowsToAdd() {
            @Override
            public void rowsToAdd(LinearLayout contentLayout, LinearLayout btnsLayout) {
                ListView lvSignature = new ListView(contentLayout.getContext());
                lvSignature.setItemsCanFocus(true);
                lvSignature.setAdapter(transportTypesAdapter);
                setListViewHeightBasedOnChildren(lvSignature, transportTypesAdapter);
                contentLayout.addView(lvSignature);
                btnsLayout.addView(rowBtns);
            }
        });
        View.OnClickListener btnsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm copies the adapter's selection into the field, reports it and refreshes
                // the count; dismiss closes without changing the stored selection.
                if (v.equals(confirmBtn)) {
                    selectedTransportTypes = transportTypesAdapter.getSelectedItems();
                    fireOnTransportTypeChangedListener();
                    isTransportTypesDialogVisible = false;
                    initSelectedTransportTypesCount(!documentEditable);
                    orderTransportTypesDialogFragment.dismiss();
                } else if (v.equals(dismissBtn)) {
                    isTransportTypesDialogVisible = false;
                    orderTransportTypesDialogFragment.dismiss();
                }
            }
        };
        dismissBtn.setOnClickListener(btnsClickListener);
        confirmBtn.setOnClickListener(btnsClickListener);

        // The flag is set before show so a save during showing records the dialog as open.
        isTransportTypesDialogVisible = true;
        orderTransportTypesDialogFragment.show(getActivity().getFragmentManager(), "transport_types_dialog");

    }

    /**
     * Mirrors onSetTransportTypesClicked for loading warehouses, with its own adapter, dialog
     * field, flag and tag.
     */
    private void onSetLoadingWarehousesClicked() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getActivity().getResources().getString(R.string.set_loading_warehouses));
        orderLoadingWarehousesDialogFragment = new OrderTransportTypesLoadingWarehousesDialogFragment();
        orderLoadingWarehousesDialogFragment.setArguments(bundle);
        View rowBtns = OrderTransportTypesLoadingWarehousesDialogFragment.getButtonsRowItem(getActivity());
        final View dismissBtn = rowBtns.findViewById(R.id.fl_dismis_btn);
        final View confirmBtn = rowBtns.findViewById(R.id.fl_confirm_btn);
        orderLoadingWarehousesDialogFragment.setRowsToAdd(new OrderTransportTypesLoadingWarehousesDialogFragment.RowsToAdd() {
            @Override
            public void rowsToAdd(LinearLayout contentLayout, LinearLayout btnsLayout) {
                ListView lvSignature = new ListView(contentLayout.getContext());
                lvSignature.setItemsCanFocus(true);
                lvSignature.setAdapter(loadingWarehousesAdapter);
                setListViewHeightBasedOnChildren(lvSignature, loadingWarehousesAdapter);
                contentLayout.addView(lvSignature);
                btnsLayout.addView(rowBtns);
            }
        });
        View.OnClickListener btnsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm takes the adapter selection and reports it through
                // onLoadingWarehousesChanged; dismiss keeps the previous selection.
                if (v.equals(confirmBtn)) {
                    selectedLoadingWarehouses = loadingWarehousesAdapter.getSelectedItems();
                    fireOnLoadingWarehousesChangedListener();
                    isLoadingWarehousesDialogVisible = false;
                    initSelectedLoadingWarehousesCount(!documentEditable);
                    orderLoadingWarehousesDialogFragment.dismiss();
                } else if (v.equals(dismissBtn)) {
                    isLoadingWarehousesDialogVisible = false;
                    orderLoadingWarehousesDialogFragment.dismiss();
                }
            }
        };
        dismissBtn.setOnClickListener(btnsClickListener);
        confirmBtn.setOnClickListener(btnsClickListener);

        isLoadingWarehousesDialogVisible = true;
        orderLoadingWarehousesDialogFragment.show(getActivity().getFragmentManager(), "loading_warehouses_dialog");
    }

    /**
     * Measures every row so the list can sit inside the dialog at full height without scrolling.
     * With 3 rows of 48 px and a 1 px divider the height is 3 * 48 + 1 * 2 = 146.
     */
    private void setListViewHeightBasedOnChildren(ListView listView, TransportTypesLoadingWarehousesAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The one row view is passed back as convertView on each pass, so the adapter can
            // reuse it while measuring.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // A list not yet attached to a parent has no layout params, so AbsListView params are
        // created before the height is set.
        if (layoutParams == null) {
            layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        layoutParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(layoutParams);
    }

    /**
     * Refetches from the subclass so later reads use its current values.
     */
    private void prepareDocumentDetails() {
        documentDetails = getDocumentDetails();
    }

    protected abstract DocumentDetails getDocumentDetails();

    protected abstract Set<DetailToDisplay> getDetailsToDisplay();

	/**
	 * Holds every view reference found once in onCreateView; all UI methods go through it instead
	 * of searching the view tree again.
	 */
	private class ViewHolder {
		private View contentView;
        private ProgressBar progressBar;
        private CheckBoxImageTitle deliveryTitleView;
		private CheckBoxImageTitle invoiceTitleView;
		private CheckBoxImageTitle callCenterTitleView;
        private CheckBoxImageTitle takeMoneyTitleView;
        private EditText commentEditView;
        private EditText clientOrderIdEditView;
        /**
         * The clickable row that opens the transport types dialog; setTransportTypes is its label,
         * hidden when locked, and selectedTransportTypes shows the chosen count.
         */
        private View transportTypes;
        private TextView setTransportTypes;
        private TextView selectedTransportTypes;
        private View loadingWarehouses;
        private TextView setLoadingWarehouses;
        private TextView selectedLoadingWarehouses;
        private View deliveryDateItemsView;
        private View invoiceItemsView;
        private View callCenterItemsView;
        private View deliveryTypeItemsView;
        private RadioButton deliveryTypeRadioBtn1;
        private RadioButton deliveryTypeRadioBtn2;
        private RadioButton deliveryTypeRadioBtn3;
        private View deliveryTypeRadioContainer1;
        private View deliveryTypeRadioContainer2;
        private View deliveryTypeRadioContainer3;
        private View signatureContainer;
        private View signatureBtn;
        private View clearSignatureBtn;
        private ImageView signatureView;

		private void prepare(View view) {
            contentView = view.findViewById(R.id.ll_content);
            progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
            deliveryTitleView = (CheckBoxImageTitle) view.findViewById(R.id.cbit_delivery_date);
            invoiceTitleView = (CheckBoxImageTitle) view.findViewById(R.id.cbit_invoice);
            callCenterTitleView = (CheckBoxImageTitle) view.findViewById(R.id.cbit_callcenter);
            takeMoneyTitleView = (CheckBoxImageTitle) view.findViewById(R.id.cb_take_money);
            commentEditView = (EditText) view.findViewById(R.id.et_comment);
            clientOrderIdEditView = (EditText) view.findViewById(R.id.et_client_order_number);
            transportTypes = view.findViewById(R.id.ll_set_transport_types);
            setTransportTypes = (TextView) view.findViewById(R.id.tv_set_transport_types);
            selectedTransportTypes = (TextView) view.findViewById(R.id.tv_selected_transport_types);
            loadingWarehouses = view.findViewById(R.id.ll_set_loading_warehouses);
            setLoadingWarehouses = (TextView) view.findViewById(R.id.tv_set_loading_warehouses);
            selectedLoadingWarehouses = (TextView) view.findViewById(R.id.tv_selected_loading_warehouses);
            deliveryDateItemsView = view.findViewById(R.id.ll_delivery_items);
            invoiceItemsView = view.findViewById(R.id.ll_invoice_items);
            callCenterItemsView = view.findViewById(R.id.ll_callcenter_items);
            deliveryTypeItemsView = view.findViewById(R.id.ll_delivery_type_items);
            deliveryTypeRadioBtn1 = (RadioButton) view.findViewById(R.id.order_delivery_radio1);
            deliveryTypeRadioBtn2 = (RadioButton) view.findViewById(R.id.order_delivery_radio2);
            deliveryTypeRadioBtn3 = (RadioButton) view.findViewById(R.id.order_delivery_radio3);
            deliveryTypeRadioContainer1 = view.findViewById(R.id.ll_delivery_type_radio_container_1);
            deliveryTypeRadioContainer2 = view.findViewById(R.id.ll_delivery_type_radio_container_2);
            deliveryTypeRadioContainer3 = view.findViewById(R.id.ll_delivery_type_radio_container_3);
            signatureContainer = view.findViewById(R.id.fl_signature_container);
            signatureBtn = view.findViewById(R.id.ll_add_signature);
            clearSignatureBtn = view.findViewById(R.id.iv_clear);
            signatureView = (ImageView) view.findViewById(R.id.iv_signature);
		}
	}

    /**
     * Inner, not static, so instances need an enclosing fragment; every getter defaults to null or
     * false, so a subclass overrides only the fields its document has.
     */
    public abstract class DocumentDetails {

        public List<String> getTransportTypes() {return null;}

        public List<String> getLoadingWarehouses() {return null;}

        public boolean isCallCenter() {return false;}

        public Order.DeliveryType getDeliveryType() {return null;}

        public String getNote() {return null;}

        public String getClientOrderNumber() {return null;}

        public Date getDeliveryDate() {return null;}

        public boolean isSeparateInvoice() {return false;}

        public Order.State getDocumentState() {return null;}

        public String getSignatureImageLocation() {return null;}

        public String getSignatureUrl() {return null;}

        public boolean isTakeMoney() {return false;}
    }

    /**
     * Every callback is a no-op by default, so a subclass overrides only the changes it stores.
     */
    public abstract class OnDocumentDetailsChangedListener {

        public void onNoteChanged(String note) {}

        public void onClientOrderNumberChanged(String documentOrderId) {}

        public void onDeliveryDateChanged(Date deliveryDate) {}

        public void onSignatureAdded(String signatureDestination) {}

        public void onDeliveryTypeChanged(Order.DeliveryType deliveryType) {}

        public void onTransportTypesChanged(List<String> transportTypes) {}

        public void onLoadingWarehousesChanged(List<String> loadingWarehouses) {}

        public void onCallCenterChanged(boolean isChecked) {}

        public void onSeparateInvoiceChanged(boolean isChecked) {}

        public void onTakeMoneyChanged(boolean isChecked) {}
    }

    /**
     * The subclass returns a set of these from getDetailsToDisplay; a section appears only when
     * listed here and also allowed by the division or other checks in setViewsVisibility.
     */
    public enum DetailToDisplay {
        DELIVERY_DATE,
        NOTE,
        CLIENT_ORDER_NUMBER,
        TRANSPORT_TYPES,
        LOADING_WAREHOUSES,
        SEPERATE_INVOICE,
        CALLCENTER,
        DELIVERY_TYPE,
        SIGNATURE,
        TAKE_MONEY,
    }

}
