/*
 * Backs a list of client invoices with one checkable row each. A row shows the invoice date,
 * document number and division, then the amount left to pay and the pay-until date. Checking a row
 * sets the item's fulfilledSum to its leftToPay, totals every checked leftToPay, rebinds the list
 * and sends that total to the listener. setClientInvoices carries the checked state over to
 * reloaded invoices by matching documentNr. None of the setters refresh the list, so callers must
 * call notifyDataSetChanged after them.
 */
package net.jalraro.eorder2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.jalraro.eorder2.R;
import net.jalraro.eorder2.entity.data.ClientInvoice;
import net.jalraro.eorder2.util.DateUtils;
import net.jalraro.eorder2.util.Utils;
import net.jalraro.eorder2.util.ViewUtils;

public class ClientInvoiceAdapter extends BaseAdapter {

    public static interface OnClientInvoiceCheckedListener {
        /**
         * fullSum is the total of leftToPay over every checked item, not just the invoice passed,
         * and it is zero when nothing is checked.
         */
        void onClientInvoiceCheckedListener(ClientInvoice invoice, BigDecimal fullSum);
    }

    public static class ClientInvoiceItem {
        public ClientInvoice invoice;
        public boolean checked;
        /**
         * onCheckedInvoicesChanged sets this to leftToPay when the item is checked and to null
         * when it is not. When it is non-null and differs from leftToPay, the row shows the
         * remaining difference.
         */
        public BigDecimal fulfilledSum;
    }

    private final List<ClientInvoiceItem> clientInvoiceItems = new ArrayList<>();
    private OnClientInvoiceCheckedListener onClientInvoiceCheckedListener;
    /**
     * One formatter is reused for both the created and the payUntil dates of every row.
     */
    private final SimpleDateFormat df;
    private boolean checkable;
    /**
     * While this is null, no row gets the blocked background.
     */
    private Date visitDate;

    public ClientInvoiceAdapter() {
        super();
        df = DateUtils.getNewUtcIsoDateFormat();
        checkable = true;
        visitDate = null;
    }

    public void setVisitDate(Date visitDate) {
        this.visitDate = visitDate;
    }

    public void setOnClientInvoiceCheckedListener(OnClientInvoiceCheckedListener listener) {
        this.onClientInvoiceCheckedListener = listener;
    }

    /**
     * Checked items are captured before clearing, so an old checked item with documentNr "A1" and
     * fulfilledSum 50 makes a new "A1" invoice start checked with 50. An empty input leaves the
     * list empty, and every check is dropped.
     */
    public void setClientInvoices(Collection<ClientInvoice> invoices) {
        List<ClientInvoiceItem> checkedInvoices = getCheckedClientInvoiceItems();
        clientInvoiceItems.clear();
        if (Utils.isCollectionEmpty(invoices)) return;
        clientInvoiceItems.addAll(generateItems(invoices, checkedInvoices));
    }

    /**
     * Items are taken as given, keeping their own checked flags and fulfilledSum values.
     */
    public void setClientInvoiceItems(Collection<ClientInvoiceItem> items) {
        clientInvoiceItems.clear();
        if (Utils.isCollectionEmpty(items)) return;
        clientInvoiceItems.addAll(items);
    }

    public List<ClientInvoiceItem> getClientInvoiceItems() {
        // Returns the adapter's own backing list, so changes to it change the rows.
        return clientInvoiceItems;
    }

    public List<ClientInvoice> getCheckedClientInvoices() {
        List<ClientInvoice> invoices = new ArrayList<>();
        for (ClientInvoiceItem item : clientInvoiceItems) {
            if (item.checked) {
                invoices.add(item.invoice);
            }
        }
        return invoices;
    }

    public List<ClientInvoiceItem> getCheckedClientInvoiceItems() {
        List<ClientInvoiceItem> checkedItems = new ArrayList<>();
        for (ClientInvoiceItem item : clientInvoiceItems) {
            if (item.checked) checkedItems.add(item);
        }
        return checkedItems;
    }

