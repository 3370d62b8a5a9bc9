/*
 * Wraps an already inflated sales-history row and keeps its order date, order quantity, client
 * stock, invoice date, invoice quantity and price text views. The constructor does the lookups
 * straight away, so the view passed in must already contain those ids.
 */
package net.jalraro.eorder2.viewholder;

import android.view.View;
import android.widget.TextView;

import net.jalraro.eorder2.R;

public class HistorySaleRowViewHolder {

    public View main;

    public TextView orderDate;

    public TextView orderQuantity;

    public TextView clientStock;

    public TextView invoiceDate;

    public TextView invoiceQuantity;

    public TextView price;

    /**
     * main is kept as given, and a null view makes the lookups that follow throw
     * NullPointerException.
     */
    public HistorySaleRowViewHolder(View main){
        this.main = main;
        prepareHistorySalesFirstItemViews();
    }

    private void prepareHistorySalesFirstItemViews(){
        orderDate = (TextView) main.findViewById(R.id.tv_date);

        orderQuantity = (TextView) main.findViewById(R.id.tv_quantity);

        clientStock = (TextView) main.findViewById(R.id.tv_client_stock);

        invoiceDate = (TextView) main.findViewById(R.id.tv_invoice_date);

        invoiceQuantity = (TextView) main.findViewById(R.id.tv_invoice_quantity);

        price = (TextView) main.findViewById(R.id.tv_price);
    }
}
