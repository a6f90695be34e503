/*
 * Displays a growing list of payments. Each row shows a status colored by its value, the payment
 * date in a new pattern, the card brand logo and number or a cash label, the amount, and a
 * description. Pages of payments are appended with setItems. A tap uses the position tag set at
 * bind time to pass the matching Payment to PaymentClickListener.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.PaymentClickListener;
import com.evmevia.rollin.models.Payment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {

    /**
     * Shows whole currency amounts with digit grouping and no decimal places, so fractions are
     * rounded away; with comma grouping, 1234567 prints as $1,234,567.
     */
    private final NumberFormat format = new DecimalFormat("$###,###");
    private final LayoutInflater layoutInflater;
    private final ArrayList<Payment> payments;
    private final PaymentClickListener paymentClickListener;
    private final Context context;

    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * The output pattern has a literal 'de' between the day and the month name; month names and
     * AM/PM markers follow the device locale.
     */
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM yyyy, hh:mmaa", Locale.getDefault());

    public PaymentAdapter(Context context, PaymentClickListener clickListener) {
        this.payments = new ArrayList<>();
        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.paymentClickListener = clickListener;
    }

    /**
     * Appends rather than replaces: with 10 payments held and 5 new ones, rows 10 to 14 are
     * announced as inserted, so existing rows and the scroll position stay put.
     */
    public void setItems(final List<Payment> items) {
        int start = payments.size();
        payments.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ViewHolder viewHolder = new ViewHolder(
                layoutInflater.inflate(R.layout.item_payment, parent, false));
        // One shared listener is set per holder; the row position comes from the tag written at
        // bind time.
        viewHolder.itemView.setOnClickListener(clickListener);
        return viewHolder;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int position = (int) v.getTag();
            paymentClickListener.onPaymentClick(payments.get(position));
        }
    };

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        // The tag is updated on every bind so a recycled view reports its current position.
        holder.itemView.setTag(i);

        Payment p = payments.get(i);
        // p.status must be non-null for the switch. An unmatched status keeps the previous color,
        // but the status text itself is always set below.
        switch(p.status) {
            case "Aceptada":
                holder.itemPaymentStatus.setTextColor(Color.GREEN);
                break;
            case "Pendiente":
                holder.itemPaymentStatus.setTextColor(Color.DKGRAY);
                break;
            case "Rechazada":
                holder.itemPaymentStatus.setTextColor(Color.RED);
                break;
        }
        holder.itemPaymentStatus.setText(p.status);

        try {
            // A payment date that does not match the input pattern shows the date_format_error
            // string instead.
            holder.itemPaymentDate.setText(dateFormatTo.format(dateFormatFrom.parse(p.paymentDate)));
        } catch (ParseException e) {
            holder.itemPaymentDate.setText(context.getString(R.string.date_format_error));
        }

        String className = p.className;
        // A null className is treated as a cash payment: a blank white logo and the cash_payment
        // label instead of a card number.
        if(className != null) {
            switch(className) {
                case "VISA":
                    holder.itemPaymentFranchiseImg.setImageResource(R.drawable.visa);
                    break;
                case "AMEX":
                    holder.itemPaymentFranchiseImg.setImageResource(R.drawable.amex);
                    break;
                case "MASTER":
                    holder.itemPaymentFranchiseImg.setImageResource(R.drawable.mastercard);
                    break;
                case "Diners":
                    holder.itemPaymentFranchiseImg.setImageResource(R.drawable.diners);
                    break;
                // An unknown brand name gets a white placeholder, so a recycled row does not keep
                // the previous logo.
                default:
                    holder.itemPaymentFranchiseImg.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
            holder.itemPaymentCardNumber.setText(p.cardNumber);
        } else {
            holder.itemPaymentFranchiseImg.setImageDrawable(new ColorDrawable(Color.WHITE));
            holder.itemPaymentCardNumber.setText(R.string.cash_payment);
        }

        holder.itemPaymentTxPrice.setText(format.format(p.value));
        holder.itemPaymentTxDesc.setText(p.description);
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView itemPaymentStatus;
        private TextView itemPaymentDate;
        private ImageView itemPaymentFranchiseImg;
        private TextView itemPaymentCardNumber;
        private TextView itemPaymentTxPrice;
        private TextView itemPaymentTxDesc;

        public ViewHolder(final View itemView) {
            super(itemView);
            this.itemPaymentStatus = (TextView) itemView.findViewById(R.id.item_payment_status);
            this.itemPaymentDate = (TextView) itemView.findViewById(R.id.item_payment_date);
            this.itemPaymentFranchiseImg = (ImageView) itemView.findViewById(R.id.item_payment_franchise_img);
            this.itemPaymentCardNumber = (TextView) itemView.findViewById(R.id.item_payment_card_number);
            this.itemPaymentTxPrice = (TextView) itemView.findViewById(R.id.item_payment_tx_price);
            this.itemPaymentTxDesc = (TextView) itemView.findViewById(R.id.item_payment_tx_desc);
        }
    }
}
