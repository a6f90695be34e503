/*
 * Verifies the user's phone with a four-digit SMS code typed into four one-character boxes.
 * onCreate shows the formatted phone number and asks PassenService to send the code right away.
 * Text watchers move focus from box to box, and a digit in the last box hides the keyboard and
 * starts validation. A successful validation ends the activity with RESULT_OK. Failures come back
 * through responseError, which re-enables the buttons and reacts to the error code. `task` holds
 * the latest validation or resend request, `task2` holds the first send, and onStop cancels both.
 */
package com.evmevia.rollin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.utils.MessageUtils;

public class SmsValidationActivity extends AppCompatActivity implements InternetErrorInterface {

    private Toolbar smsToolbar;
    private ProgressBar smsPgr;
    private TextView smsDesc;
    private EditText smsTx1;
    private EditText smsTx2;
    private EditText smsTx3;
    private EditText smsTx4;
    private Button smsValidate;
    private Button smsSendAgain;

    private PassenService service;

    /**
     * Holds whichever request was started last by the validate or resend button, so a resend
     * replaces a pending validation here.
     */
    private Cancelable task;
    private Cancelable task2;

    /**
     * Clears a box when it gains focus, so tapping back into a filled box lets the user retype
     * that digit instead of adding a second one.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if(b){
                ((EditText) view).setText("");
            }
        }
    };

    private final TextWatcher tx1Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Once the box holds exactly one character, focus moves on and the next box is
            // emptied. Clearing a box programmatically leaves its length at 0, so the watcher does
            // not fire again.
            if(editable.length() == 1){
                smsTx2.requestFocus();
                smsTx2.setText("");
            }
        }
    };

    private final TextWatcher tx2Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(editable.length() == 1){
                smsTx3.requestFocus();
                smsTx3.setText("");
            }
        }
    };

    private final TextWatcher tx3Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(editable.length() == 1){
                smsTx4.requestFocus();
                smsTx4.setText("");
            }
        }
    };

    private final TextWatcher tx4Watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            //Nothing to do
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The last digit submits the code without a button tap.
            if(editable.length() == 1){
                hideKeyboardAndValidate();
            }
        }
    };

    /**
     * Success of the automatic first send in onCreate; it only confirms to the user that the SMS
     * was sent.
     */
    private final SimpleRollinResponse smsSentClickListener = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            smsPgr.setVisibility(View.INVISIBLE);
            Snackbar.make(findViewById(R.id.sms_coordinator), R.string.phone_send_again_success, Snackbar.LENGTH_LONG).show();
        }
    };

    private final View.OnClickListener validateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            smsPgr.setVisibility(View.VISIBLE);
            // The button stays disabled while the request runs, and hideKeyboardAndValidate checks
            // this to avoid a second submission.
            view.setEnabled(false);

            String code = smsTx1.getText().toString() + smsTx2.getText().toString() + smsTx3.getText().toString() + smsTx4.getText().toString();

            // Only the combined length is checked. For example, "1", "2", "" and "4" join to
            // "124", which has length 3, so no request is sent and the button is re-enabled with
            // an error snackbar.
            if(code.length() == 4){
                task = service.validatePhone(code, phoneConfirmationCallBack);
            }else{
                smsPgr.setVisibility(View.INVISIBLE);
                view.setEnabled(true);
                Snackbar.make(findViewById(R.id.sms_coordinator), R.string.incorrect_phone_code, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    private final SimpleRollinResponse phoneConfirmationCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            smsPgr.setVisibility(View.INVISIBLE);
            // RESULT_OK tells the calling activity that the phone was verified.
            setResult(RESULT_OK);
            supportFinishAfterTransition();
        }
    };

    private final View.OnClickListener sendAgainClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            smsPgr.setVisibility(View.VISIBLE);
            smsSendAgain.setEnabled(false);

            // Emptying the boxes does not trigger the watchers, because each one acts only when
            // its box's length is 1.
            smsTx1.setText("");
            smsTx2.setText("");
            smsTx3.setText("");
            smsTx4.setText("");

            // A pending validation is cancelled and its button re-enabled, since the old code is
            // no longer useful once a new one is requested.
            if(task != null){
                task.cancel(true);
                smsValidate.setEnabled(true);
            }

            task = service.sendPhoneCode(sendedAgainCallBack);
        }
    };

    private final SimpleRollinResponse sendedAgainCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            smsPgr.setVisibility(View.INVISIBLE);
            smsSendAgain.setEnabled(true);
            Snackbar.make(findViewById(R.id.sms_coordinator), R.string.phone_send_again_success_again, Snackbar.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_validation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        smsToolbar = (Toolbar) findViewById(R.id.sms_toolbar);

        smsPgr = (ProgressBar) findViewById(R.id.sms_pgr);
        smsDesc = (TextView) findViewById(R.id.sms_desc);
        smsTx1 = (EditText) findViewById(R.id.sms_tx_1);
        smsTx2 = (EditText) findViewById(R.id.sms_tx_2);
        smsTx3 = (EditText) findViewById(R.id.sms_tx_3);
        smsTx4 = (EditText) findViewById(R.id.sms_tx_4);
        smsValidate = (Button) findViewById(R.id.sms_validate);
        smsSendAgain = (Button) findViewById(R.id.sms_send_again);

        smsValidate.setOnClickListener(validateClickListener);
        smsSendAgain.setOnClickListener(sendAgainClickListener);

        smsTx1.addTextChangedListener(tx1Watcher);
        smsTx1.setOnFocusChangeListener(focusChangeListener);

        smsTx2.addTextChangedListener(tx2Watcher);
        smsTx2.setOnFocusChangeListener(focusChangeListener);

        smsTx3.addTextChangedListener(tx3Watcher);
        smsTx3.setOnFocusChangeListener(focusChangeListener);

        smsTx4.addTextChangedListener(tx4Watcher);
        smsTx4.setOnFocusChangeListener(focusChangeListener);

        Intent intent = getIntent();

        String cel = MessageUtils.formatPhone(intent.getStringExtra("phone"));

        // The label is placed directly before the formatted number with no separator added in
        // between.
        smsDesc.setText(String.format("%s%s", getString(R.string.phone_sms_label), cel));

        service = new PassenService(this);
        // The first SMS is requested as soon as the screen opens, with no tap needed.
        task2 = service.sendPhoneCode(smsSentClickListener);
    }

    private void hideKeyboardAndValidate(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Validation runs only if the button is enabled. When the button is disabled, a request is
        // already in flight, so typing the last digit again does not send a second one.
        if(smsValidate.isEnabled())
            validateClickListener.onClick(smsValidate);
    }

    @Override
    protected void onStop() {
        // Both requests are cancelled when the screen is no longer visible. The progress bar and
        // buttons are reset so the screen is usable on return, and nothing is re-sent
        // automatically.
        if(task2 != null){
            task2.cancel(true);
        }

        if(task != null){
            task.cancel(true);
        }
        smsPgr.setVisibility(View.INVISIBLE);
        smsValidate.setEnabled(true);
        smsSendAgain.setEnabled(true);
        super.onStop();
    }

    @Override
    public void responseError(String error, Object response) {
        // Every error path first restores the controls, so the user can retry or ask for a new
        // code.
        smsPgr.setVisibility(View.INVISIBLE);
        smsValidate.setEnabled(true);
        smsSendAgain.setEnabled(true);

        switch (error){
            case "BAD_CODE":
                Snackbar.make(findViewById(R.id.sms_coordinator), R.string.sms_bad_code, Snackbar.LENGTH_LONG).show();
                break;
            // Without a phone number the screen cannot work, so it closes without calling
            // setResult, and the caller receives Android's default RESULT_CANCELED.
            case "NO_PHONE":
                Toast.makeText(SmsValidationActivity.this, R.string.no_phone, Toast.LENGTH_LONG).show();
                supportFinishAfterTransition();
                break;
            default:
                // Any other error code is turned into display text by DebugUtils.parseError, which
                // also receives the raw response.
                Snackbar.make(findViewById(R.id.sms_coordinator), DebugUtils.parseError(error, response), Snackbar.LENGTH_LONG).show();
                break;
        }
    }
}
