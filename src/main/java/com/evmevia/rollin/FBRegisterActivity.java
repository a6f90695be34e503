/*
 * Finishes a Facebook sign-up by collecting a phone number and requesting SMS registration for it.
 * The launching intent supplies the Facebook profile as extras, which onCreate displays. The flow
 * runs smsRegisterEvent, then Saripaar validation of the annotated phone field, then
 * PassenService.phoneRegistration. successResponse forwards the same profile extras, together with
 * the phone, to SMSRegisterValidationActivity. setLoadingState and setReadyState disable and
 * re-enable the button around the request.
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
import android.widget.ImageView;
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
import com.squareup.picasso.Picasso;

import java.util.List;

public class FBRegisterActivity extends AppCompatActivity implements Validator.ValidationListener, InternetErrorInterface {
    private Validator validator;

    /**
     * Saripaar checks these annotations when validate() runs. The field must be non-empty and
     * exactly ten digits: 0123456789 passes, but 012-345-6789 or nine digits fail with the
     * invalid_phone message.
     */
    @NotEmpty(messageResId = R.string.field_empty)
    @Pattern(regex = "^\\d{10}$", messageResId = R.string.invalid_phone)
    private EditText fbRegEtPhone;
    private Button fbRegBtnValidate;
    private ProgressBar fbRegPgrBar;

    private PassenService regService;

    private Cancelable task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbregister);

        fbRegEtPhone = (EditText) findViewById(R.id.fbreg_et_phone);
        fbRegBtnValidate = (Button) findViewById(R.id.fbreg_btn_validate);
        fbRegPgrBar = (ProgressBar) findViewById(R.id.fbreg_pgbar);
        TextView fullName = (TextView) findViewById(R.id.fbreg_tv_fullname);
        TextView email = (TextView) findViewById(R.id.fbreg_tv_email);
        TextView welcome = (TextView) findViewById(R.id.fbreg_tv_welcome);
        ImageView profilePicture = (ImageView) findViewById(R.id.fbreg_profile_picture);

        Typeface dejavu_book = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_light);
        fbRegEtPhone.setTypeface(dejavu_book);

        Typeface dejavu_condensed = ResourcesCompat.getFont(getApplicationContext(), R.font.hn_condensed);
        fbRegBtnValidate.setTypeface(dejavu_condensed);
        fullName.setTypeface(dejavu_condensed);
        email.setTypeface(dejavu_condensed);
        welcome.setTypeface(dejavu_condensed);

        // The validator scans this activity's annotated fields, and results come back through
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);

        Intent data = getIntent();

        // A missing name extra becomes the text "null" in this concatenation.
        String name = data.getStringExtra("first_name")+" "+data.getStringExtra("last_name");
        String passenEmail = data.getStringExtra("email");
        String pic = data.getStringExtra("facebook_picture");

        fullName.setText(name);
        email.setText(passenEmail);

        // Picasso loads the picture URL asynchronously into the image view; noFade shows it
        // without the fade-in.
        Picasso.with(this).load(pic).noFade().into(profilePicture);
    }

    private void setLoadingState(){
        fbRegPgrBar.setVisibility(View.VISIBLE);
        fbRegBtnValidate.setEnabled(false);
    }

    private void setReadyState(){
        fbRegPgrBar.setVisibility(View.INVISIBLE);
        fbRegBtnValidate.setEnabled(true);
    }

    /**
     * Public with a single View parameter, the signature a click handler declared in the layout
     * needs; hides the keyboard and then starts validation.
     */
    public void smsRegisterEvent(View source){
        NavigationUtils.hideKeyboard(this);
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        setLoadingState();
        // Created on the first valid submit and reused on later ones.
        if(regService == null){
            regService = new PassenService(this);
        }
        task = regService.phoneRegistration(fbRegEtPhone.getText().toString(), phoneRegResponse);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        setReadyState();

        // Each error is shown on its EditText when the view is one, otherwise as a long Toast; the
        // only annotated field here is the phone EditText.
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            // Display error messages ;)
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private final SimpleRollinResponse phoneRegResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // The button is re-enabled before navigating; this activity is not finished, so going
            // back returns to a usable form.
            setReadyState();

            Intent intent = getIntent();

            String firstName = intent.getStringExtra("first_name");
            String lastName = intent.getStringExtra("last_name");
            String email = intent.getStringExtra("email");
            String fbProfilePictureUrl = intent.getStringExtra("facebook_picture");
            String fbId = intent.getStringExtra("facebook_user_id");
            String fbProfileUrl = intent.getStringExtra("facebook_profile");
            String fbToken = intent.getStringExtra("facebook_access_token");

            String phone = fbRegEtPhone.getText().toString();

            // The Facebook extras are copied through unchanged from this activity's intent, with
            // the validated phone added.
            Intent i = new Intent(FBRegisterActivity.this, SMSRegisterValidationActivity.class);

            i.putExtra("facebook_user_id", fbId);
            i.putExtra("facebook_profile", fbProfileUrl);
            i.putExtra("facebook_access_token", fbToken);
            i.putExtra("facebook_picture", fbProfilePictureUrl);
            i.putExtra("first_name", firstName);
            i.putExtra("last_name", lastName);
            i.putExtra("email", email);
            i.putExtra("phone", phone);

            startActivity(i);
        }
    };

    @Override
    public void responseError(String errorCode, Object errorData) {
        // Unlocks the button so the user can retry after the error message.
        setReadyState();
        MessageUtils.showErrorMessage(this, errorCode, errorData);
    }
}
