/*
 * Shows a commission bill described by the launching intent (status, bill number, description,
 * amount) with a button that opens its payment page in the browser. Each onResume hides the
 * button, shows progress and reloads the profile through RollerService. If the profile still has
 * pendingPayments the button comes back; otherwise goBack becomes true and the screen closes
 * itself. Back presses do nothing until then.
 */
package com.evmevia.rollin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.RollerRollinResponse;
import com.evmevia.rollin.models.Roller;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.services.RollerService;

import java.text.DecimalFormat;

public class CaptainPaymentActivity extends AppCompatActivity implements InternetErrorInterface {

    public String billNumber;
    public Button payBtn;
    public TextView statusTv;
    public ProgressBar loadingIndicator;

    private Cancelable task;
    /**
     * This gates onBackPressed and is set to true only after a profile comes back without pending
     * payments.
     */
    private Boolean goBack;

    private final View.OnClickListener payClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The bill number is appended as a query parameter; for example, bill "123" opens
            // BASE_URL + "api/pay?bill=123".
            String paymentUrl = BuildConfig.BASE_URL + "api/pay?bill=" + billNumber;
            Intent openBrowser = new Intent(Intent.ACTION_VIEW);
            openBrowser.setData(Uri.parse(paymentUrl));
            startActivity(openBrowser);
        }
    };
    private final PassenRollinResponse passenProfileResponse = new PassenRollinResponse() {
        @Override
        public void successResponse(Rolli data) {
            // A non-null pendingPayments means the bill is still due, so the user stays on the pay
            // screen.
            if (data.pendingPayments != null) {
                Log.d("TAG PAY PAY MF", data.pendingPayments.bill);
                goBack = false;
                payBtn.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            } else {
                goBack = true;
                // goBack is set first, so this call really closes the screen.
                onBackPressed();
            }
        }
    };
    private final RollerRollinResponse rollerProfileResponse = new RollerRollinResponse() {
        @Override
        public void successResponse(Roller data) {
            // A Roller is accepted as a Rolli, so one handler serves the profile result.
            passenProfileResponse.successResponse(data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captain_payment);
        Intent notif = getIntent();
        statusTv = findViewById(R.id.payment_status_tv);
        // If the "response" extra is "Pendiente", the payment-due text is shown; any other value
        // shows the payment-being-validated text. A missing extra makes equals throw a
        // NullPointerException.
        String statusText = notif.getStringExtra("response").equals("Pendiente") ?
                "Tienes pendiente el pago de la comisión del último viaje que hiciste." : "Estamos validando tu pago. Por favor intenta más tarde.";
        statusTv.setText(statusText);

        TextView billTv = findViewById(R.id.payment_bill_tv);
        this.billNumber = notif.getStringExtra("bill");
        billTv.setText("Factura: " + billNumber);

        TextView descriptionTv = findViewById(R.id.payment_description_tv);
        descriptionTv.setText("Descripción: " + notif.getStringExtra("description"));

        TextView valueTv = findViewById(R.id.payment_value_tv);
        // The pattern groups thousands and shows no decimals; for example, 15000.4 is shown as
        // "$15,000", with separators following the default locale.
        DecimalFormat df = new DecimalFormat("$###,###");
        // The amount falls back to 0 if the extra is absent.
        float value = notif.getFloatExtra("amount", 0);
        valueTv.setText("Valor: " + df.format(value));

        payBtn = findViewById(R.id.pay_button);
        payBtn.setOnClickListener(payClick);

        loadingIndicator = findViewById(R.id.payment_loading);
        // It stays hidden until onResume starts the reload.
        loadingIndicator.setVisibility(View.GONE);

        // Starting as false blocks back until the first profile check finishes.
        goBack = false;
    }

    @Override
    public void onBackPressed() {
        if (goBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        if (task != null) {
            task.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d("TAG","Update Payment Status");
        // Every return to this screen re-checks the bill, for example after paying in the browser.
        payBtn.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The task is kept so onStop can cancel it.
        task = new RollerService(this).getProfile(rollerProfileResponse);
        super.onResume();
    }

    @Override
    public void responseError(String type, Object errorObject) {
    }
}
