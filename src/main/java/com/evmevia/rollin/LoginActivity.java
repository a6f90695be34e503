package com.evmevia.rollin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.DebugUtils;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Entry screen without a session. From here the user logs in with the phone (SMS code), signs up
 * with the phone, signs up or logs in with Facebook, or asks for a password reset e-mail.
 */
public class LoginActivity extends AppCompatActivity implements Validator.ValidationListener, InternetErrorInterface {

    /**
     * Same rule as the Facebook sign-up: exactly ten digits.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    @Pattern(regex = "^\\d{10}$", messageResId = R.string.invalid_phone)
    private EditText loginEtPhone;
    private Button loginBtnLogin;
    private Button loginBtnRegister;
    private Button loginBtnFacebook;
    private Button loginBtnForgot;
    private ProgressBar loginPgrBar;

    private Validator validator;
    /**
     * Which phone button started the validation: true for sign-up, false for login.
     */
    private boolean registerSelected;

    private AuthService authService;
    private PassenService passenService;
    private Cancelable task;

    private CallbackManager callbackManager;
    private GraphRequestAsyncTask getMeTask;

    // Facebook data of the login in course, handed to FBRegisterActivity for unknown users
    private String fbId;
    private String fbToken;
    private String fbFirstName;
    private String fbLastName;
    private String fbEmail;
    private String fbPicture;
    private String fbProfile;

    /**
     * The phone belongs to a user: the SMS code screen finishes the login.
     */
    private final PassenRollinResponse phoneSearchResponse = new PassenRollinResponse() {
        @Override
        public void successResponse(Rolli rolli) {
            setReadyState();
            Intent intent = new Intent(LoginActivity.this, SMSLoginActivity.class);
            intent.putExtra("user_email", rolli.email);
            intent.putExtra("user_first_name", rolli.first_name);
            startActivity(intent);
        }
    };

