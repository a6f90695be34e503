/*
 * Scans a QR code with the back camera and sends the decoded text to RollerService.confirmUser. On
 * success it returns the passenger id to the caller as "passen_id" with RESULT_OK and closes.
 * textRead doubles as the state flag: null means scanning, and non-null means a code was sent and
 * the camera stays off. onResume and onPause touch the camera only while textRead is null. onStop
 * cancels a pending request and resets the screen to scanning.
 */
package com.evmevia.rollin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.DebugUtils;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class QrReaderActivity extends AppCompatActivity
        implements QRCodeReaderView.OnQRCodeReadListener, InternetErrorInterface {

    private QRCodeReaderView qrCodeReaderView;
    private LinearLayout qrReaderLoadingContainer;
    private ProgressBar qrReaderProgress;
    private TextView qrReaderTxLoading;
    private String textRead = null;
    private RollerService service;
    private Cancelable task;

    /**
     * Packs the confirmed passenger's id into the result intent before finishing, so the caller
     * can read it in its result callback.
     */
    private final PassenRollinResponse responseCallback = new PassenRollinResponse() {
        @Override
        public void successResponse(Rolli rolli) {
            Intent result = new Intent();
            result.putExtra("passen_id", rolli.id);
            setResult(Activity.RESULT_OK, result);
            supportFinishAfterTransition();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        qrReaderLoadingContainer = (LinearLayout) findViewById(R.id.qr_reader_loading_container);
        qrReaderProgress = (ProgressBar) findViewById(R.id.qr_reader_progress);
        qrReaderTxLoading = (TextView) findViewById(R.id.qr_reader_tx_loading);

        qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Refocuses every 2000 ms while scanning.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();

        service = new RollerService(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // Called when a QR is decoded
    // "text" : the text encoded in QR
    // "points" : points where QR control points are placed in View
    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        // The camera is stopped first, so the scan ends with this decoded text. The scanner is
        // then swapped for the loading view while confirmUser runs.
        qrCodeReaderView.stopCamera();
        textRead = text;
        qrCodeReaderView.setVisibility(View.INVISIBLE);
        qrReaderLoadingContainer.setVisibility(View.VISIBLE);
        task = service.confirmUser(textRead, responseCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a code has been read, the camera is left off so the loading or error view stays on
        // screen.
        if(textRead == null)
            qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(textRead == null)
            qrCodeReaderView.stopCamera();
    }

    @Override
    protected void onStop() {
        // Runs only when a request is outstanding: it is cancelled and textRead is cleared so the
        // next onResume restarts the camera, and the scanner view is shown again.
        if(task != null) {
            task.cancel(true);
            task = null;
            textRead = null;
            qrReaderLoadingContainer.setVisibility(View.GONE);
            qrCodeReaderView.setVisibility(View.VISIBLE);
        }
        super.onStop();
    }

    @Override
    public void responseError(String action, Object message) {
        // Clearing task keeps onStop from resetting the screen; textRead stays set, so the camera
        // stays off and the error text remains in the loading container.
        task = null;
        qrReaderProgress.setVisibility(View.INVISIBLE);
        qrReaderTxLoading.setText(R.string.qr_send_code_error);
        Snackbar.make(findViewById(R.id.qr_reader_coordinator), DebugUtils.parseError(action, message), Snackbar.LENGTH_LONG).show();

    }
}
