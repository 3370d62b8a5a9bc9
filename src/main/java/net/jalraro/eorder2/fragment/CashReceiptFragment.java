package net.jalraro.eorder2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.DbHelper;
import net.jalraro.eorder2.R;
import net.jalraro.eorder2.SalesApplication;
import net.jalraro.eorder2.activity.ImageViewActivity;
import net.jalraro.eorder2.data.dao.CashReceiptDocumentDao;
import net.jalraro.eorder2.data.dao.SalesPointDao;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.ConfirmCashReceiptDialog;
import net.jalraro.eorder2.dialog.ProgressDialogFragment;
import net.jalraro.eorder2.entity.data.CashReceiptDocument;
import net.jalraro.eorder2.entity.data.CashReceiptModel;
import net.jalraro.eorder2.entity.data.Client;
import net.jalraro.eorder2.entity.data.ClientInvoice;
import net.jalraro.eorder2.entity.data.ImageLocation;
import net.jalraro.eorder2.entity.data.Order;
import net.jalraro.eorder2.entity.data.SalesPoint;
import net.jalraro.eorder2.exception.RequestException;
import net.jalraro.eorder2.helper.EditTextChangedListener;
import net.jalraro.eorder2.misc.CrashReporter;
import net.jalraro.eorder2.misc.DocumentPhotoTaker;
import net.jalraro.eorder2.misc.UUIDGenerator;
import net.jalraro.eorder2.onlinedata.dao.EorderREST;
import net.jalraro.eorder2.ui.adapter.ClientInvoiceAdapter;
import net.jalraro.eorder2.ui.adapter.PhotosPagerAdapter;
import net.jalraro.eorder2.util.CashReceiptInvoiceUtils;
import net.jalraro.eorder2.util.CashReceiptUtils;
import net.jalraro.eorder2.util.ClientInvoiceUtils;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.FileUtils;
import net.jalraro.eorder2.util.ImageLocationUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;
import net.jalraro.eorder2.util.VisitsManager;
import net.jalraro.eorder2.worker.job.CreateCashReceiptInApiJob;

/**
 * This fragment is used in two modes:
 * <ul>
 *     <li>
 *         view currently registered cash receipt
 *     </li>
 *     <li>
 *         register new cash receipt
 *     </li>
 * </ul>
 * Import arguments:
 * <ul>
 *     <li>
 *         {@link #EXTRA_SALES_POINT_ID}
 *     </li>
 *     <li>
 *         {@link #EXTRA_VISIT_ID}
 *     </li>
 *     <li>
 *         {@link #EXTRA_CASH_RECEIPT_ID}
 *     </li>
 * </ul>
 */
