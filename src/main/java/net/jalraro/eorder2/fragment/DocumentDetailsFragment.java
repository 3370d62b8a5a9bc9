/*
 * Abstract Android fragment that shows one document as a list, with fixed header rows (client,
 * document details, dividers, action buttons) above the product rows, plus an options menu, a
 * per-product context menu, a web page view for the sales point, and dialogs that mirror a sending
 * state kept in the application data holder. Subclasses supply the data through the abstract hooks
 * and call notifyDocumentIsLoaded once it is ready. That call builds the adapter, sets the web
 * URL, fills the header text, redraws the menu and restores the web state saved in
 * onSaveInstanceState. Until then the options menu stays empty. onCreateView must have run first,
 * since the view holder and the web manager are created there. Sending dialogs are closed in
 * onPause and rebuilt from the stored state in onResume and on every state-change callback.
 */
package net.jalraro.eorder2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.behavior.DocumentProduct;
import net.jalraro.eorder2.behavior.OnDocumentSendingStateListener;
import net.jalraro.eorder2.data.DocumentSendingState;
import net.jalraro.eorder2.dialog.AlertDialogFragment;
import net.jalraro.eorder2.dialog.DocumentSendingDialogsManager;
import net.jalraro.eorder2.entity.data.AbsClient;
import net.jalraro.eorder2.entity.data.AbsSalesPoint;
import net.jalraro.eorder2.manager.WebPageViewManager;
import net.jalraro.eorder2.misc.LogOutTask;
import net.jalraro.eorder2.tool.ProgressViewChangingManager;
import net.jalraro.eorder2.ui.adapter.DocumentProductsWithStaticViewsAdapter;
import net.jalraro.eorder2.ui.widget.advanced.AdvancedImageView;
import net.jalraro.eorder2.util.CollectionUtils;
import net.jalraro.eorder2.util.StringUtils;
import net.jalraro.eorder2.util.Utils;

/**
 * Acts as its own click listener, sending-state listener and sending-dialog button listener, so
 * every registration below passes this.
 */
