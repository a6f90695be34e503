/*
 * Final step of Facebook sign-up, chaining several requests in a fixed order. The user enters a
 * four-digit SMS code and must turn on the terms switch. The code is then checked with
 * PassenService, and a registration is sent using profile data from the launching intent. Next
 * comes an AuthService Facebook login. If a picture URL was supplied, Picasso downloads it, a
 * worker thread saves and uploads it, and MainActivity opens. Each callback fills or reads shared
 * fields (fbId, fbToken, fbPicture, regService, task), so later steps depend on the earlier ones
 * having run.
 */
package com.evmevia.rollin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.adapters.ImageAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.ImageAdapterListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.facebook.login.LoginManager;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Pattern;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SMSRegisterValidationActivity extends AppCompatActivity implements Validator.ValidationListener, InternetErrorInterface {

    /**
     * Same rule as the plain SMS screen: exactly four digits are required, for example "1234".
     */
    @NotEmpty(messageResId = R.string.field_empty)
    @Pattern(regex = "^\\d{4}$", messageResId = R.string.invalid_code)
    private EditText regETCode;
    private Button regBtnSend;
    private ProgressBar regPgrBar;
    private Switch regSwitch;
    private Button regBtnSendAgain;
    private Validator validator;
    private PassenService regService;
    private Cancelable task;
    /**
     * Holds the downloaded profile picture; getAttachments reads it back for the upload.
     */
    private ImageAdapter adapter;
    /**
     * Handle for the photo upload started from the download thread.
     */
    private Cancelable attachmentTask;

    private AuthService authService;
    /**
     * These three are copied from the intent in phoneRegResponse. registerCallback later reads the
     * id and token, and loginCallBack reads the picture URL.
     */
    private String fbId;
    private String fbToken;
    private String fbPicture;
    /**
     * The field keeps the Target strongly reachable, because Picasso holds targets only weakly and
     * a local one could be collected before the download finishes.
     */
    private Target profileTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsregister_validation);
        regETCode = (EditText) findViewById(R.id.smsreg_et_code);
        regBtnSend = (Button) findViewById(R.id.smsreg_btn_send);
        regPgrBar = (ProgressBar) findViewById(R.id.smsreg_pgbar);
        regSwitch = (Switch) findViewById(R.id.fbreg_switch);
        regBtnSendAgain = (Button) findViewById(R.id.smsreg_btn_send_again);
        TextView tvHi = (TextView) findViewById(R.id.smsreg_tv_usernames);
        TextView tvCode = (TextView) findViewById(R.id.smsreg_tv_code);
        // typeface
        Typeface hn_light = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_light);
        regETCode.setTypeface(hn_light);
        tvCode.setTypeface(hn_light);
        regBtnSendAgain.setTypeface(hn_light);
        Typeface hn_condensed = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_condensed);
        tvHi.setTypeface(hn_condensed);
        regBtnSend.setTypeface(hn_condensed);
        //Validator setup
        validator = new Validator(this);
        validator.setValidationListener(this);
        Intent i = getIntent();
        // A missing extra concatenates as the text "null" in the greeting.
        String usernames = i.getStringExtra("first_name") + " " + i.getStringExtra("last_name");
        tvHi.setText("¡Casi listo, "+usernames+"!");
        // auth instance
        authService = AuthService.getInstance();
        // remove tokens and other data
        LoginManager.getInstance().logOut();
        authService.save(null);

        // The listener methods are empty. Images reach this adapter only through addImage on the
        // download thread.
        adapter = new ImageAdapter(this.getApplicationContext(), new ImageAdapterListener() {
            @Override
            public void addImage() {
            }

            @Override
            public void changeImage(int position) {
            }

            @Override
            public void deleteImage(int position) {
            }
        }, 1);

    }

    @Override
    public void onValidationSucceeded()
    {    // Do whatever you need to do when form is valid
        // The terms switch is checked before any request. If it is off, a toast appears and no
        // loading state is set, so the buttons stay usable.
        if(this.regSwitch.isChecked()){
            // let's trigger a loading state
            setLoadingState();
            // regService is created here and later callbacks reuse it, so every later step runs
            // only after this branch.
            if (regService == null) {
                regService = new PassenService(SMSRegisterValidationActivity.this);
            }
            task = regService.validateSMSRegistration(regETCode.getText().toString(), phoneRegResponse);
        }else{
            Toast.makeText(this, "Debes aceptar los términos y condiciones.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors)
    {   // Display error messages ;)
        // let's bring the button back to ready state so the user can try again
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

    public void registerEvent(View view) {// this will validate the form using Saripaar
        NavigationUtils.hideKeyboard(SMSRegisterValidationActivity.this);//hide keyboard
        validator.validate();
    }

    public List<Attachment> getAttachments(){
        return this.adapter.getImages();
    }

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
            // The loading state is kept on here because a second request follows at once. The
            // document type is fixed to "CC", and the phone comes from the intent extra, not from
            // this screen.
            Intent i = getIntent();
            fbId = i.getStringExtra("facebook_user_id");
            fbToken = i.getStringExtra("facebook_access_token");
            fbPicture = i.getStringExtra("facebook_picture");
            task = regService.registerWithFacebook(i.getStringExtra("first_name"), i.getStringExtra("last_name"), i.getStringExtra("email"), i.getStringExtra("phone"), "CC", i.getStringExtra("facebook_user_id"), i.getStringExtra("facebook_profile"), registerCallback);
        }

    };

    private final SimpleRollinResponse registerCallback = new SimpleRollinResponse() {

        @Override
        public void successResponse() {
            // The buttons are re-enabled before the login request starts, while the login is still
            // running.
            setReadyState();
                task = authService.loginWithFacebook(fbId, fbToken, new InternetErrorInterface() {

                    @Override
                    public void responseError(String errorCode, Object details) {
                        // MUST_LOGIN_NORMAL gets a dedicated message and any other code uses the
                        // shared display. Every login error also logs out of the Facebook SDK.
                        switch(errorCode) {
                            case "MUST_LOGIN_NORMAL":
                                Toast.makeText(SMSRegisterValidationActivity.this, R.string.must_login_normal, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                MessageUtils.showErrorMessage(SMSRegisterValidationActivity.this, errorCode, details);
                        }
                        LoginManager.getInstance().logOut();
                    }
                }, loginCallBack);
        }
    };

    private final CredentialRollinResponse loginCallBack = new CredentialRollinResponse() {

        @Override
        public void successResponse(Credential response) {
            setReadyState();
            // The credential is stored before the picture download; without a picture, or if the
            // download fails, MainActivity is opened without uploading one.
            authService.save(response);
            // Without a picture URL the success step is called directly, so MainActivity opens
            // with no upload.
            if (fbPicture == null) {
                profileImageResponse.successResponse();
            } else {
                RequestCreator creator = Picasso.with(getApplicationContext()).load(fbPicture);
                profileTarget = picassoImageTarget(getApplicationContext(), "imageDir", "profilepic.jpeg");
                creator.into(profileTarget);
            }
            // The toast appears as soon as the login succeeds, before the picture download or
            // upload has finished.
            Toast.makeText(getApplicationContext(), R.string.fb_success_login, Toast.LENGTH_LONG).show();
        }

    };

    /**
     * Upload failures only re-enable the buttons. The user stays on this screen even though the
     * credential is already saved.
     */
    private final InternetErrorInterface generalAttachmentError = new InternetErrorInterface() {

        @Override
        public void responseError(String errorCode, Object details) {
            setReadyState();
        }
    };

    private final SimpleRollinResponse profileImageResponse = new SimpleRollinResponse() {

        // Last step in every successful chain. finish() removes this screen so back navigation
        // does not return to it.
        @Override
        public void successResponse() {
            setReadyState();
            // GOTO MAIN ACTIVITY
            Intent intent = new Intent(SMSRegisterValidationActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void responseError(String errorCode, Object details) {
        setReadyState();
        if(errorCode.equals("INVALID_CREDENTIALS")){
            Toast.makeText(SMSRegisterValidationActivity.this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
        }else{
            MessageUtils.showErrorMessage(SMSRegisterValidationActivity.this, errorCode, details);
        }
    }

    /**
     * Builds a Picasso target that saves the loaded bitmap into a private app directory, then
     * uploads it.
     */
    private Target picassoImageTarget(Context context, final String imageDir, final String imageName) {
        Log.d("picassoImageTarget", " picassoImageTarget");
        final ContextWrapper cw = new ContextWrapper(context);
        final File directory = cw.getDir(imageDir, Context.MODE_PRIVATE); // path to /data/data/yourapp/app_imageDir
        return new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed download takes the same route as success, so MainActivity opens without
                // a picture.
                profileImageResponse.successResponse();
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso calls onBitmapLoaded on the main thread, so writing the file happens on
                // a new thread; the upload request is also started from that thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        File file = new File(directory, imageName);
                        FileOutputStream fos = null;

                        try {
                            fos = new FileOutputStream(file);
                            // The bitmap is written as PNG, whose lossless format ignores the
                            // quality argument of 100.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        } catch (IOException e) {
                            // Errors are only printed; the log, adapter and upload steps after
                            // this block run either way.
                            e.printStackTrace();
                        } finally {
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.i("image", "image saved to >>>" + file.getAbsolutePath());
                        // The saved file becomes the adapter's image, which getAttachments passes
                        // to the upload below.
                        adapter.addImage(Uri.fromFile(file));
                        // A successful upload reaches profileImageResponse and opens MainActivity;
                        // a failure goes to generalAttachmentError.
                        attachmentTask = regService.uploadFbPhoto(SMSRegisterValidationActivity.this.getContentResolver(), getAttachments(), generalAttachmentError, profileImageResponse);
                    }

                }).start();

            }

        };
    }
}
