/*
 * Displays a QR code for a rollin id taken from the "rollin_id" extra or from saved state. On each
 * start, PassenService is asked to generate a confirmation code. On success, the loading container
 * is hidden and the code text is rendered as a QR bitmap. On error, the loading text is replaced
 * and a snackbar explains the failure. The request is cancelled in onStop.
 */
package com.evmevia.rollin;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CodeRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.others.ConfirmationCode;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.DebugUtils;

import net.glxn.qrgen.android.QRCode;

public class QrGenActivity extends AppCompatActivity implements InternetErrorInterface {

    private LinearLayout qrGenLoadingContainer;
    private ProgressBar qrGenProgress;
    private TextView qrGenTxLoading;
    private ImageView qrGenImg;
    private String rollinId;
    private PassenService service;
    private Cancelable task;
    private final CodeRollinResponse rollinResponse = new CodeRollinResponse() {

        @Override
        public void successResponse(ConfirmationCode model) {
            qrGenLoadingContainer.setVisibility(View.INVISIBLE);
            qrGenImg.setVisibility(View.VISIBLE);
            // The library encodes model.code into a bitmap at its default size.
            qrGenImg.setImageBitmap(QRCode.from(model.code).bitmap());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_gen);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        qrGenLoadingContainer = (LinearLayout) findViewById(R.id.qr_gen_loading_container);
        qrGenProgress = (ProgressBar) findViewById(R.id.qr_gen_progress);
        qrGenTxLoading = (TextView) findViewById(R.id.qr_gen_tx_loading);
        qrGenImg = (ImageView) findViewById(R.id.qr_gen_img);

        service = new PassenService(this);

        // On first creation the id comes from the intent; after recreation it comes from the
        // bundle written in onSaveInstanceState.
        if( savedInstanceState == null){
            rollinId = getIntent().getStringExtra("rollin_id");
        }else{
            rollinId = savedInstanceState.getString("rollin_id");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home :
                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("rollin_id", rollinId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to the screen requests and renders a new code.
        task = service.generateQr(rollinId, rollinResponse);

    }

    @Override
    protected void onStop() {

        // Drops the pending request when the screen is no longer visible; the next onStart issues
        // a new one.
        if(task != null)
            task.cancel(true);
        super.onStop();
    }

    @Override
    public void responseError(String action, Object message) {

        // Only the spinner is hidden; the container stays visible, so the error text takes the
        // place of the loading text.
        qrGenProgress.setVisibility(View.INVISIBLE);
        qrGenTxLoading.setText(R.string.qr_generation_error);

        Snackbar.make(findViewById(R.id.qr_gen_coordinator), DebugUtils.parseError(action, message), Snackbar.LENGTH_LONG).show();

    }
}