    /**
     * The SMS code was sent: the next screen validates it and goes on to the sign-up form.
     */
    private final SimpleRollinResponse phoneRegisterResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            setReadyState();
            Intent intent = new Intent(LoginActivity.this, SMSRegisterActivity.class);
            intent.putExtra("phone", loginEtPhone.getText().toString());
            startActivity(intent);
        }
    };

    private final SimpleRollinResponse resetEmailResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            setReadyState();
            Toast.makeText(LoginActivity.this,
                    "Te enviamos un correo con las instrucciones para restablecer tu contraseña.",
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Facebook login of a known user: the session is saved and the main screen replaces this task.
     */
    private final CredentialRollinResponse loginCallBack = new CredentialRollinResponse() {
        @Override
        public void successResponse(Credential credential) {
            setReadyState();
            authService.save(credential);
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    /**
     * INVALID_CREDENTIALS means the Facebook account has no user yet, so the sign-up goes on with
     * the Facebook data. Any other error ends the Facebook session.
     */
    private final InternetErrorInterface facebookLoginError = new InternetErrorInterface() {
        @Override
        public void responseError(String errorCode, Object details) {
            setReadyState();
            String code = errorCode != null ? errorCode : "";
            switch (code) {
                case "INVALID_CREDENTIALS":
                    openFacebookRegister();
                    return;
                case "MUST_LOGIN_NORMAL":
                    Toast.makeText(LoginActivity.this, R.string.must_login_normal, Toast.LENGTH_LONG).show();
                    break;
                default:
                    MessageUtils.showErrorMessage(LoginActivity.this, errorCode, details);
            }
            LoginManager.getInstance().logOut();
        }
    };

    private final FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            final AccessToken accessToken = loginResult.getAccessToken();
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (response.getError() != null || object == null) {
                        setReadyState();
                        Toast.makeText(LoginActivity.this,
                                response.getError() != null ? response.getError().getErrorMessage() : getString(R.string.internal_error),
                                Toast.LENGTH_LONG).show();
                        LoginManager.getInstance().logOut();
                        return;
                    }

                    fbId = object.optString("id", accessToken.getUserId());
                    fbToken = accessToken.getToken();
                    fbFirstName = object.optString("first_name", "");
                    fbLastName = object.optString("last_name", "");
                    fbEmail = object.optString("email", "");
                    fbProfile = object.optString("link", null);
                    fbPicture = null;
                    JSONObject picture = object.optJSONObject("picture");
                    if (picture != null && picture.optJSONObject("data") != null) {
                        fbPicture = picture.optJSONObject("data").optString("url", null);
                    }

                    // A known user logs in with the Facebook id and token
                    task = authService.loginWithFacebook(fbId, fbToken, facebookLoginError, loginCallBack);
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,first_name,last_name,email,link,picture.type(large)");
            request.setParameters(parameters);
            getMeTask = request.executeAsync();
        }

        @Override
        public void onCancel() {
            setReadyState();
        }

        @Override
        public void onError(FacebookException error) {
            setReadyState();
            Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginEtPhone = (EditText) findViewById(R.id.login_main_et_phone);
        loginBtnLogin = (Button) findViewById(R.id.login_main_btn_login);
        loginBtnRegister = (Button) findViewById(R.id.login_main_btn_register);
        loginBtnFacebook = (Button) findViewById(R.id.login_main_btn_facebook);
        loginBtnForgot = (Button) findViewById(R.id.login_main_btn_forgot);
        loginPgrBar = (ProgressBar) findViewById(R.id.login_main_pgbar);

        validator = new Validator(this);
        validator.setValidationListener(this);

        authService = AuthService.getInstance();
        passenService = new PassenService(this);
    }

    /**
     * SMSLoginActivity opens MainActivity over this screen. Once a session exists, coming back
     * here closes it instead of asking for a login again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (authService.hasValidCredentials()) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login screen reports back through the callback manager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager);
        }
        if (getMeTask != null) {
            getMeTask.cancel(true);
        }
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    //--------------------------------------------------------------------------------------------//
    //  Layout events
    //--------------------------------------------------------------------------------------------//

    public void phoneLoginEvent(View view) {
        NavigationUtils.hideKeyboard(this);
        registerSelected = false;
        validator.validate();
    }

    public void phoneRegisterEvent(View view) {
        NavigationUtils.hideKeyboard(this);
        registerSelected = true;
        validator.validate();
    }

    public void facebookEvent(View view) {
        // Set up on first use, so the phone paths never depend on the Facebook SDK.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        }
        setLoadingState();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * Asks for the e-mail of the account and sends the reset link to it.
     */
    public void forgotPasswordEvent(View view) {
        final EditText emailInput = new EditText(this);
        emailInput.setHint("Correo electrónico");
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        new AlertDialog.Builder(this)
                .setTitle("Restablecer contraseña")
                .setMessage("Escribe el correo de tu cuenta y te enviaremos un enlace para restablecer tu contraseña.")
                .setView(emailInput)
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailInput.getText().toString().trim();
                        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            Toast.makeText(LoginActivity.this, R.string.invalid_email, Toast.LENGTH_LONG).show();
                            return;
                        }
                        setLoadingState();
                        task = authService.sendResetEmail(email, LoginActivity.this, resetEmailResponse);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    //--------------------------------------------------------------------------------------------//
    //  Validation
    //--------------------------------------------------------------------------------------------//

    @Override
    public void onValidationSucceeded() {
        setLoadingState();
        String phone = loginEtPhone.getText().toString();
        if (registerSelected) {
            task = passenService.phoneRegistration(phone, phoneRegisterResponse);
        } else {
            task = passenService.phoneSearch(phone, phoneSearchResponse);
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        setReadyState();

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

    @Override
    public void responseError(String errorCode, Object details) {
        setReadyState();

        if ("INVALID_CREDENTIALS".equals(errorCode)) {
            Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, DebugUtils.parseError(errorCode, details), Toast.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------------------------//
    //  Helpers
    //--------------------------------------------------------------------------------------------//

    private void openFacebookRegister() {
        Intent intent = new Intent(this, FBRegisterActivity.class);
        intent.putExtra("first_name", fbFirstName);
        intent.putExtra("last_name", fbLastName);
        intent.putExtra("email", fbEmail);
        intent.putExtra("facebook_picture", fbPicture);
        intent.putExtra("facebook_user_id", fbId);
        intent.putExtra("facebook_profile", fbProfile);
        intent.putExtra("facebook_access_token", fbToken);
        startActivity(intent);
    }

    private void setLoadingState() {
        loginPgrBar.setVisibility(View.VISIBLE);
        loginBtnLogin.setEnabled(false);
        loginBtnRegister.setEnabled(false);
        loginBtnFacebook.setEnabled(false);
        loginBtnForgot.setEnabled(false);
    }

    private void setReadyState() {
        loginPgrBar.setVisibility(View.INVISIBLE);
        loginBtnLogin.setEnabled(true);
        loginBtnRegister.setEnabled(true);
        loginBtnFacebook.setEnabled(true);
        loginBtnForgot.setEnabled(true);
    }
}
