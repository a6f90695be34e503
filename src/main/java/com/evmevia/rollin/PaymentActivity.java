package com.evmevia.rollin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.models.Payment;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows the detail of one past payment, passed as the Gson JSON of a Payment in the "payment"
 * extra.
 */
public class PaymentActivity extends AppCompatActivity {

    private final NumberFormat format = new DecimalFormat("$###,###");
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM yyyy, hh:mmaa", Locale.getDefault());

    private Payment payment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        payment = new Gson().fromJson(getIntent().getStringExtra("payment"), Payment.class);
        if (payment == null) {
            finish();
            return;
        }

        fillPayment();
    }

    private void fillPayment() {
        TextView statusTv = (TextView) findViewById(R.id.payment_status_tv);
        // Same colours as the payment list.
        if (payment.status != null) {
            switch (payment.status) {
                case "Aceptada":
                    statusTv.setTextColor(Color.GREEN);
                    break;
                case "Pendiente":
                    statusTv.setTextColor(Color.DKGRAY);
                    break;
                case "Rechazada":
                    statusTv.setTextColor(Color.RED);
                    break;
            }
        }
        setText(R.id.payment_status_tv, payment.status);

        TextView dateTv = (TextView) findViewById(R.id.payment_date_tv);
        try {
            if (payment.paymentDate == null) {
                throw new ParseException("No payment date", 0);
            }
            dateTv.setText(dateFormatTo.format(dateFormatFrom.parse(payment.paymentDate)));
        } catch (ParseException e) {
            dateTv.setText(R.string.date_format_error);
        }

        setText(R.id.payment_description_tv, payment.description);
        setText(R.id.payment_value_tv, format.format(payment.value));
        setText(R.id.payment_base_tv, format.format(payment.base));
        setText(R.id.payment_iva_tv, format.format(payment.iva));
        setText(R.id.payment_bill_tv, payment.bill);
        setText(R.id.payment_reference_tv, payment.reference);
        setText(R.id.payment_authorization_tv, payment.authorization);
        setText(R.id.payment_response_tv, payment.response);

        ImageView franchiseImg = (ImageView) findViewById(R.id.payment_franchise_img);
        TextView cardNumberTv = (TextView) findViewById(R.id.payment_card_number_tv);
        // A null className is a cash payment, as in the payment list.
        if (payment.className != null) {
            switch (payment.className) {
                case "VISA":
                    franchiseImg.setImageResource(R.drawable.visa);
                    break;
                case "AMEX":
                    franchiseImg.setImageResource(R.drawable.amex);
                    break;
                case "MASTER":
                    franchiseImg.setImageResource(R.drawable.mastercard);
                    break;
                case "Diners":
                    franchiseImg.setImageResource(R.drawable.diners);
                    break;
                default:
                    franchiseImg.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
            cardNumberTv.setText(payment.cardNumber);
        } else {
            franchiseImg.setImageDrawable(new ColorDrawable(Color.WHITE));
            cardNumberTv.setText(R.string.cash_payment);
        }
    }

    /**
     * Missing values are shown as a dash.
     */
    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value == null || value.isEmpty() ? "-" : value);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