public class CashReceiptFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Tag for the progress dialog; dismissProgressDialog finds the dialog by this tag, so it can
     * be dismissed even after the view was recreated.
     */
    private static final String DIALOG_TAG_PROGRESS = CashReceiptFragment.class.getSimpleName() + "progress_dialog_tag";
    /**
     * Tag used in onResume to find the confirmation dialog again, so its click listener can be set
     * on the dialog instance that survived recreation.
     */
    private static final String DIALOG_TAG_CONFIRM_DIALOG = CashReceiptFragment.class.getSimpleName() + "conf_dialog";

    /**
     * Fragment tag under which the dialog listing automatically checked or unchecked invoices is
     * added.
     */
    public static final String DIALOG_DOCUMENTS_CHANGED = "documents_changed";

    /**
     * Bundle key for takenPhotoLocations, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_ARG_TAKEN_PHOTO_LOCATIONS = "photolocations";
    /**
     * This constant is used to set if cash receipt should be displayed in view mode
     * or in order to register new receipt (edit mode).<br/>
     * The view mode is triggered when key is present and filled.
     * In other case this fragment is used in edit mode to register new cash receipt document
     */
    public static final String EXTRA_CASH_RECEIPT_ID = "cashreceiptid";

    /**
     * Sales point the receipt is for; required in edit mode, where prepareFieldFromArguments
     * throws if it is empty, and used both to load invoices and as the new receipt's salesPointId.
     */
    public static final String EXTRA_SALES_POINT_ID = "salespointid";
    /**
     * Visit id copied into the new receipt as is; when the argument is absent, getString returns
     * null and visitId stays null.
     */
    public static final String EXTRA_VISIT_ID = "visitid";

    /**
     * Starts the camera flow and reports each saved photo path to onDocumentPhotoTakenListener; it
     * only works if onActivityResult is forwarded to it.
     */
    private DocumentPhotoTaker documentPhotoTaker;

    /**
     * Holds the invoice rows, their checked state and fulfilled sums; created once and kept across
     * view recreation because the instance is retained.
     */
    private ClientInvoiceAdapter invoiceAdapter;

    private final ViewHolder viewHolder = new ViewHolder();

    /**
     * Set only by onDataLoaded in view mode; the view-mode branches of refreshInvoicesAdapter,
     * refreshPhotoAdapter and the photo click listener read it and expect it to be non-null.
     */
    private LoadedDataResult loadedData;

    /**
     * Rebuilt in every onViewCreated because it is constructed with the current fragment manager.
     */
    private PhotosPagerAdapter photosPagerAdapter;

    /**
     * Decided once in prepareFieldFromArguments: true when a cash receipt id is passed, which
     * selects viewing instead of registering.
     */
    private boolean isViewMode = false;

    /**
     * Starts as an empty result with null invoices so the text listener and refreshInvoicesAdapter
     * can read it before InvoicesLoader finishes; onInvoicesLoaded replaces it whole.
     */
    private InvoicesLoaderResult invoicesLoaderResult = new InvoicesLoaderResult();

    /**
     * Absolute paths of photos taken in edit mode; the same list backs the pager in edit mode,
     * becomes the image locations of the built receipt, and lists the files deleted in onLeaving.
     */
    private ArrayList<String> takenPhotoLocations = new ArrayList<>();

    /**
     * Time when user started editing this fragment. It will be used to fill cash receipt field
     * that mark creation time.
     */
    private Date startFragmentDate = new Date();

    /**
     * Created in onCreate; every smart-sum check reads it directly, so a toggle in the menu takes
     * effect on the next sum edit.
     */
    private CashReceiptPreferences cashReceiptPreferences;

    //region Smart sum fields
    private BigDecimal previousSum = BigDecimal.valueOf(0);
    /**
     * True once the sum field changed since the last reset; the text listener uses false to
     * restart from a previous sum of zero, and restoreSmartInvoiceSum uses true to drop a backup
     * that no longer matches the sum.
     */
    private boolean sumChanged = false;
    // stores all items before current "sum paid" value was changed
    private List<ClientInvoiceAdapter.ClientInvoiceItem> backupItems = new ArrayList<>(0);
    //endregion

    private static class CashReceiptPreferences {
        /**
         * Keeps the smart-sum switch in its own private preference file, apart from other
         * settings.
         */
        private static final String PREF_NAME = "CashReceiptFragmentPref";
        private static final String PREF_SMART_SUM = "smartsum";

        private SharedPreferences prefs;

        public CashReceiptPreferences(Context context) {
            this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        public void setSmartSum(boolean value) {
            // apply writes to disk in the background, while the in-memory value returned by
            // getSmartSum changes at once.
            prefs.edit().putBoolean(PREF_SMART_SUM, value).apply();
        }

        public boolean getSmartSum() {
            // Defaults to true, so smart sum is on until the user turns it off from the menu.
            return prefs.getBoolean(PREF_SMART_SUM, true);
        }
    }

    /**
     * Builds the preferences and the photo taker, retains the instance, restores photo paths from
     * a saved state and fixes the mode from the arguments; prepareFieldFromArguments throws when
     * arguments are missing or edit mode lacks a sales point id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cashReceiptPreferences = new CashReceiptPreferences(getContext());
        setHasOptionsMenu(true);
        // With the instance retained, invoiceAdapter, loadedData and the smart-sum state outlive
        // the view, which is why onViewCreated checks whether the adapter already exists.
        setRetainInstance(true);
        getActivity().setTitle(getString(R.string.cash_receipt));

        documentPhotoTaker = new DocumentPhotoTaker(this);
        documentPhotoTaker.setOnDocumentPhotoTakenListener(onDocumentPhotoTakenListener);

        if (savedInstanceState != null) {
            ArrayList<String> photoLocations =
                    savedInstanceState.getStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS);
            // Photos taken before the state was saved are kept; their files stay on disk until
            // onLeaving or a delete in the pager removes them.
            takenPhotoLocations.addAll(photoLocations);
        }
        prepareFieldFromArguments();
    }

    /**
     * Send appears only while registering; resend only in view mode once the loaded document is in
     * the sending-error state. onDataLoaded invalidates the menu so this runs again after
     * loadedData is set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cashreceipt_menu, menu);
        menu.findItem(R.id.send).setVisible(!isViewMode);
        if (isViewMode && loadedData != null && loadedData.document != null
                && loadedData.document.getState() == Order.State.SENDING_ERROR) {
            menu.findItem(R.id.resend).setVisible(true);
        } else {
            menu.findItem(R.id.resend).setVisible(false);
        }

        // The title names the action a tap will perform: with smart sum on it offers to disable
        // it, and with it off it offers to enable it.
        final MenuItem smartSumOn = menu.findItem(R.id.enableSmartSum);

        if (cashReceiptPreferences.getSmartSum()) {
            smartSumOn.setTitle(getString(R.string.disable_smart_sum));
        } else {
            smartSumOn.setTitle(getString(R.string.enable_smart_sum));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cash_receipt, container, false);
    }

    /**
     * Binds views and listeners each time the view is built; the mode decides whether stored data
     * is shown read-only or invoices are fetched for checking.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewHolder.prepare(view);
        viewHolder.addPhotoButton.setOnClickListener(this);
        viewHolder.sum.setImeOptions(EditorInfo.IME_ACTION_DONE);
        new EditTextChangedListener(getActivity(), viewHolder.sum)
                .setOnTextChangedListener(
                        new EditTextChangedListener.OnTextChangedListener() {
                            @Override
                            public void onTextChanged(EditText editText, String text) {
                                // Smart distribution runs only when it is switched on, invoices
                                // are loaded and non-empty, and advance payment is unchecked,
                                // since checking it clears every invoice sum.
                                if (cashReceiptPreferences.getSmartSum() &&
                                        !CollectionUtils.isEmpty(invoicesLoaderResult.invoices) &&
                                        !viewHolder.advancePayment.isChecked()) {
                                    // After a reset by the advance-payment checkbox the first edit
                                    // is measured from zero, so calculateSmartInvoiceSum treats it
                                    // as an increase and spreads the whole entered amount.
                                    if (!sumChanged) {
                                        previousSum = BigDecimal.ZERO;
                                    }

                                    calculateSmartInvoiceSum(text);
                                }
                                // Marked even when smart sum did not run, so
                                // restoreSmartInvoiceSum knows the sum was edited while advance
                                // payment was on.
                                sumChanged = true;
                            }
                        });

        viewHolder.advancePayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle before any adapter exists has no rows to clear or restore.
                if (invoiceAdapter == null) {
                    return; // no data loaded
                }
                // Checking advance payment saves the current rows, clears every check and
                // fulfilled sum and locks the rows; unchecking brings the saved rows back, unless
                // the sum was edited meanwhile, and unlocks them.
                if (isChecked) {
                    removeSmartInvoiceSums();
                    invoiceAdapter.setCheckable(false);
                } else {
                    restoreSmartInvoiceSum();
                    invoiceAdapter.setCheckable(true);
                }
                invoiceAdapter.notifyDataSetChanged();
            }
        });

        photosPagerAdapter = new PhotosPagerAdapter(getFragmentManager());

        // In view mode the data is read again each time the view is built, and the fields are
        // disabled so the shown receipt cannot be edited; the progress indicator is hidden at once
        // rather than after the load.
        if (isViewMode) {
            if (invoiceAdapter == null) {
                invoiceAdapter = new ClientInvoiceAdapter();
                invoiceAdapter.setCheckable(false);
            }
            viewHolder.invoicesList.setClickable(false);

            disableViews();
            startDataLoading();
            viewHolder.progress.setVisibility(View.GONE);

        } else {
            // A null adapter means the first view for this instance, so invoices are fetched;
            // otherwise the retained adapter and invoicesLoaderResult are applied to the new views
            // without another request.
            if (invoiceAdapter == null) {
                viewHolder.progress.setVisibility(View.VISIBLE);
                invoiceAdapter = new ClientInvoiceAdapter();
                startInvoiceLoading();
            } else {
                refreshInvoicesAdapter();
            }
            // The checked listener is attached only in edit mode, where checking rows rewrites the
            // sum field.
            invoiceAdapter.setOnClientInvoiceCheckedListener(onClientInvoiceCheckedListener);
            refreshPhotoAdapter();
        }

        ViewUtils.setVisibility(viewHolder.addPhotoButton, !isViewMode);
        viewHolder.invoicesList.setAdapter(invoiceAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the keyboard closed over the read-only fields.
        if (isViewMode) {
            Utils.hideSoftKeyboard(getActivity());
        }

        // The confirmation dialog lives in the activity's fragment manager and is recreated
        // without its listener, so the listener is set again here; otherwise a confirm after
        // rotation would send nothing.
        ConfirmCashReceiptDialog dialog = (ConfirmCashReceiptDialog)
                getActivity().getFragmentManager().findFragmentByTag(DIALOG_TAG_CONFIRM_DIALOG);

        if (dialog != null) {
            dialog.setOnClickListener(onConfirmationDialogClickListener);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedId = item.getItemId();
        switch (selectedId) {
            case R.id.send:
                onDocumentSendButtonClicked();
                return true;
            case R.id.resend:
                onDocumentResendButtonClicked();
                return true;
            case R.id.enableSmartSum:
                // The title is switched first and the stored flag flipped after; both read the
                // flag before it changes, so the new title names the next action.
                if (cashReceiptPreferences.getSmartSum()) {
                    item.setTitle(getString(R.string.enable_smart_sum));
                } else {
                    item.setTitle(getString(R.string.disable_smart_sum));
                }
                cashReceiptPreferences.setSmartSum(!cashReceiptPreferences.getSmartSum());

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides photo paths, snapshots the adapter rows into backupItems so refreshInvoicesAdapter
     * can put them back on the rebuilt list; when advance payment is checked and a backup is
     * already held, that backup is kept because the rows on screen are the cleared ones.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(SAVED_ARG_TAKEN_PHOTO_LOCATIONS, takenPhotoLocations);
        if (CollectionUtils.isEmpty(backupItems) || viewHolder.advancePayment == null
                || !viewHolder.advancePayment.isChecked()) {
            if (invoiceAdapter != null && invoiceAdapter.getClientInvoiceItems() != null) {
                backupItems = new ArrayList<>(invoiceAdapter.getClientInvoiceItems());
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so the photo taker can pick up its own camera result before the base
        // class sees it.
        documentPhotoTaker.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the add-photo button is registered with this listener.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(viewHolder.addPhotoButton)) {
            documentPhotoTaker.takeDocumentPhoto();
        }
    }

    /**
     * Deletes every photo file still listed in takenPhotoLocations when the screen is left; photos
     * deleted in the pager were already removed from the list and from disk.
     */
    @Override
    public void onLeaving() {
        super.onLeaving();
        FileUtils.removeFiles(takenPhotoLocations);
    }

    /**
     * Each new photo path is appended and the pager rebuilt so its page count matches the list.
     */
    private final DocumentPhotoTaker.OnDocumentPhotoTakenListener onDocumentPhotoTakenListener =
            new DocumentPhotoTaker.OnDocumentPhotoTakenListener() {
                @Override
                public void onDocumentPhotoTaken(String absoluteLocation) {
                    takenPhotoLocations.add(absoluteLocation);
                    refreshPhotoAdapter();
                }
            };

    /**
     * Caches view references found in prepare; fields are null until onViewCreated runs, which
     * onSaveInstanceState checks for advancePayment.
     */
    private static class ViewHolder {
        EditText cashReceiptNr;
        EditText sum;
        ListView invoicesList;
        View empty;
        View progress;
        TextView invoicesError;
        TextView errorMessage;
        View errorContainer;
        CheckBox advancePayment;
        View addPhotoButton;
        View noPhotoImg;
        ViewPager photoPagerView;

        void prepare(View rootView) {
            cashReceiptNr = (EditText) rootView.findViewById(R.id.cash_receipt_nr);
            sum = (EditText) rootView.findViewById(R.id.sum);
            invoicesList = (ListView) rootView.findViewById(R.id.invoices_list);
            empty = rootView.findViewById(R.id.empty);
            progress = rootView.findViewById(R.id.pb_progress);
            invoicesError = (TextView) rootView.findViewById(R.id.error);
            errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
            errorContainer = rootView.findViewById(R.id.error_message_container);
            advancePayment = (CheckBox) rootView.findViewById(R.id.advance_payment_checkbox);
            noPhotoImg = rootView.findViewById(R.id.no_image);
            photoPagerView = (ViewPager) rootView.findViewById(R.id.pager);
            addPhotoButton = rootView.findViewById(R.id.add_photo);
        }
    }

    /**
     * An empty backup means advance payment was never checked or the backup was already used, so
     * nothing changes. When the sum was edited while advance payment was on, the saved rows no
     * longer fit it and are dropped instead of restored. Either way the backup is cleared and
     * sumChanged reset, so the next edit starts from zero.
     */
    private void restoreSmartInvoiceSum() {
        if (CollectionUtils.isEmpty(backupItems)) {
            return; // option was not checked
        }
        if (!sumChanged) {
            invoiceAdapter.setClientInvoiceItems(backupItems);
        }
        backupItems = new ArrayList<>(0);
        sumChanged = false;
    }

    /**
     * Keeps a copy of the current rows for restoreSmartInvoiceSum, then rebuilds rows from the
     * loaded invoices and clears every check and fulfilled sum; sumChanged is reset so a later sum
     * edit can be detected.
     */
    private void removeSmartInvoiceSums() {
        backupItems = new ArrayList<>(invoiceAdapter.getClientInvoiceItems());
        sumChanged = false;
        List<ClientInvoiceAdapter.ClientInvoiceItem> clientInvoiceItems =
                ClientInvoiceAdapter.generateItems(invoicesLoaderResult.invoices, invoiceAdapter.getCheckedClientInvoiceItems());

        for (ClientInvoiceAdapter.ClientInvoiceItem item : clientInvoiceItems) {
            item.checked = false;
            item.fulfilledSum = null;
        }
        invoiceAdapter.setClientInvoiceItems(clientInvoiceItems);
    }

    /**
     * Distributes the entered sum over invoices in list order in four passes: credits, checked
     * invoices, top-ups of partial payments, then a pass that fills any remaining invoices. It
     * works on fresh rows from generateItems and writes them to the adapter only at the end, then
     * compares checked ids before and after to tell the user which invoices changed. Example with
     * nothing checked, previous sum 0, entry 150, A owing 100 and B owing 80: only the last pass
     * pays, giving A 100 and B 50.
     */
    private void calculateSmartInvoiceSum(final String sumPaidStr) {
        BigDecimal sumPaid; // sum of money customer paid

        try {
            // Any text that is not a plain decimal, such as an empty field or "12,5", counts as
            // zero.
            sumPaid = new BigDecimal(sumPaidStr);
        } catch (Exception e) {
            sumPaid = BigDecimal.ZERO;
        }

        // An unchanged value returns before the rows are rebuilt, so repeated events with the same
        // text keep the current checks and raise no dialog.
        if (previousSum.compareTo(sumPaid) == 0) {
            return; // sum paid was not changed, further calculations could lead to unnecessary computing
        }

        // entered sum; sumPaid below holds the amount not yet distributed
        final BigDecimal enteredSum = sumPaid;

        List<ClientInvoiceAdapter.ClientInvoiceItem> clientInvoiceItems =
                ClientInvoiceAdapter.generateItems(invoicesLoaderResult.invoices, invoiceAdapter.getCheckedClientInvoiceItems());
        // Ids checked before this run; compared with the ids afterwards to find invoices checked
        // or unchecked automatically.
        List<String> checkedInvoices = invoiceAdapter.getCheckedClientInvoiceIds();

        /**
         * true if new sum paid is greater than previous sum (greater sum paid)
         */
        boolean sumPaidInc = previousSum.compareTo(sumPaid) < 0;

        // With checked rows present, the passes below serve those rows first, and unchecked
        // invoices are picked up only if money is left over.
        boolean hasCheckedInvoices = !invoiceAdapter.getCheckedClientInvoiceIds().isEmpty();

        //region Add invoices with non-positive left to pay sum to the sum paid
        for (ClientInvoiceAdapter.ClientInvoiceItem item : clientInvoiceItems) {
            // Invoices with zero or negative left-to-pay are credits: their absolute value is
            // added to the money to distribute and they are marked settled. Example: entry 100
            // with a credit of -20 gives 120 to spread. When some rows are checked, only checked
            // credits count.
            if (hasCheckedInvoices && !item.checked) {
                continue;
            }
            if (item.invoice.leftToPay == null) {
                continue;
            }
            if (item.invoice.leftToPay.compareTo(BigDecimal.ZERO) <= 0) {
                sumPaid = sumPaid.add(item.invoice.leftToPay.abs());
                item.fulfilledSum = item.invoice.leftToPay;
                item.checked = true;
            }
        }
        //endregion

        //region Redistribute sum paid among checked invoices
        if (hasCheckedInvoices) {
            // Pays checked invoices in order, each up to its full left-to-pay, and unchecks those
            // reached after the money runs out. Example: previous 150 with A 100 and B 50 checked,
            // entry 120 gives A 100 and B 20; entry 80 instead gives A 80 and unchecks B, which
            // the dialog then reports.
            for (ClientInvoiceAdapter.ClientInvoiceItem item : clientInvoiceItems) {
                if (!item.checked) {
                    continue;
                }
                // when sum was increased, partially paid invoices are handled later
                if (sumPaidInc && item.invoice.leftToPay != null &&
                        item.fulfilledSum.compareTo(BigDecimal.ZERO) > 0 &&
                        item.fulfilledSum.compareTo(item.invoice.leftToPay) < 0) {
                    continue;
                }
                // Rows with no left-to-pay amount stay checked with no fulfilled sum and take
                // nothing from the money.
                if (item.invoice.leftToPay == null) {
                    item.fulfilledSum = null;
                    item.checked = true;
                    continue;
                }
                if (item.invoice.leftToPay.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                if (sumPaid.compareTo(item.invoice.leftToPay) >= 0) {
                    item.fulfilledSum = item.invoice.leftToPay;
                    sumPaid = sumPaid.subtract(item.fulfilledSum);
                    item.checked = true;
                } else if (sumPaid.compareTo(BigDecimal.ZERO) <= 0) {
                    item.fulfilledSum = null;
                    item.checked = false;
                } else {
                    item.fulfilledSum = sumPaid;
                    sumPaid = BigDecimal.ZERO;
                    item.checked = true;
                }
            }
        }
        //endregion

        //region Top up partially paid invoices if we increased sum
        if ((!hasCheckedInvoices || sumPaid.compareTo(BigDecimal.ZERO) != 0) && sumPaidInc) {
            // Runs only on an increase: a partially paid checked invoice, skipped by the previous
            // pass, is raised toward its full left-to-pay from the money left over. Without
            // checked rows every positive invoice is skipped here. Example: previous 120 with A
            // 100 and B 20 checked and C owing 60 unchecked, entry 200: the previous pass pays A
            // and leaves 100, this pass raises B to 80 and leaves 20.
            for (ClientInvoiceAdapter.ClientInvoiceItem item : clientInvoiceItems) {
                // Once checked rows have used all the money, the remaining rows keep what earlier
                // passes gave them.
                if (hasCheckedInvoices && sumPaid.compareTo(BigDecimal.ZERO) == 0) {
                    break; // sumPaid is 0, nothing left to distribute
                }
                if (item.invoice.leftToPay == null) {
                    item.fulfilledSum = null;
                    item.checked = true;
                    continue;
                }
                if (item.invoice.leftToPay.compareTo(BigDecimal.ZERO) <= 0 || !hasCheckedInvoices ||
                        item.fulfilledSum == null || item.fulfilledSum.compareTo(BigDecimal.ZERO) <= 0 ||
                        item.fulfilledSum.compareTo(item.invoice.leftToPay) >= 0) {
                    continue;
                }

                if (sumPaid.compareTo(item.invoice.leftToPay) >= 0) {
                    // try to max out invoice
                    item.fulfilledSum = item.invoice.leftToPay;
                    sumPaid = sumPaid.subtract(item.fulfilledSum);
                    item.checked = true;
                } else {
                    // try to partial pay invoice
                    item.fulfilledSum = sumPaid;
                    sumPaid = BigDecimal.ZERO;
                    item.checked = true;
                }
            }
        }
        //endregion

        //region rounds down all invoices
        if (!hasCheckedInvoices || sumPaid.compareTo(BigDecimal.ZERO) != 0) {
            // Spreads what is left over invoices in order; without checked rows this is the only
            // pass that pays positive invoices. On an increase, already checked rows are skipped
            // so their sums stay as set above. Continuing the example, the remaining 20 goes to C,
            // which becomes checked and is reported in the dialog.
            for (ClientInvoiceAdapter.ClientInvoiceItem item : clientInvoiceItems) {
                if (hasCheckedInvoices && sumPaid.compareTo(BigDecimal.ZERO) == 0) {
                    break; // sumPaid is 0, we can escape used items
                }
                if (item.invoice.leftToPay == null) {
                    item.fulfilledSum = null;
                    item.checked = true;
                    continue;
                }
                if (item.invoice.leftToPay.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                if (sumPaid.compareTo(item.invoice.leftToPay) >= 0) {
                    if (hasCheckedInvoices && sumPaidInc && item.checked) {
                        continue; // if sum was increased there not necessary to round down already checked invoices
                    }
                    item.fulfilledSum = item.invoice.leftToPay;
                    sumPaid = sumPaid.subtract(item.fulfilledSum);
                    item.checked = true;
                } else if (sumPaid.compareTo(BigDecimal.ZERO) <= 0) {
                    item.fulfilledSum = null;
                    item.checked = false;
                } else {
                    if (hasCheckedInvoices && sumPaidInc && item.checked) {
                        continue;
                    }

                    // try to partial pay invoice
                    item.fulfilledSum = sumPaid;
                    sumPaid = BigDecimal.ZERO;
                    item.checked = true;
                }
            }
        }
        //endregion

        if (invoiceAdapter != null) {
            // The rebuilt rows replace the adapter's rows in one step, so an early return above
            // leaves the list as it was.
            invoiceAdapter.setClientInvoiceItems(clientInvoiceItems);
            invoiceAdapter.notifyDataSetChanged();
        }

        // No dialog for a distribution measured from zero; the entered sum becomes the baseline
        // for the next edit.
        if (previousSum.compareTo(BigDecimal.ZERO) == 0 ||
                previousSum.compareTo(enteredSum) == 0) {
            previousSum = enteredSum;
            return; // first change or previous sum was 0, nothing to report
        }

        List<String> newCheckedInvoice = invoiceAdapter.getCheckedClientInvoiceIds();

        // Only a change in the number of checked ids is reported, so swapping one invoice for
        // another raises no dialog; removeAll leaves just the ids that were dropped or added.
        if (newCheckedInvoice.size() < checkedInvoices.size()) {
            checkedInvoices.removeAll(newCheckedInvoice);

            StringBuilder removedInvoice = new StringBuilder();
            for (String id : checkedInvoices) {
                removedInvoice.append(id).append("\n");
            }
            displayChangedDocumentListDialogFragment(
                    "Unchecked new elements",
                    "Following invoices have been automatically unchecked:\n" + removedInvoice);
        } else if (newCheckedInvoice.size() > checkedInvoices.size()) {
            newCheckedInvoice.removeAll(checkedInvoices);

            StringBuilder addedInvoice = new StringBuilder();
            for (String id : newCheckedInvoice) {
                addedInvoice.append(id).append("\n");
            }
            displayChangedDocumentListDialogFragment(
                    "Checked new elements",
                    "Following invoices have been automatically checked:\n" + addedInvoice);
        }
        previousSum = enteredSum;
    }

    /**
     * The title is optional and the OK button only closes the dialog. It is not added while the
     * activity is finishing, and commitAllowingStateLoss lets it be added after the state was
     * saved.
     */
    private void displayChangedDocumentListDialogFragment(String title, String message) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putString("message", message);
        args.putString("btn_positive",
                getString(R.string.ok));

        changedDocumentList = new AlertDialogFragment();
        changedDocumentList.setArguments(args);
        changedDocumentList.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        if (!getCustomActivity().isFinishing()) {
            getCustomActivity().getFragmentManager().beginTransaction()
                    .add(changedDocumentList, DIALOG_DOCUMENTS_CHANGED)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Throws IllegalArgumentException without arguments, or in edit mode without a sales point id;
     * a non-empty receipt id switches to view mode and makes the sales point optional.
     */
    private void prepareFieldFromArguments() {
        Bundle args = getArguments();
        if (args == null) throw new IllegalArgumentException("Arguments are not given");

        String cashReceiptId = args.getString(EXTRA_CASH_RECEIPT_ID);
        isViewMode = !Utils.isStringEmpty(cashReceiptId);
        if (!isViewMode) {
            String salesPointId = args.getString(EXTRA_SALES_POINT_ID);
            if (Utils.isStringEmpty(salesPointId)) {
                throw new IllegalArgumentException("In edit mode salespointid must be given");
            }
        }

    }

    /**
     * Only the number and sum fields are disabled; the advance-payment checkbox stays enabled.
     */
    private void disableViews() {
        // retrieve only
        viewHolder.cashReceiptNr.setEnabled(false);
        viewHolder.sum.setEnabled(false);
    }

    /**
     * Runs on the thread pool so the database read does not block the main thread or queue behind
     * other AsyncTasks on the serial executor.
     */
    private void startDataLoading() {
        String cashReceiptId = getArguments().getString(EXTRA_CASH_RECEIPT_ID);
        DataLoader dataLoader = new DataLoader(cashReceiptId);
        dataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the thread pool for the same reason as startDataLoading; the result arrives in
     * onInvoicesLoaded.
     */
    private void startInvoiceLoading() {
        InvoicesLoader invoicesLoader = new InvoicesLoader();
        invoicesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result of DataLoader; a null cashReceiptModel tells onDataLoaded the receipt cannot be
     * shown.
     */
    private static class LoadedDataResult {
        CashReceiptModel cashReceiptModel;
        /**
         * Contents of this field could be null when {@link #cashReceiptModel} doesn't exist
         */
        CashReceiptDocument document;
    }

    /**
     * Reads the receipt model and, only if it exists, the document with the same id; a null model
     * is passed on so onDataLoaded can close the screen.
     */
    private class DataLoader extends AsyncTask<Void, Void, LoadedDataResult> {

        SalesApplication application;
        final String documentId;

        public DataLoader(String documentId) {
            this.documentId = documentId;
            // Captured on the main thread while the fragment is attached; doInBackground uses only
            // this reference.
            this.application = getSalesApplication();
        }

        @Override
        protected LoadedDataResult doInBackground(Void... params) {
            LoadedDataResult result = new LoadedDataResult();
            result.cashReceiptModel = application.getObjectManager().getHelper()
                    .getCashReceiptDao().readCashReceipt(documentId);

            if (result.cashReceiptModel == null) {
                return result;
            }

            result.document = application.getObjectManager().getHelper()
                    .getCashReceiptDocumentDao().readCashReceiptDocument(documentId);

            return result;
        }

        @Override
        protected void onPostExecute(LoadedDataResult loadedDataResult) {
            onDataLoaded(loadedDataResult);
        }
    }

    /**
     * invoices stay null when the request fails, and nextVisitDate is filled only after a
     * successful request.
     */
    private static class InvoicesLoaderResult {
        List<ClientInvoice> invoices;
        RequestException exception;
        Date nextVisitDate;
    }

    /**
     * Field initializers run when the task is built on the main thread, so arguments and settings
     * are read while the fragment is attached.
     */
    private class InvoicesLoader extends AsyncTask<Void, Void, InvoicesLoaderResult> {

        final SalesApplication application = getSalesApplication();
        final String salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
        final boolean isSanitex = !getSettingsPreferences().getSettings().isPublic;

        @Override
        protected InvoicesLoaderResult doInBackground(Void... params) {
            InvoicesLoaderResult result = new InvoicesLoaderResult();
            // When the settings are public no request is made and an empty list is returned, which
            // shows the empty view and keeps smart sum from running.
            if (!isSanitex) {
                result.invoices = new ArrayList<>(0); // empty list of invoices, for client receipt
                return result;
            }

            EorderREST eorderREST = application.getObjectManager().getEorderREST();
            SalesPointDao salesPointDao = application.getObjectManager().getHelper().getSalesPointDao();
            try {
                result.invoices = eorderREST.getInvoicesFromSanitex(salesPointId);
                // The sorted order, as defined by COMPARATOR_BY_PAY_DATE, is the order in which
                // calculateSmartInvoiceSum pays invoices.
                Collections.sort(result.invoices, ClientInvoice.COMPARATOR_BY_PAY_DATE);
            } catch (RequestException e) {
                // A failed request returns with invoices null and the exception kept for
                // refreshInvoicesAdapter to show.
                result.exception = e;
                return result;
            }

            // Next visit date after now, taken from the sales point's visits; the adapter receives
            // it through setVisitDate.
            result.nextVisitDate = VisitsManager.getNextVisitsDate(
                    salesPointDao.readVisitsForSalesPoint(salesPointId), new Date());
            return result;
        }

        @Override
        protected void onPostExecute(InvoicesLoaderResult invoicesLoaderResult) {
            onInvoicesLoaded(invoicesLoaderResult);
        }
    }

    /**
     * Writes the adapter's total with two decimals, rounding ties to even (12.345 shows as 12.34,
     * 12.355 as 12.36), and keeps previousSum equal to that total so the next sum edit is compared
     * against it.
     */
    private final ClientInvoiceAdapter.OnClientInvoiceCheckedListener onClientInvoiceCheckedListener =
            new ClientInvoiceAdapter.OnClientInvoiceCheckedListener() {
                @Override
                public void onClientInvoiceCheckedListener(ClientInvoice clientInvoice, BigDecimal sum) {
                    viewHolder.sum.setText(sum.setScale(2, RoundingMode.HALF_EVEN).toString());
                    previousSum = sum;
                }
            };

    /**
     * Positions index the same list refreshPhotoAdapter gave the pager in the current mode, so
     * both must pick the same source: document locations when a document exists, model URLs
     * otherwise, taken photos in edit mode.
     */
    PhotosPagerAdapter.OnPhotoImageButtonClickListener onPhotoImageButtonClickListener =
            new PhotosPagerAdapter.OnPhotoImageButtonClickListener() {
                @Override
                public void onPhotoImageButtonClicked(int position, int actionType) {
                    // actionType: 1 - view image, 2 - delete image
                    if (isViewMode) {
                        if (actionType == 1) {
                            String imgLocation = null;
                            if (loadedData.document != null) {
                                imgLocation = ImageLocationUtils.mergeImageLocation(
                                        loadedData.document.getImageLocations().get(position));
                            } else {
                                imgLocation = loadedData.cashReceiptModel.imageUrls.get(position);
                            }
                            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                            intent.putExtra("img_location", imgLocation);
                            getActivity().startActivity(intent);
                        }
                    } else {
                        if (actionType == 1) {
                            Intent intent = new Intent(getActivity(), ImageViewActivity.class);
                            intent.putExtra("img_location",
                                    takenPhotoLocations.get(position));
                            getActivity().startActivity(intent);
                        } else if (actionType == 2) {
                            // The file is deleted before its path is dropped, and the pager
                            // rebuilt so later positions shift down by one.
                            FileUtils.removeFile(takenPhotoLocations.get(position));
                            takenPhotoLocations.remove(position);
                            refreshPhotoAdapter();
                        }
                    }
                }
            };

    /**
     * Validates, builds the receipt and asks for confirmation; nothing is stored until the
     * positive button is pressed.
     */
    private void onDocumentSendButtonClicked() {
        Utils.clearFocusAndCloseSoftKeyboard(getActivity());

        if (!validateFilledData()) return;

        CashReceiptDocument cashReceipt = buildCashReceipt();
        showConfirmationDialog(cashReceipt);
    }

    /**
     * Reachable only when the menu showed resend, which requires loadedData with a document in the
     * sending-error state.
     */
    private void onDocumentResendButtonClicked() {
        showProgressDialog(getString(R.string.order_progress));
        ResendCashReceiptTask sendCashReceiptTask = new ResendCashReceiptTask(loadedData.document);
        sendCashReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks every field before returning so all errors show at once; the sum must parse as
     * BigDecimal, which buildCashReceipt relies on.
     */
    private boolean validateFilledData() {
        boolean validated = true;
        if (viewHolder.cashReceiptNr.getText().toString().trim().isEmpty()) {
            viewHolder.cashReceiptNr.setError(getString(R.string.field_cannot_be_empty));
            validated = false;
        }
        String sum = viewHolder.sum.getText().toString().trim();
        if (sum.isEmpty()) {
            viewHolder.sum.setError(getString(R.string.field_cannot_be_empty));
            validated = false;
        }
        try {
            new BigDecimal(sum);
        } catch (NumberFormatException e) {
            viewHolder.sum.setError(getString(R.string.invalid_value));
            validated = false;
        }
        return validated;
    }


    /**
     * Call only after validateFilledData returned true, because the sum is parsed without a guard.
     * The created time is when this fragment instance was made, not when send was tapped; invoices
     * come from checked rows only, and the receipt starts in the sending state.
     */
    private CashReceiptDocument buildCashReceipt() {
        CashReceiptModel cashReceipt = new CashReceiptModel();
        cashReceipt.cashReceiptId =
                UUIDGenerator.generateCashReceiptId(
                        getLogInPreferences().getUserId());
        cashReceipt.cashReceiptDocumentNr = viewHolder.cashReceiptNr.getText().toString().trim();
        cashReceipt.sum = new BigDecimal(viewHolder.sum.getText().toString().trim());
        cashReceipt.salesPointId = getArguments().getString(EXTRA_SALES_POINT_ID);
        cashReceipt.created = startFragmentDate;
        cashReceipt.advancePayment = viewHolder.advancePayment.isChecked();
        cashReceipt.visitId = getArguments().getString(EXTRA_VISIT_ID);
        List<ClientInvoiceAdapter.ClientInvoiceItem> checkedClientReceipt = invoiceAdapter.getCheckedClientInvoiceItems();

        cashReceipt.invoices = CashReceiptInvoiceUtils.convertClientInvoiceToCashReceiptInvoice(checkedClientReceipt);

        CashReceiptDocument cashReceiptDocument = CashReceiptUtils.createNewDocument(cashReceipt);
        List<ImageLocation> imageLocations = ImageLocationUtils.makeImageLocationsFromListOfAbsLocations(takenPhotoLocations);
        cashReceiptDocument.setImageLocations(imageLocations);
        cashReceiptDocument.setState(Order.State.SENDING);
        return cashReceiptDocument;
    }

    /**
     * Shows a non-cancelable progress dialog and hands the receipt to SendCashReceiptTask;
     * onSendTaskFinished closes the dialog.
     */
    private void sendCashReceipt(CashReceiptDocument cashReceipt) {
        showProgressDialog(getString(R.string.order_progress));
        SendCashReceiptTask sendCashReceiptTask = new SendCashReceiptTask(cashReceipt);
        sendCashReceiptTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The user cannot cancel this dialog; it closes only through dismissProgressDialog.
     */
    private void showProgressDialog(String message) {
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), DIALOG_TAG_PROGRESS);
    }

    /**
     * Looks the dialog up by tag instead of keeping a reference, so it also finds a dialog
     * restored as a new instance; dismissAllowingStateLoss lets it close after
     * onSaveInstanceState.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment dialogFragment =
                (ProgressDialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG_PROGRESS);
        if (dialogFragment == null) return;
        dialogFragment.dismissAllowingStateLoss();
    }

    /**
     * The built receipt is kept in a field because the confirm listener reads it from there; the
     * dialog only receives number and sum for display.
     */
    private void showConfirmationDialog(CashReceiptDocument cashReceiptDocument) {
        this.cashReceiptDocument = cashReceiptDocument;

        ConfirmCashReceiptDialog dialog = new ConfirmCashReceiptDialog();
        Bundle args = new Bundle();
        args.putString("docnr",
                cashReceiptDocument.getCashReceipt().cashReceiptDocumentNr);
        args.putString("sum",
                cashReceiptDocument.getCashReceipt().sum.toString());
        dialog.setArguments(args);

        dialog.setOnClickListener(onConfirmationDialogClickListener);

        dialog.show(getActivity().getFragmentManager(), DIALOG_TAG_CONFIRM_DIALOG);
    }

    /**
     * Set by showConfirmationDialog and read when confirmation is accepted; it is not written to
     * the saved instance state.
     */
    private CashReceiptDocument cashReceiptDocument;
    /**
     * Holds the last changed-invoices dialog created by displayChangedDocumentListDialogFragment.
     */
    private AlertDialogFragment changedDocumentList; 

    /**
     * Only the positive button sends; any other button leaves the receipt unsent and the screen
     * open.
     */
    private final DialogInterface.OnClickListener onConfirmationDialogClickListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (cashReceiptDocument == null) {
                    throw new NullPointerException("Cash receipt document is null. " +
                            "try to restore it after instance state was restored");
                }
                sendCashReceipt(cashReceiptDocument);
            }
        }
    };

    /**
     * When detached, the progress dialog is left in place. A duplicate document number or a
     * missing sales point or client shows a toast and keeps the screen for correction; success
     * closes the activity.
     */
    private void onSendTaskFinished(SendCashReceiptTaskResult taskResult) {
        if (getActivity() == null) return; // fragment is no longer attached
        dismissProgressDialog();
        if (taskResult.documentAlreadyExists) {
            Toast.makeText(getActivity(), getString(R.string.document_with_same_id_already_exists),
                    Toast.LENGTH_LONG).show();
        } else if (taskResult.clientNotExists) {
            Toast.makeText(getActivity(), getString(R.string.client_no_longer_exists),
                    Toast.LENGTH_LONG).show();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Resend always closes the activity once the job is queued.
     */
    private void onResendTaskFinished() {
        if (getActivity() == null) return; // fragment is no longer attached
        dismissProgressDialog();
        getActivity().finish();
    }

    /**
     * Both flags false means the receipt was stored and the upload job added.
     */
    private static class SendCashReceiptTaskResult {
        boolean documentAlreadyExists;
        boolean clientNotExists;
    }

    /**
     * Carries no data; it only serves as the AsyncTask result type.
     */
    private static class ResendCashReceiptTaskResult {
    }

    /**
     * A missing model closes the screen with a message. Otherwise loadedData is set before the
     * menu is invalidated and the adapters refreshed, since all of them read it.
     */
    private void onDataLoaded(LoadedDataResult loadedDataResult) {
        if (getActivity() ==null) return;
        if (loadedDataResult.cashReceiptModel == null) {
            Toast.makeText(getActivity(), getString(R.string.document_cannot_be_displayed),
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }
        this.loadedData = loadedDataResult;
        getActivity().invalidateOptionsMenu();
        displayLoadedData();
        refreshInvoicesAdapter();
        refreshPhotoAdapter();
    }

    /**
     * The result is stored before the attach check, so a later onViewCreated, which calls
     * refreshInvoicesAdapter on the retained adapter, can still show it.
     */
    private void onInvoicesLoaded(InvoicesLoaderResult invoicesLoaderResult) {
        this.invoicesLoaderResult = invoicesLoaderResult;
        // fragment may be detached when loading finishes
        if (getActivity() == null) return;
        refreshInvoicesAdapter();
    }

    /**
     * View mode shows the invoices stored with the receipt, converted back to ClientInvoice rows.
     * Edit mode reapplies the loaded invoices while keeping checked ids, then lets backupItems
     * override the rows when any exist.
     */
    private void refreshInvoicesAdapter() {
        if (isViewMode) {
            List<ClientInvoice> invoices =
                    ClientInvoiceUtils.convertClientInvoiceToCashReceiptInvoice(
                            loadedData.cashReceiptModel.invoices);

            invoiceAdapter.setClientInvoices(invoices);
            viewHolder.progress.setVisibility(View.GONE);
            ViewUtils.setVisibility(viewHolder.empty, Utils.isCollectionEmpty(invoices));
        } else {
            // Checked ids are read before setClientInvoices replaces the data and set again after,
            // so a reload or rebuilt view keeps the user's choices.
            List<String> checkedInvoices = invoiceAdapter.getCheckedClientInvoiceIds();
            invoiceAdapter.setClientInvoices(invoicesLoaderResult.invoices);
            invoiceAdapter.setVisitDate(invoicesLoaderResult.nextVisitDate);
            invoiceAdapter.setCheckedClientInvoices(checkedInvoices);

            if (!CollectionUtils.isEmpty(backupItems)) {
                invoiceAdapter.setClientInvoiceItems(backupItems);
            }
            invoiceAdapter.notifyDataSetChanged();
            viewHolder.progress.setVisibility(View.GONE);
            ViewUtils.setVisibility(viewHolder.empty, Utils.isCollectionEmpty(invoicesLoaderResult.invoices));
            // An error hides the empty view, which the line above shows because invoices are null
            // after a failed request.
            if (invoicesLoaderResult.exception != null) {
                viewHolder.empty.setVisibility(View.GONE);
                viewHolder.invoicesError.setVisibility(View.VISIBLE);
                // type 5: no connection
                if (invoicesLoaderResult.exception.getType() == 5) {
                    viewHolder.invoicesError.setText(getString(R.string.no_connection));
                } else {
                    // Other request errors are reported to the crash reporter as well as shown.
                    CrashReporter.sendException(invoicesLoaderResult.exception);
                    viewHolder.invoicesError.setText(getString(R.string.error_unexpected_error));
                }
            }
        }
    }

    /**
     * The error box is shown only when a stored document carries a non-empty error message; it
     * stays hidden otherwise.
     */
    private void displayLoadedData() {
        viewHolder.cashReceiptNr.setText(loadedData.cashReceiptModel.cashReceiptDocumentNr);
        viewHolder.sum.setText(loadedData.cashReceiptModel.sum.toString());
        viewHolder.advancePayment.setChecked(loadedData.cashReceiptModel.advancePayment);
        if (loadedData.document != null) {
            if (!Utils.isStringEmpty(loadedData.document.getErrorMessage())) {
                viewHolder.errorContainer.setVisibility(View.VISIBLE);
                viewHolder.errorMessage.setText(loadedData.document.getErrorMessage());
            }
        }

    }

    /**
     * View mode prefers the document's image locations and falls back to the model's URLs when no
     * document was read; edit mode shows taken photos. The adapter is set on the pager again on
     * each call so the page count follows the list.
     */
    private void refreshPhotoAdapter() {
        photosPagerAdapter.setEditable(!isViewMode);
        if (isViewMode) {
            if (loadedData.document != null) {
                List<ImageLocation> imgLocations = loadedData.document.getImageLocations();
                List<String> locations = ImageLocationUtils.mergeImageLocations(imgLocations);
                photosPagerAdapter.setImageLocations(locations);
                ViewUtils.setVisibility(viewHolder.noPhotoImg, locations.isEmpty());
            } else {
                photosPagerAdapter.setImageLocations(loadedData.cashReceiptModel.imageUrls);
                ViewUtils.setVisibility(viewHolder.noPhotoImg,
                        loadedData.cashReceiptModel.imageUrls.isEmpty());
            }
        } else {
            photosPagerAdapter.setImageLocations(takenPhotoLocations);
            ViewUtils.setVisibility(viewHolder.noPhotoImg, takenPhotoLocations.isEmpty());
        }
        photosPagerAdapter.setEditable(!isViewMode);
        photosPagerAdapter.setOnPhotoImageButtonClickListener(onPhotoImageButtonClickListener);
        photosPagerAdapter.refreshFragmentListeners(viewHolder.photoPagerView.getId(), getFragmentManager());
        viewHolder.photoPagerView.setAdapter(photosPagerAdapter);
        photosPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Checks for a duplicate document number, then the sales point and its client, before writing;
     * any failure returns a flagged result and stores nothing.
     */
    private class SendCashReceiptTask extends
            AsyncTask<Void, Void, SendCashReceiptTaskResult> {

        CashReceiptDocument cashReceipt;
        SalesApplication application;

        public SendCashReceiptTask(CashReceiptDocument cashReceipt) {
            this.cashReceipt = cashReceipt;
            this.application = getSalesApplication();
        }

        @Override
        protected SendCashReceiptTaskResult doInBackground(Void... params) {
            SendCashReceiptTaskResult taskResult = new SendCashReceiptTaskResult();

            DbHelper helper = application.getObjectManager().getHelper();
            CashReceiptDocumentDao cashReceiptDocumentDao = helper.getCashReceiptDocumentDao();

            cashReceipt.setState(Order.State.SENDING);

            // A duplicate is judged by the entered document number alone, not by the generated
            // receipt id.
            taskResult.documentAlreadyExists =
                    helper.getCashReceiptDao().isDocumentExistsByCashReceiptDocumentNr(
                            cashReceipt.getCashReceipt().cashReceiptDocumentNr);

            if (taskResult.documentAlreadyExists) {
                return taskResult;
            }

            SalesPointDao salesPointDao = helper.getSalesPointDao();
            SalesPoint salesPoint = salesPointDao.readSalesPoint(cashReceipt.getCashReceipt().salesPointId);
            if (salesPoint == null) {
                taskResult.clientNotExists = true;
                return taskResult;
            }
            Client client = helper.getClientDao().readClientBySalesPointId(cashReceipt.getCashReceipt().salesPointId);
            if (client == null) {
                taskResult.clientNotExists = true;
                return taskResult;
            }

            // The user id is stored with the receipt by insertOrReplaceFullCashReceiptDocument.
            int userId = application.getLogInPreferences().getUserId();

            // in order to save order and start sending job, need to perform two
            // steps in transaction
            SQLiteDatabase db = helper.getWritableDatabase();
            // setTransactionSuccessful is reached only if both the insert and addJob return; an
            // exception from either makes endTransaction roll back the insert.
            db.beginTransactionNonExclusive();
            try {
                cashReceiptDocumentDao.insertOrReplaceFullCashReceiptDocument(
                        cashReceipt, salesPoint, client, userId);
                application.getOrdinaryJobManager().addJob(new CreateCashReceiptInApiJob(cashReceipt));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            return taskResult;
        }

        @Override
        protected void onPostExecute(SendCashReceiptTaskResult taskResult) {
            onSendTaskFinished(taskResult);
        }
    }

    /**
     * Clears the stored error message, sets the state to sending and queues a new upload job for
     * the same receipt in one transaction; no duplicate or client check runs because the receipt
     * is already stored.
     */
    private class ResendCashReceiptTask extends AsyncTask<Void, Void, ResendCashReceiptTaskResult> {

        CashReceiptDocument cashReceipt;
        SalesApplication application;

        public ResendCashReceiptTask(CashReceiptDocument cashReceipt) {
            this.cashReceipt = cashReceipt;
            this.application = getSalesApplication();
        }

        @Override
        protected ResendCashReceiptTaskResult doInBackground(Void... params) {
            ResendCashReceiptTaskResult taskResult
                    = new ResendCashReceiptTaskResult();

            DbHelper helper = application.getObjectManager().getHelper();
            CashReceiptDocumentDao cashReceiptDocumentDao = helper.getCashReceiptDocumentDao();

            // The in-memory state is updated as well as the stored one, so the job receives the
            // receipt already marked as sending.
            cashReceipt.setState(Order.State.SENDING);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                cashReceiptDocumentDao.updateErrorMessage(cashReceipt.getCashReceipt().cashReceiptId, null);
                cashReceiptDocumentDao.updateFullState(cashReceipt.getCashReceipt().cashReceiptId, Order.State.SENDING);
                application.getOrdinaryJobManager().addJob(new CreateCashReceiptInApiJob(cashReceipt));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(ResendCashReceiptTaskResult cashReceiptTaskResult) {
            onResendTaskFinished();
        }
    }

}
