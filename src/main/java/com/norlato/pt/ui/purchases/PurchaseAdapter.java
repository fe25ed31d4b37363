/*
 * Shows a list of PurchasePair entries in an AdapterView, one TextView per row. Each row reads the
 * SKU's price, converts it from micros to a decimal, formats it as currency with the SKU's
 * currency symbol, and fills a string resource with that price and the item's name. The list is
 * copied when the adapter is built, so later changes to the caller's list do not appear.
 */
package com.norlato.pt.ui.purchases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlato.billing.SkuProduct;
import com.norlato.pt.R;
import com.norlato.purchase.PurchasePair;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class PurchaseAdapter extends BaseAdapter
{
    private List<PurchasePair> items;

    PurchaseAdapter(List<PurchasePair> items)
    {
        // The list is copied into a new ArrayList, so the adapter keeps its own snapshot of the
        // entries.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return this.getProductEntry(position);
    }

    public PurchasePair getProductEntry(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the second row, position 1, gets type 1 and the special layout. Every other
        // position gets type 0 and the default layout.
        return position == 1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
        {
        // A recycled view is reused as it is. The layout is only chosen when a new view has to be
        // inflated.
        TextView view = (TextView) convertView;
        if (view == null)
        {
            int itemViewType = this.getItemViewType(position);
            int resId = itemViewType == 1 ? R.layout.v_purchase_item_special : R.layout.v_purchase_item_default;
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        }

        PurchasePair item = this.getProductEntry(position);

        // Print empty string if there is no data
        if (item == null ||
            item.getSku() == null ||
            item.getItem() == null)
        {
            // An entry that lacks its pair, SKU or item still takes up a row, shown blank.
            view.setText("");
        }
        else
        {
            SkuProduct sku = item.getSku();

            // Set the currency symbol
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            // Only the currency symbol comes from the SKU. The grouping and decimal signs are the
            // default-locale ones from new DecimalFormatSymbols().
            symbols.setCurrencySymbol(sku.getCurrency());
            DecimalFormat formatterDecimal = (DecimalFormat) NumberFormat.getCurrencyInstance();
            formatterDecimal.setDecimalFormatSymbols(symbols);

            // Convert micro to decimal
            BigDecimal decimalPrice = BigDecimal.valueOf(sku.getPrice()).movePointLeft(6);
            // The price is in micros. For example, 4990000 becomes 4.990000 after
            // movePointLeft(6), and is then formatted as currency.
            String price = formatterDecimal.format(decimalPrice.doubleValue());

            // Set the view text
            Context context = parent.getContext();
            String purchaseName = item.getItem().getName();
            // The format resource receives the price first and the item name second.
            String text = context.getString(R.string.purchases_purchase_format, price, purchaseName);

            view.setText(text);
        }

        return view;
    }
}