    /**
     * The ids returned are the invoices' documentNr values.
     */
    public List<String> getCheckedClientInvoiceIds() {
        List<String> items = new ArrayList<>();
        for (ClientInvoiceItem item : clientInvoiceItems) {
            if (item.checked) {
                items.add(item.invoice.documentNr);
            }
        }
        return items;
    }

    /**
     * This only turns matching items on; it never unchecks the others, and it does not set
     * fulfilledSum or call the listener. Empty input changes nothing.
     */
    public void setCheckedClientInvoices(Collection<String> invoices) {
        if (Utils.isCollectionEmpty(invoices)) return;
        for (ClientInvoiceItem item : clientInvoiceItems) {
            if (invoices.contains(item.invoice.documentNr)) {
                item.checked = true;
            }
        }
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public int getCount() {
        return clientInvoiceItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ClientInvoiceItem getItem(int position) {
        return clientInvoiceItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolder holder;

        // A recycled row reuses the holder stored in its tag, so views are only looked up when a
        // row is first inflated.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_client_invoice, parent, false);
            holder = new ViewHolder();
            holder.prepare(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final ClientInvoiceItem clientInvoiceItem = getItem(position);
        final ClientInvoice invoice = clientInvoiceItem.invoice;
        StringBuilder text = new StringBuilder();

        // Builds "created  |  documentNr  |  divisionId", leaving out the date part and the
        // division part when they are missing.
        if( invoice.created != null)
        {
        	text.append(df.format(invoice.created) + "  |  ");
        }
        text.append(invoice.documentNr);
        if (!Utils.isStringEmpty(invoice.divisionId)) {
            text.append("  |  " + invoice.divisionId);
        }
        holder.title.setText(text);

        // These defaults are shown when there is no leftToPay. The second price and the sum are
        // then hidden anyway.
        String price = "0.00";
        String price2 = "0.00";
        String sum = "0.00";
        if (invoice.leftToPay != null) {
            price = Utils.getInstance().formatPrice(invoice.leftToPay);
            if (clientInvoiceItem.fulfilledSum != null) {
                // compareTo ignores scale, so 100.0 and 100.00 count as equal. Example: leftToPay
                // 100 and fulfilledSum 40 show 100, minus 40, equals 60. Once the values are
                // equal, as after checking, only the first price stays visible.
                if(clientInvoiceItem.fulfilledSum.compareTo(invoice.leftToPay)!=0) {
                    price2 = Utils.getInstance().formatPrice(clientInvoiceItem.fulfilledSum);

                    BigDecimal sum1 = invoice.leftToPay.subtract(clientInvoiceItem.fulfilledSum);

                    sum = Utils.getInstance().formatPrice(sum1);
                    showFullPriceView(holder, true);
                }  else {
                    showFullPriceView(holder, false);
                }
            } else {
                showFullPriceView(holder, false);
            }
        } else {
            showFullPriceView(holder, false);
        }

        holder.price.setText(price);
        holder.price2.setText(price2);
        holder.sum.setText(sum);

        ViewUtils.setVisibility(holder.payUntil, invoice.payUntil != null);
        // The text is always reset, so a recycled row does not keep the previous invoice's date.
        StringBuilder payUntilStr = new StringBuilder("");
        if (invoice.payUntil != null) {
            payUntilStr.append(df.format(invoice.payUntil));
        }
        holder.payUntil.setText(payUntilStr.toString());

        // The old listener is detached before setChecked. Otherwise binding a recycled row would
        // fire the listener of the row's previous item and change that item's checked state.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(clientInvoiceItem.checked);
        if (checkable) {
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clientInvoiceItem.checked = isChecked;
                    onCheckedInvoicesChanged(clientInvoiceItem);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling setChecked here also fires the checkbox listener set above. The
                    // item's state is then read back from the checkbox.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    clientInvoiceItem.checked = holder.checkBox.isChecked();
                    onCheckedInvoicesChanged(clientInvoiceItem);
                }
            });
        }
        ViewUtils.setVisibility(holder.checkBox, checkable);

        // The comparison is strict, so a pay-until date equal to the visit date keeps the normal
        // background.
        if (visitDate != null && invoice.payUntil != null && invoice.payUntil.compareTo(visitDate) < 0) {
            // Payment until before visit date
            view.setBackgroundResource(R.drawable.selector_blocked_item);
        } else {
            view.setBackgroundResource(R.drawable.v3_list_foreground_selector);
        }
        view.setClickable(checkable);
        // Rows that cannot be checked lose their background entirely, which overrides the drawable
        // chosen above.
        if (!checkable) {
            view.setBackground(null);
        }

        return view;
    }

