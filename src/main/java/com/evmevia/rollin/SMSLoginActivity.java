/*
 * Handles the code step of an SMS login: the typed four-digit code is validated with Saripaar,
 * then checked through AuthService.smslogin. When that succeeds, loginSMSCallBack logs in with the
 * email from the intent and the same code, and loginCallBack saves the credential, opens
 * MainActivity and finishes. The stored credential is cleared on creation, and each error path
 * re-enables the buttons before showing a message.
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
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.List;

public class SMSLoginActivity extends AppCompatActivity implements Validator.ValidationListener, InternetErrorInterface {

    /**
     * The code must be exactly four digits: 0427 passes, while 427 or 04a7 fail with invalid_code.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    @Pattern(messageResId = R.string.invalid_code, regex = "^\\d{4}$")
    private EditText loginETCode;
    private Button loginBtnLogin;
    private Button loginBtnSendAgain;
    private ProgressBar loginPgrBar;

    private Validator validator;

    /**
     * Taken from the user_email extra and sent with the code in the second login call.
     */
    private String logemail;
    /**
     * Holds only the smslogin request, so that onStop can cancel it.
     */
    private Cancelable task;

    private final SimpleRollinResponse loginSMSCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // The login call is not stored in task, so onStop never cancels it. The screen stays
            // until loginCallBack finishes it, so a failed login can be retried here.
            authService.login(logemail, loginETCode.getText().toString(), SMSLoginActivity.this, loginCallBack);
        }
    };

    private final CredentialRollinResponse loginCallBack = new CredentialRollinResponse() {
        @Override
        public void successResponse(Credential info) {

            // Restores the buttons before the screen leaves for MainActivity.
            setReadyState();
            authService.save(info);
            Intent intent = new Intent(SMSLoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

        }
    };

    private AuthService authService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smslogin);
        Intent intent = getIntent();

        String userFirstNames = intent.getStringExtra("user_first_name");

        Typeface typeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_condensed);

        loginETCode = (EditText) findViewById(R.id.login_et_code);
        loginBtnLogin = (Button) findViewById(R.id.login_btn_login);
        loginBtnSendAgain = (Button) findViewById(R.id.login_btn_send_again);
        loginPgrBar = (ProgressBar) findViewById(R.id.login_pgbar);
        TextView loginTvUserNames = (TextView) findViewById(R.id.login_tv_usernames);
        TextView loginTvWelcomeAgain = (TextView) findViewById(R.id.login_tv_welcome_again);

        loginTvUserNames.setText(userFirstNames);
        loginTvUserNames.setTypeface(typeFace);
        loginTvWelcomeAgain.setTypeface(typeFace);
        loginBtnLogin.setTypeface(typeFace);

        logemail = intent.getStringExtra("user_email");

        validator = new Validator(this);
        validator.setValidationListener(this);
        authService = AuthService.getInstance();
        // Clears any saved credential before this login starts.
        authService.save(null);
    }

    @Override
    protected void onStop() {
        if(task != null) {
            // Cancels the pending code check whenever the screen stops.
            task.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onValidationSucceeded() {
        // The buttons stay disabled until a success or error callback calls setReadyState.
        setLoadingState();
        task = authService.smslogin(loginETCode.getText().toString(), this, loginSMSCallBack);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        setReadyState();

        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Field errors appear on the EditText itself; any other view's error is shown as a
            // toast.
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hides the keyboard, then validates; the outcome arrives in onValidationSucceeded or
     * onValidationFailed.
     */
    public void loginEvent(View view) {
        NavigationUtils.hideKeyboard(this);
        validator.validate();
    }

    private void setLoadingState() {
        loginPgrBar.setVisibility(View.VISIBLE);
        loginBtnLogin.setEnabled(false);
        loginBtnSendAgain.setEnabled(false);
    }

    private void setReadyState() {
        loginPgrBar.setVisibility(View.INVISIBLE);
        loginBtnLogin.setEnabled(true);
        loginBtnSendAgain.setEnabled(true);

    }

    @Override
    public void responseError(String errorCode, Object throwable) {
        // Re-enables the buttons so the user can enter the code again or ask for a new one.
        setReadyState();

        // INVALID_CREDENTIALS gets its own message; every other code goes to MessageUtils together
        // with the error value.
        if(errorCode.equals("INVALID_CREDENTIALS")) {
            Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
        } else {
            MessageUtils.showErrorMessage(this, errorCode, throwable);
        }

    }
}
