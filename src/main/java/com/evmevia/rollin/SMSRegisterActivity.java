/*
 * Screen where the user enters a four-digit SMS code. Tapping the send control runs Saripaar
 * validation. A valid code is sent through PassenService, and on success RegisterActivity opens
 * with the phone number from the launching intent plus the typed code. While a request is pending
 * the progress bar shows and both buttons are disabled, and every outcome re-enables them. The
 * activity implements InternetErrorInterface and passes itself to the PassenService constructor;
 * responseError shows request failures.
 */
package com.evmevia.rollin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.List;

public class SMSRegisterActivity extends AppCompatActivity implements Validator.ValidationListener, InternetErrorInterface{

    /**
     * Saripaar rejects an empty field with field_empty and anything that is not exactly four
     * digits with invalid_code: "1234" passes, while "123" or "12345" fails.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    @Pattern(regex = "^\\d{4}$", messageResId = R.string.invalid_code)
    private EditText regETCode;
    private Button regBtnSend;
    private ProgressBar regPgrBar;
    private Button regBtnSendAgain;
    private Validator validator;
    private PassenService regService;
    /**
     * Handle returned by the service for the latest request; each submission replaces it.
     */
    private Cancelable task;
    /**
     * Read from the "phone" extra in onCreate and only forwarded to RegisterActivity; it is null
     * if the launcher did not set that extra.
     */
    private String regPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsregister);
        regETCode = (EditText) findViewById(R.id.smsval_et_code);
        regBtnSend = (Button) findViewById(R.id.smsval_btn_send);
        regPgrBar = (ProgressBar) findViewById(R.id.smsval_pgbar);
        regBtnSendAgain = (Button) findViewById(R.id.smsval_btn_send_again);
        TextView tvHi = (TextView) findViewById(R.id.smsval_tv_hi);
        TextView tvWelcome = (TextView) findViewById(R.id.smsval_tv_welcome);
        TextView tvCode = (TextView) findViewById(R.id.smsval_tv_code);
        // typeface
        Typeface hn_light = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_light);
        regETCode.setTypeface(hn_light);
        tvCode.setTypeface(hn_light);
        regBtnSendAgain.setTypeface(hn_light);
        Typeface hn_condensed = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_condensed);
        tvHi.setTypeface(hn_condensed);
        tvWelcome.setTypeface(hn_condensed);
        regBtnSend.setTypeface(hn_condensed);
        //Validator setup
        validator = new Validator(this);
        validator.setValidationListener(this);
        // The extra must be read here, before any request completes, because successResponse
        // relies on this field.
        regPhone = getIntent().getStringExtra("phone");
    }

    @Override
    public void onValidationSucceeded()
    {    // Do whatever you need to do when form is valid
        // let's trigger a loading state
        setLoadingState();
        // The service is built on the first valid submission and reused for later retries.
        if (regService == null) {
            regService = new PassenService(SMSRegisterActivity.this);
        }
        // Only the typed code is sent; success arrives in phoneRegResponse below.
        task = regService.validateSMSRegistration(regETCode.getText().toString(), phoneRegResponse);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors)
    {   // Display error messages ;)
        // let's bring the button back to ready state so the user can try again
        setReadyState();
        // A failed EditText rule shows inline on that field; any other view falls back to a long
        // toast.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * validate() reports through onValidationSucceeded or onValidationFailed, so the loading state
     * is set only once the input has passed.
     */
    public void validateSMSEvent(View view) {// this will validate the form using Saripaar
        NavigationUtils.hideKeyboard(SMSRegisterActivity.this);//hide keyboard
        validator.validate();
    }

    /**
     * Paired with setReadyState; every path that calls this must later reach setReadyState, or the
     * buttons stay disabled.
     */
    private void setLoadingState() {
        regPgrBar.setVisibility(View.VISIBLE);
        regBtnSend.setEnabled(false);
        regBtnSendAgain.setEnabled(false);
    }

    private void setReadyState() {
        regPgrBar.setVisibility(View.INVISIBLE);
        regBtnSend.setEnabled(true);
        regBtnSendAgain.setEnabled(true);
    }

    private final SimpleRollinResponse phoneRegResponse = new SimpleRollinResponse() {

        @Override
        public void successResponse() {
            setReadyState();
            // The code is passed on again alongside the phone, so the next screen receives both
            // values the server accepted.
            Intent i = new Intent(SMSRegisterActivity.this, RegisterActivity.class);
            i.putExtra("phone", regPhone);
            i.putExtra("code", regETCode.getText().toString());
            startActivity(i);
        }

    };

    @Override
    public void responseError(String errorCode, Object details) {
        setReadyState();
        // INVALID_CREDENTIALS gets its own string; every other code goes to the shared error
        // display.
        if(errorCode.equals("INVALID_CREDENTIALS")){
            Toast.makeText(SMSRegisterActivity.this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
        }else{
            MessageUtils.showErrorMessage(SMSRegisterActivity.this, errorCode, details);
        }
    }
}
