/*
 * Registration form for a new passenger whose phone and code arrive in the launching intent. The
 * register button calls makeRegisterEvent, which runs the Saripaar Validator over the annotated
 * fields. If validation passes and the terms switch is on, PassenService.register is called.
 * registerCallback then logs in through AuthService, and loginCallBack saves the credential and
 * opens MainActivity. Errors from the validator or the server are routed to the TextInputLayout
 * found through each view's tag. setLoadingState and setReadyState switch the controls between
 * busy and editable.
 */
package com.evmevia.rollin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Order;

import java.util.HashMap;
import java.util.List;

public class RegisterActivity extends AppCompatActivity
        implements
        Validator.ValidationListener, InternetErrorInterface {

    // Labels
    @NotEmpty(messageResId = R.string.field_empty)
    @Order(1)
    private TextInputEditText registerIetNames;
    @NotEmpty(messageResId = R.string.field_empty)
    @Order(2)
    private TextInputEditText registerIetLastnames;
    private Spinner registerSpnDocType;
    @Email( messageResId = R.string.invalid_email )
    @Order(3)
    private TextInputEditText registerIetEmail;
    private Switch registerChkTerms;
    private Button registerBtnRegister;
    private ProgressBar registerPgrBar;
    /**
     * Maps server field names to their inputs, so VALIDATION errors from the server can be placed
     * on the matching layout.
     */
    private HashMap<String, EditText> labels;

    private Validator validator;
    private PassenService service;
    private Cancelable task;

    private AuthService authService;

    private String userPhone;
    private String userCode;

    /**
     * After registering, logs in with the entered email and the intent's code. The new task
     * replaces the register task, so onStop-style cancellation would target the login.
     */
    private final SimpleRollinResponse registerCallback = new SimpleRollinResponse() {
        @Override
        public void successResponse() {

            task = authService.login(registerIetEmail.getText().toString(), userCode, RegisterActivity.this, loginCallBack);

        }
    };

    /**
     * Restores the form, stores the returned credential, opens MainActivity and closes this
     * screen.
     */
    private final CredentialRollinResponse loginCallBack = new CredentialRollinResponse() {
        @Override
        public void successResponse(Credential model) {

            // Update current model
            setReadyState();
            authService.save(model);

            NavigationUtils.startActivity(getApplicationContext(), MainActivity.class, true);
            finish();

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        registerPgrBar = (ProgressBar) findViewById(R.id.register_pgbar);
        registerIetNames = (TextInputEditText) findViewById(R.id.register_iet_names);
        registerIetLastnames = (TextInputEditText) findViewById(R.id.register_iet_lastnames);
        registerSpnDocType = (Spinner) findViewById(R.id.register_spn_doc_type);
        registerIetEmail = (TextInputEditText) findViewById(R.id.register_iet_email);
        registerChkTerms = (Switch) findViewById(R.id.register_chk_terms);
        registerBtnRegister = (Button) findViewById(R.id.register_btn_register);


        // Touching the form area hides the soft keyboard. Returning false leaves the event
        // unconsumed.
        findViewById(R.id.register_field_container)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                        View view = getCurrentFocus();
                        if (view != null && imm != null){
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

        Intent intent = getIntent();

        userPhone = intent.getStringExtra("phone");
        userCode = intent.getStringExtra("code");

        labels = new HashMap<>();

        labels.put("first_name", registerIetNames);
        labels.put("last_name", registerIetLastnames);
        labels.put("email", registerIetEmail);

        validator = new Validator(this);
        validator.setValidationListener(this);

        service = new PassenService(this);

        // RESULT_CANCELED is the only result this class sets.
        setResult(Activity.RESULT_CANCELED);

        authService = AuthService.getInstance();
        // Calls save with null before registration; loginCallBack later calls it with the new
        // credential.
        authService.save(null);

    }

    @Override
    public void responseError(String action, Object message) {
        // Controls are re-enabled first. For VALIDATION, each entry is a field name and a message:
        // known fields get the message on the TextInputLayout named by their input's tag, and
        // unknown fields are shown in a snackbar. Other actions go to MessageUtils.
        setReadyState();

        if(action.equals("VALIDATION")) {

            List<String[]> messages = MessageUtils.extractFieldsAndErrors(message);
            for(String[] e : messages) {
                if(labels.containsKey(e[0])) {
                    TextInputLayout til = (TextInputLayout) findViewById(getResources().getIdentifier(labels.get(e[0]).getTag().toString(), "id", getPackageName()));
                    til.setError(e[1]);
                    continue;
                }
                Snackbar.make(findViewById(R.id.register_coordinator), e[1], Snackbar.LENGTH_LONG).show();
            }

        } else {
            MessageUtils.showErrorMessage(this, action, message);
        }
    }

    @Override
    public void onValidationSucceeded() {

        // The terms switch carries no validation annotation, so it is checked here.
        if(registerChkTerms.isChecked()) {

            setLoadingState();

            String email = registerIetEmail.getText().toString();

            // The document type is always "CC", and the username is derived from the email.
            task = service.register(
                    registerIetNames.getText().toString(),
                    registerIetLastnames.getText().toString(),
                    email,
                    userPhone,
                    "CC",
                    createUserNameFromEmail(email),
                    userCode,
                    registerCallback
            );
        } else {
            Toast.makeText(this, "Debes aceptar los términos y condiciones.", Toast.LENGTH_LONG).show();
        }

    }

    private String createUserNameFromEmail(String email) {
        return email.substring(0, email.indexOf("@")).replaceAll("[^\\dA-Za-z ]", "_");
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Only the first failed rule's message is shown per view. Untagged EditTexts get an inline
        // error, other untagged views get a snackbar, and tagged views get the message on the
        // TextInputLayout whose id name is the tag.
        setReadyState();
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getFailedRules().get(0).getMessage(this);

            Object tag = view.getTag();

            if(tag == null) {
                if(view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    Snackbar.make(findViewById(R.id.register_coordinator), message, Snackbar.LENGTH_SHORT).show();
                }
                continue;
            }

            TextInputLayout til = (TextInputLayout) findViewById(getResources().getIdentifier(tag.toString(), "id", getPackageName()));
            til.setError(message);
        }
    }

    /**
     * Takes a View so it fits a click-handler signature, and starts validation, which answers
     * through onValidationSucceeded or onValidationFailed.
     */
    public void makeRegisterEvent(View view) {
        validator.validate();
    }

    /**
     * Disabling the button and the switch keeps a second register request from starting while one
     * is pending.
     */
    private void setLoadingState() {
        registerPgrBar.setVisibility(View.VISIBLE);
        registerChkTerms.setEnabled(false);
        registerBtnRegister.setEnabled(false);
    }

    /**
     * Turning error display off on all three layouts clears messages from an earlier attempt
     * before new errors are set.
     */
    private void setReadyState() {
        TextInputLayout til = (TextInputLayout) findViewById(R.id.register_til_names);
        til.setErrorEnabled(false);
        til = (TextInputLayout) findViewById(R.id.register_til_lastnames);
        til.setErrorEnabled(false);
        til = (TextInputLayout) findViewById(R.id.register_til_email);
        til.setErrorEnabled(false);

        registerPgrBar.setVisibility(View.GONE);
        registerChkTerms.setEnabled(true);
        registerBtnRegister.setEnabled(true);
    }
}