public abstract class DocumentDetailsFragment extends BaseFragment implements View.OnClickListener,
    OnDocumentSendingStateListener, DocumentSendingDialogsManager.OnDialogButtonsClickedListener {

  /**
   * Context menu item ids, matched only in onContextItemSelected; edit is added first with order 0
   * and delete second with order 1.
   */
  private static final int MENU_DELETE = 0;
  private static final int MENU_EDIT = 1;

  protected static final String DATA_HOLDER_ORDER_SENDING_STATE_KEY = "order_sending_state";

  /**
   * One holder instance for the fragment's life; each load overwrites its client, details and
   * button fields with freshly inflated views.
   */
  private final ViewHolder viewHolder = new ViewHolder();
  protected DocumentProductsWithStaticViewsAdapter detailsAdapter;
  private WebPageViewManager webPageViewManager;
  private boolean isWebInfoFunctionEnabled;
  /**
   * Gates onCreateOptionsMenu; set only in notifyDocumentIsLoaded and never reset.
   */
  private boolean isDocumentLoaded;
  /**
   * Kept so onPause can dismiss it; replaced by a new dialog each time deletion is requested.
   */
  private AlertDialogFragment deleteOrderDocumentDialog;
  /**
   * Created in onAttach, so it exists before onCreate, onResume and onPause use it.
   */
  DocumentSendingDialogsManager documentSendingDialogsManager;
  private ProgressViewChangingManager progressViewChangingManager;
  private SimpleDateFormat dateFormat;
  /**
   * Kept from onCreate because web state is restored later, when the document finishes loading,
   * not during view creation; null on a fresh start.
   */
  private Bundle savedInstanceState;

  protected abstract <T extends DocumentProduct> List<T> getDocumentProducts();

  protected abstract int getProductsCount();

  protected abstract AbsSalesPoint getSalesPoint();

  protected abstract AbsClient getClient();

  protected abstract void onDeleteDocument();

  protected abstract void onSendButtonClicked();

  protected abstract void editProduct(String id);

  protected abstract void deleteProduct(String id);

  protected abstract boolean isDocumentEditable();

  protected abstract boolean isDocumentSendable();

  protected abstract void onAdditionalDetailsWindowButtonClicked();

  /**
   * The fulfilment button stays hidden unless a subclass returns true, and it only appears on
   * editable documents.
   */
  protected boolean isFulfilmentWindowAvailable() {
    return false;
  }

  /**
   * By default rows are selectable exactly when the document is editable.
   */
  protected boolean isItemSelectEnabled() {
    return isDocumentEditable();
  }

  protected boolean isDocumentClonable() {
    return false;
  }

  /**
   * A null or empty message hides the error container.
   */
  protected String getErrorMessage() {
    return null;
  }

  /**
   * Null or an empty collection adds no extra header rows; otherwise they go above the client row.
   */
  protected Collection<View> getCustomHeaderViews() {
    return null;
  }

  protected void onProductClicked(String productId) {
  }

  /**
   * Both views arrive already hidden, so a subclass must make them visible itself if it needs
   * them.
   */
  protected void onReasonViewsInitialized(View reasonBtn, TextView documentDetails3Line) {
  }

  protected void onAddProductButtonClicked() {
  }

  protected void onFulfilmentButtonClicked() {
  }

  protected void onCloneDocument() {
  }

  public ProgressViewChangingManager getProgressViewChangingManager() {
    return progressViewChangingManager;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.savedInstanceState = savedInstanceState;
    isWebInfoFunctionEnabled = getSettingsPreferences().getSettings().isWebInfoFunctionEnabled;
    setHasOptionsMenu(true);
    // The pattern comes from settings and is read once, so a settings change takes effect only
    // when the fragment is recreated.
    dateFormat = new SimpleDateFormat(getSettings().getDateFormat());
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    documentSendingDialogsManager = new DocumentSendingDialogsManager(getCustomActivity(), this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v =
        inflater.inflate(R.layout.fragment_document_details, container, false);
    // Views must be looked up before init, because the progress and web managers are built from
    // the content, progress and web views.
    viewHolder.prepareMainViews(v);
    init();
    return v;
  }

  private void init() {
    progressViewChangingManager = new ProgressViewChangingManager(viewHolder.contentView, viewHolder.progressBar);
    initView();
    // Redraws the menu, which stays empty at this point because the document is not loaded yet.
    getActivity().invalidateOptionsMenu();
  }

  private void initView() {
    webPageViewManager = new WebPageViewManager(getCustomActivity(), viewHolder.webClientView, viewHolder.contentView);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.send:
        onSendButtonClicked();
        return true;

      case R.id.delete:
        // Deletion goes through a confirmation dialog; onDeleteDocument runs only on its positive
        // button.
        callDialogToAskConfirmationToDeleteDocument();
        return true;

      case R.id.additional_info:
        onAdditionalDetailsWindowButtonClicked();
        return true;

      case R.id.close_web:
        webPageViewManager.closeWebView();
        return true;

      case R.id.clone:
        onCloneDocument();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // Only product rows of the list get a menu. Header rows have a different root id and get none,
    // and read-only documents return before any item is added.
    if (v.getId() == R.id.lv_list) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (info.targetView.getId() == R.id.arl_product_item) {
        if (!isDocumentEditable()) return;

        menu.setHeaderTitle(((DocumentProduct) detailsAdapter.getItem(info.position)).getName());
        menu.add(0, MENU_EDIT, 0, R.string.menu_edit);
        menu.add(0, MENU_DELETE, 1, R.string.menu_delete);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Returns true for every item id, so the event is consumed even when it matches neither entry.
    AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {
      case MENU_DELETE:
        deleteProduct(((DocumentProduct) detailsAdapter.getItem(menuInfo.position)).getProductId());
        break;

      case MENU_EDIT:
        editProduct(((DocumentProduct) detailsAdapter.getItem(menuInfo.position)).getProductId());
        break;
    }

    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Before the document is loaded nothing is inflated, so no actions can run against missing
    // data.
    if (!isDocumentLoaded) return;

    inflater.inflate(R.menu.order_details, menu);

    boolean isEditable = isDocumentEditable();
    boolean isSendable = isDocumentSendable();

    menu.findItem(R.id.send).setVisible(isSendable);
    menu.findItem(R.id.delete).setVisible(isDocumentEditable());
    menu.findItem(R.id.clone).setVisible(isDocumentClonable());

    // With the web function on and the page open, only close_web is shown among these items, and
    // send is hidden as well. With it on but closed, the info and root items are shown. If the
    // manager reports web as not enabled, the visibility from the menu resource is kept.
    if (isWebInfoFunctionEnabled) {
      if (webPageViewManager != null) {
        if (webPageViewManager.isWebEnabled() && webPageViewManager.isWebOpen()) {
          menu.findItem(R.id.close_web).setVisible(true);
          menu.findItem(R.id.additional_info).setVisible(false);
          menu.findItem(R.id.send).setVisible(false);
          menu.findItem(R.id.root_menu).setVisible(false);
        } else if (webPageViewManager.isWebEnabled()) {
          menu.findItem(R.id.close_web).setVisible(false);
          menu.findItem(R.id.additional_info).setVisible(true);
          menu.findItem(R.id.root_menu).setVisible(true);
        }
      }
    } else {
      menu.findItem(R.id.close_web).setVisible(false);
    }

    // Runs last, so it overrides the root item shown above whenever the document is neither
    // editable nor clonable.
    if (!isEditable && !isDocumentClonable()) {
      menu.findItem(R.id.root_menu).setVisible(false);
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Dialogs closed in onPause are reopened here from the stored sending state.
    restoreDialogStatesOfDocumentSendingState();
  }

  @Override
  public void onLeaving() {
    // Leaves flags in the application state holder for other screens before the base class handles
    // leaving.
    getApplicationStateHolder().putValue("reset_catalogs", true);
    getApplicationStateHolder().putValue("enabled_catalog_ids", null);

    super.onLeaving();
  }

  @Override
  public boolean onBackPressed() {
    // Back first closes an open web page and consumes the press; only a closed page lets the base
    // class handle it.
    if (webPageViewManager.isWebOpen()) {
      webPageViewManager.closeWebView();
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Closing here avoids dialogs leaking across pause; the sending state itself lives in the data
    // holder, so onResume can show them again.
    documentSendingDialogsManager.closeDialogs();
    if (deleteOrderDocumentDialog != null) {
      deleteOrderDocumentDialog.dismiss();
    }
  }

  @Override
  public void onClick(View v) {
    // Only the web icon, the add-product button and the fulfilment button register this listener,
    // all in orderLoaded.
    switch (v.getId()) {
      case R.id.aiv_client_web:
        webPageViewManager.openWebView();
        break;

      case R.id.ll_open_product_window_btn:
        onAddProductButtonClicked();
        break;

      case R.id.ll_open_fulfilment_window_btn:
        onFulfilmentButtonClicked();
        break;
    }
  }

  @Override
  public void onCloseButtonClicked() {
  }

  @Override
  public void onDocumentSendingStateChanged(Intent orderStatusIntent) {
    // The intent is ignored; the dialogs are rebuilt from the stored state, the same path onResume
    // uses.
    restoreDialogStatesOfDocumentSendingState();
  }

  @Override
  public void onResendButtonClicked() {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Web state is written before the base class saves, and only if the web manager exists.
    saveWebComponentState(outState);
    super.onSaveInstanceState(outState);
  }


  protected ListView getListView() {
    return viewHolder.listView;
  }

  /**
   * Finishing and restarting with the same intent forces the activity to load its data again.
   */
  protected void restartActivity() {
    //Restart instance for force load
    Intent intent = getActivity().getIntent();
    getActivity().finish();
    startActivity(intent);
  }

  protected void refreshFields() {
    AbsSalesPoint salesPoint = getSalesPoint();
    AbsClient client = getClient();

    // A missing sales point and a missing address both show as an empty string; the client name is
    // handled the same way.
    viewHolder.salesPointAddress.setText(salesPoint != null ? (salesPoint.getAddress() != null ? salesPoint.getAddress() : "") : "");
    viewHolder.clientName.setText(client != null ? (client.getName() != null ? client.getName() : "") : "");
    // With four products the line reads the label followed by ": 4".
    viewHolder.documentDetails1Line.setText(getString(R.string.all_products) + ": " + getProductsCount());

    // The second details line is always hidden here; subclasses may override and show it.
    viewHolder.documentDetails2Line.setVisibility(View.GONE);
  }

  /**
   * A null date gives "-" instead of a formatted string.
   */
  private String formatDate(Date date) {
    String result = "-";
    if (date != null) {
      result = dateFormat.format(date);
    }
    return result;
  }

  protected void notifyDataSetChanged() {
    // Requires a loaded document, because the adapter is created only in orderLoaded.
    detailsAdapter.notifyDataSetChanged();
  }

  private void orderLoaded() {
    // Detaches the old adapter so a repeated load rebuilds every header row from scratch.
    viewHolder.listView.setAdapter(null);

    boolean isOrderEditable = isDocumentEditable();

    LayoutInflater inflater =
        (LayoutInflater) getSalesApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    detailsAdapter = new DocumentProductsWithStaticViewsAdapter(getActivity());
    detailsAdapter.setItemSelectEnabled(isItemSelectEnabled());

    // Header views are inflated with no parent, so their root layout parameters are left unset
    // until the list lays them out.
    viewHolder.prepareClientViews(inflater.inflate(R.layout.ll_v3_document_customer_list_item, null));

    if (isWebInfoFunctionEnabled) {
      viewHolder.clientWebImageView.setVisibility(View.VISIBLE);
      viewHolder.clientWebImageView.setOnClickListener(this);
    } else {
      viewHolder.clientWebImageView.setVisibility(View.GONE);
    }

    viewHolder.prepareDocumentDetailsViews(inflater.inflate(R.layout.ll_v3_document_details_list_item, null));
    // Hidden before the hook runs, so only a subclass can reveal them.
    viewHolder.documentDetails3Line.setVisibility(View.GONE);
    viewHolder.reasonBtn.setVisibility(View.GONE);

    onReasonViewsInitialized(viewHolder.reasonBtn, viewHolder.documentDetails3Line);

    Collection<View> customHeaderViews = getCustomHeaderViews();
    // Custom headers are added first, so they appear above the client row under the same
    // order-info section.
    if (!CollectionUtils.isEmpty(customHeaderViews)) {
      for (View headerView : customHeaderViews) {
        detailsAdapter.addStaticView(getString(R.string.order_info), headerView, false);
      }
    }

    // order and client info table
    detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.clientDetailsView, false);
    detailsAdapter.addStaticView(getString(R.string.order_info), viewHolder.documentDetailsView, false);
    // Editable layout: client, details, divider, buttons, divider. Read-only layout: client,
    // details, then one taller divider.
    if (isOrderEditable) {
      FrameLayout border = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.listView, false);
      detailsAdapter.addStaticView(getString(R.string.order_info), border, false);
    }
    // action buttons
    if (isOrderEditable) {
      // The button row exists only for editable documents, so the button fields are set only in
      // that case.
      viewHolder.prepareButtonViews(inflater.inflate(R.layout.ll_v3_document_details_item_product_wind_btns, null, false));
      detailsAdapter.addStaticView(getString(R.string.order_products), viewHolder.buttonsView, false);

      viewHolder.productAddBtn.setOnClickListener(this);

      if (isFulfilmentWindowAvailable()) {
        viewHolder.fulfilmentBtn.setOnClickListener(this);
        viewHolder.fulfilmentBtn.setVisibility(View.VISIBLE);
      } else {
        viewHolder.fulfilmentBtn.setVisibility(View.GONE);
      }
    }

    if (isOrderEditable) {
      // Dividers are inflated against the list without attaching, so they receive layout
      // parameters; without them the height change in the read-only branch would have no params
      // object to write to.
      FrameLayout border = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.listView, false);
      detailsAdapter.addStaticView(getString(R.string.order_products), border, false);
    } else {
      FrameLayout border = (FrameLayout) inflater.inflate(R.layout.ll_v3_horizontal_divider_long, viewHolder.listView, false);
      // Read-only documents get a 10 dp divider converted to pixels, replacing the room the button
      // row would take.
      int border_height = (int) Utils.convertDpToPixel(10.0F, getActivity());
      border.getLayoutParams().height = border_height;
      detailsAdapter.addStaticView(getString(R.string.order_products), border, false);
    }

    if (isOrderEditable) {
      // On editable documents a row tap first notifies onProductClicked and then opens editing for
      // that product id.
      viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          String productId = ((DocumentProduct) detailsAdapter.getItem(position)).getProductId();
          onProductClicked(productId);
          editProduct(productId);
        }
      });
      // Context menus are registered only when editable and explicitly unregistered otherwise, so
      // a reload into read-only mode removes a previous registration.
      registerForContextMenu(viewHolder.listView);
    } else {
      viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          String productId = ((DocumentProduct) detailsAdapter.getItem(position)).getProductId();
          onProductClicked(productId);
        }
      });
      unregisterForContextMenu(viewHolder.listView);
    }

    String errorMessage = getErrorMessage();
    if (!StringUtils.isEmpty(errorMessage)) {
      viewHolder.errorContainer.setVisibility(View.VISIBLE);
      viewHolder.errorMessage.setText(errorMessage);
    } else {
      viewHolder.errorContainer.setVisibility(View.GONE);
    }

    // fill the list
    detailsAdapter.setDocumentProducts(getDocumentProducts());
    // The adapter is attached only after the products are set, then told to redraw.
    viewHolder.listView.setAdapter(detailsAdapter);
    detailsAdapter.notifyDataSetChanged();
  }

  private void callDialogToAskConfirmationToDeleteDocument() {
    Bundle bundle = new Bundle();
    // The dialog reads its title, message and button labels from these argument keys.
    bundle.putString("title", getString(R.string.order_delete_title));
    bundle.putString("message", getString(R.string.order_delete_message));
    bundle.putString("btn_positive", getString(R.string.yes));
    bundle.putString("btn_negative", getString(R.string.no));

    deleteOrderDocumentDialog = new AlertDialogFragment();
    deleteOrderDocumentDialog.setArguments(bundle);
    deleteOrderDocumentDialog.setOnClickListener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only the positive button deletes; the negative button and dismissal do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
          onDeleteDocument();
        }
      }
    });


    deleteOrderDocumentDialog.show(getActivity().getFragmentManager(), "delete_document_dialog");
  }

  private void setUpViewValues() {
    // orderLoaded must run first, because refreshFields writes into the client and details views
    // it creates.
    orderLoaded();
    if (getSalesPoint() != null) {
      // The web address comes from settings for the sales point id; with no sales point the URL is
      // left unset.
      webPageViewManager.setWebUrl(getSettings().getSalesPointUrl(getSalesPoint().getSalesPointId()));
    }
    refreshFields();
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Entry point for subclasses once their data is ready; onCreateView must have run, since the
   * holder views and web manager are needed.
   */
  protected void notifyDocumentIsLoaded() {
    isDocumentLoaded = true;
    setUpViewValues();
    getActivity().invalidateOptionsMenu();
    // Saved web state is applied after the URL is set, so a page open before recreation can be
    // reopened.
    restoreWebComponentState();
  }

  protected void restoreDialogStatesOfDocumentSendingState() {
    // The state lives in an application-wide map, so it survives fragment recreation. A null state
    // leaves any open dialogs as they are.
    DocumentSendingState state = (DocumentSendingState) getSalesApplication().getDataHolderMap().get("document_sending_state_key");
    if (state == null) {
      return;
    }
    // Sending shows progress; a pending dialog is chosen by the result status; any other sending
    // status closes all sending dialogs.
    if (state.sendingStatus.equals(DocumentSendingState.SendingStatus.SENNDING)) {
      documentSendingDialogsManager.displayProgressDialog();
    } else if (state.sendingStatus.equals(DocumentSendingState.SendingStatus.DISPLAYING_DIALOG)) {
      switch (state.status) {
        case NO_INTERNET:
          // The same string serves as both title and message.
          documentSendingDialogsManager.displaySimpleDialogMessage(getString(R.string.no_connection), getString(R.string.no_connection));
          break;
        case SERVER_ERROR:
          documentSendingDialogsManager.displayReSendDialog();
          break;
        case SUCCESS:
          documentSendingDialogsManager.displaySuccessDialog();
          break;
        case UNAUTHORIZED:
          // An unauthorized result logs out instead of showing a dialog.
          new LogOutTask(getActivity()).execute();
          break;
        case WRONG_ORDER:
          // The server's message is shown when present; an empty one falls back to the generic
          // invalid-document text. Both use an empty title.
          if (Utils.isStringEmpty(state.documentResponse.getErrorMessage())) {
            documentSendingDialogsManager.displaySimpleDialogMessage("", getString(R.string.document_is_not_valid));
          } else {
            documentSendingDialogsManager.displaySimpleDialogMessage("", state.documentResponse.getErrorMessage());
          }
          break;
        default:
          // Unlisted statuses are treated like a server error and offer a resend.
          documentSendingDialogsManager.displayReSendDialog();
          break;
      }
    } else {
      documentSendingDialogsManager.closeDialogs();
    }
  }



  private void saveWebComponentState(Bundle state) {
    // The web manager exists only after onCreateView, so saving before view creation is skipped.
    if (webPageViewManager != null) {
      webPageViewManager.saveInstanceState(state);
    }
  }

  private void restoreWebComponentState() {
    if (webPageViewManager != null) {
      webPageViewManager.restoreInstanceState(savedInstanceState);
    }
  }

  /**
   * View references filled in stages: the main views on view creation, then the client, details
   * and button views on each load.
   */
  private class ViewHolder {
    View main;
    ListView listView;
    LinearLayout contentView;
    ProgressBar progressBar;
    WebView webClientView;
    TextView errorMessage;
    View errorContainer;
    View errorMessageView;
    TextView message;
    ViewGroup messageContainer;
    ViewGroup messageSimpleView;
    TextView salesPointAddress;
    TextView clientName;
    TextView documentDetails1Line;
    TextView documentDetails2Line;
    TextView documentDetails3Line;
    View documentDetailsView;
    View clientDetailsView;
    AdvancedImageView clientWebImageView;

    View priceEditText;
    View reasonBtn;
    View productAddBtn;
    View fulfilmentBtn;
    View buttonsView;
    View buttonsDivider;

    /**
     * Looks up the fragment's root layout views, which stay the same for the fragment's view
     * lifetime.
     */
    void prepareMainViews(View v) {
      main = v;
      progressBar = (ProgressBar) v.findViewById(R.id.pb_progress);
      listView = (ListView) v.findViewById(R.id.lv_list);
      contentView = (LinearLayout) v.findViewById(R.id.ll_content);
      webClientView = (WebView) v.findViewById(R.id.web_client_view);
      errorMessage = (TextView) v.findViewById(R.id.tv_error_message);
      errorContainer = v.findViewById(R.id.error_message_container);
      errorMessageView = v.findViewById(R.id.error_message_view);
      message = (TextView) v.findViewById(R.id.tv_message);
      messageContainer = (ViewGroup) v.findViewById(R.id.message_container);
      messageSimpleView = (ViewGroup) v.findViewById(R.id.simple_message_container);
    }

    /**
     * Holds the client header row, whose web icon is shown only when the web function is enabled.
     */
    void prepareClientViews(View v) {
      clientDetailsView = v;
      salesPointAddress = (TextView) v.findViewById(R.id.atv_sales_point_address);
      clientName = (TextView) v.findViewById(R.id.atv_client_name);
      clientWebImageView = (AdvancedImageView) v.findViewById(R.id.aiv_client_web);
    }

    /**
     * Holds the details header row; the reason button and third line start hidden until a subclass
     * shows them.
     */
    void prepareDocumentDetailsViews(View v) {
      documentDetailsView = v;
      documentDetails1Line = (TextView) v.findViewById(R.id.atv_document_details_1);
      documentDetails2Line = (TextView) v.findViewById(R.id.atv_document_details_2);
      documentDetails3Line = (TextView) v.findViewById(R.id.atv_document_details_3);
      reasonBtn = v.findViewById(R.id.btn_reason);
    }

    /**
     * Only called for editable documents, so these fields stay unset on read-only ones.
     */
    void prepareButtonViews(View v) {
      buttonsView = v;
      productAddBtn = v.findViewById(R.id.ll_open_product_window_btn);
      fulfilmentBtn = v.findViewById(R.id.ll_open_fulfilment_window_btn);
      buttonsDivider = v.findViewById(R.id.fl_buttons_divider);
    }
  }
}