    /**
     * The minus sign, the sum sign, the second price and the difference are always shown or hidden
     * together.
     */
    private void showFullPriceView(ViewHolder holder, boolean showTotalPrice) {
        ViewUtils.setVisibility(holder.minusSign, showTotalPrice);
        ViewUtils.setVisibility(holder.sumSign, showTotalPrice);
        ViewUtils.setVisibility(holder.price2, showTotalPrice);
        ViewUtils.setVisibility(holder.sum, showTotalPrice);
    }

    /**
     * Every item is recomputed, not just the one that changed. Example: checked items with
     * leftToPay 100 and 25.50 give 125.50, and a checked item with null leftToPay adds nothing.
     * notifyDataSetChanged rebinds the rows so their price breakdown matches the new fulfilledSum
     * values.
     */
    private void onCheckedInvoicesChanged(ClientInvoiceItem currentInvoiceItem) {
        BigDecimal sum = BigDecimal.ZERO;

        for (ClientInvoiceItem item : clientInvoiceItems) {
            if (item.checked) {
                item.fulfilledSum = item.invoice.leftToPay;
                if (item.invoice.leftToPay != null) {
                    sum = sum.add(item.invoice.leftToPay);
                }
            } else {
                item.fulfilledSum = null;
            }
        }

        notifyDataSetChanged();
        if (onClientInvoiceCheckedListener == null) return;

        onClientInvoiceCheckedListener.onClientInvoiceCheckedListener(currentInvoiceItem.invoice, sum);
    }

    private static class ViewHolder {
        TextView title;
        CheckBox checkBox;
        TextView price;
        TextView price2;
        TextView sum;
        TextView payUntil;
        View minusSign;
        View sumSign;

        void prepare(View view) {
            title = (TextView) view.findViewById(R.id.title);
            checkBox = (CheckBox) view.findViewById(R.id.check_box);
            payUntil = (TextView) view.findViewById(R.id.payuntil);
            price = (TextView) view.findViewById(R.id.price);
            price2 = (TextView) view.findViewById(R.id.price2);
            sum = (TextView) view.findViewById(R.id.sum);
            minusSign = view.findViewById(R.id.pricedivider);
            sumSign = view.findViewById(R.id.sumdivider);
        }

    }


    /**
     * When several checked items share a documentNr, the last one's fulfilledSum wins. The checked
     * list must not be null. Each invoice is compared with every checked item, so the cost grows
     * with both sizes.
     */
    public static List<ClientInvoiceItem> generateItems(final Collection<ClientInvoice> clientInvoices,
                                                   final List<ClientInvoiceItem> checkedClientInvoiceItems) {
        if (Utils.isCollectionEmpty(clientInvoices)) return new ArrayList<>(0);
        List<ClientInvoiceItem> result = new ArrayList<>(clientInvoices.size());

        for (ClientInvoice clientInvoice : clientInvoices) {
            ClientInvoiceItem items = new ClientInvoiceItem();
            items.invoice = clientInvoice;
            for (ClientInvoiceItem checkedItem : checkedClientInvoiceItems) {
                if (checkedItem.invoice.documentNr.equals(items.invoice.documentNr)) {
                    items.checked = true;
                    items.fulfilledSum = checkedItem.fulfilledSum;
                }
            }

            result.add(items);
        }

        return result;
    }

}
