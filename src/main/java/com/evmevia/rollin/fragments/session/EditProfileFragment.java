/*
 * Shows a user's profile in an editable form, validates it, sends the edits to the server and
 * then, only if photos were added, replaced or removed, uploads the image list. The profile model
 * comes from getInstance, from saved state, or from a getProfile request made in onResume;
 * fillViewsFromModel copies it into the views, and saveToModel copies the views back before each
 * save. Interest, music and occupation choices come from three resource requests, and their lists
 * feed picker dialogs. Photos go from a chooser intent through a crop step to the image adapter,
 * and lastIndexClicked and photoUri carry the needed state between those results. A Facebook login
 * can supply a profile link, which is saved with the profile.
 */
package com.evmevia.rollin.fragments.session;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.ImageAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.ImageAdapterListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.PassenRollinResponse;
import com.evmevia.rollin.interfaces.ProfileTracker;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.StringListRollinResponse;
import com.evmevia.rollin.interfaces.UploadProgressListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.Rolli;
import com.evmevia.rollin.models.VehiclePreferences;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.utils.RequestUtils;
import com.evmevia.rollin.utils.RollinUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.hootsuite.nachos.NachoTextView;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Digits;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the date picker, the form validator, the image adapter and
 * the Facebook login button, so results from each of these arrive in methods of this class.
 */
public class EditProfileFragment extends UploadFragment implements DatePickerDialog.OnDateSetListener, InternetErrorInterface, Validator.ValidationListener, ImageAdapterListener, HasTitle, FacebookCallback<LoginResult> {

    /**
     * Pattern running from year to second with fixed US digits; it is passed to
     * RequestUtils.createPhotoUri whenever a new photo target is needed.
     */
    private final SimpleDateFormat dateImages = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    /**
     * The four request codes pair a picking step with its crop step: CHANGE_PICTURE leads to
     * CROP_CHANGE_PICTURE and NEW_PICTURE leads to CROP_NEW_PICTURE. onActivityResult switches on
     * them, and any other code goes to the Facebook callback manager.
     */
    private static final int REQUEST_CODE_CHANGE_PICTURE = 4891;
    private static final int REQUEST_CODE_CROP_CHANGE_PICTURE = 4892;
    private static final int REQUEST_CODE_NEW_PICTURE = 4895;
    private static final int REQUEST_CODE_CROP_NEW_PICTURE = 4896;
    //Model to fill all the views.
    private Rolli model;
    //Recycler where images from user will be displayed
    private RecyclerView fgrProfileRecycler;
    //Adapter for the images
    private ImageAdapter adapter;
    //Position of the last clicked image if there are edit requests.
    private int lastIndexClicked = -1;
    //If user changed one of his images, this will let the fragment know of this.
    private boolean profilePhotoChanged = false;
    /**
     * These three references are cast from the host activity in onAttach. The save and upload
     * callbacks use them to show and hide progress and messages.
     */
    private HasProgressIndicator progressIndicator;
    private ResourceService resourceService;
    private PassenService passenService;
    private MessageHandler messageHandler;
    /**
     * Filled by the three resource callbacks. They stay null until the responses arrive, and while
     * its list is null each picker dialog returns without showing anything.
     */
    private List<String> interestResponse;
    private List<String> musicResponse;
    private List<String> occupationResponse;
    private UploadProgressListener uploadProgressListener;

    //Photo capture and Facebook login
    private Uri photoUri;
    /**
     * Receives login results. onActivityResult forwards any request code it does not handle to
     * this manager, so the login results reach the registered callbacks.
     */
    private CallbackManager callbackManager;
    private LoginButton btnFacebookLogin;
    /**
     * Facebook profile link passed from the Graph request callbacks to saveToModel, which copies
     * it into model.profile_link. fillViewsFromModel seeds it from the model.
     */
    private String fbProfileLink;
    /**
     * fbBtnView is hidden once the model has a Facebook user name. fbAllowView is shown after a
     * successful LoginManager login or a link recovery, and hidden when there is neither a user
     * name nor a stored link.
     */
    private LinearLayout fbBtnView;
    private LinearLayout fbAllowView;

    //Views from fragment layout.
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgProfileIetNames;
    @NotEmpty(messageResId = R.string.field_empty)
    private TextInputEditText frgProfileIetLastnames;
    /**
     * Validator.validate checks the phone against the Digits rule with integer 10 and the email
     * against the Email rule, together with the NotEmpty rules on both names. The email field is
     * made read-only in fillViewsFromModel but is still validated.
     */
    @Digits(messageResId = R.string.invalid_phone, integer = 10)
    private TextInputEditText frgProfileIetPhone;
    @Email(messageResId = R.string.invalid_email)
    private TextInputEditText frgProfileIetEmail;
    /**
     * The birth date is never typed. A click opens the date picker, onDateSet writes the long
     * display text, and saveToModel parses that text back.
     */
    private TextInputEditText frgProfileIetBirthDate;
    private NachoTextView frgProfileMultAutoCompl;
    private NachoTextView frgProfileMusicAutoComp;
    private NachoTextView frgProfileMultOccupation;
    private CheckBox frgProfileChkAllowFbProfile;
    private Button frgProfileBtn;


    /**
     * Maps the server's field names to their inputs, so modelSaved can put a server error on the
     * matching TextInputLayout. Email is not in the map, so its server errors appear as a general
     * message.
     */
    private HashMap<String, EditText> labels;
    private Validator validator;
    /**
     * task holds either the getProfile or the editProfile request, whichever was started last.
     * onPause cancels it, and onStop cancels the other requests.
     */
    private Cancelable interestTask, musicTask, occupationTask, task, atachmentTask;
    private Handler mHandler;
    private GraphRequestAsyncTask getMeTask;

    /**
     * Gets a new instance of this fragment.
     */
    public static EditProfileFragment getInstance(Rolli model) {
        // The model is stored as a field, not in the arguments bundle. After the fragment is
        // recreated it comes back only through the JSON saved in onSaveInstanceState, and a null
        // model makes the fragment fetch the profile in onResume.
        EditProfileFragment de = new EditProfileFragment();
        de.model = model;
        return de;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageHandler, HasProgressIndicator,
        // UploadProgressListener and CanSetTitle; otherwise these casts throw ClassCastException
        // when the fragment is attached.
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
        uploadProgressListener = (UploadProgressListener) getActivity();
        ((CanSetTitle) getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar's home item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Fabric","Back Button Pressed");
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            Log.i("Fabric","home on backpressed");
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        fgrProfileRecycler = (RecyclerView) view.findViewById(R.id.fgr_profile_recycler);
        frgProfileIetNames = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_names);
        frgProfileIetLastnames = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_lastnames);
        frgProfileIetPhone = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_phone);
        frgProfileIetEmail = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_email);
        frgProfileIetBirthDate = (TextInputEditText) view.findViewById(R.id.frg_profile_iet_birth_date);
        frgProfileMultAutoCompl = (NachoTextView) view.findViewById(R.id.frg_profile_mult_auto_compl);
        frgProfileMusicAutoComp = (NachoTextView) view.findViewById(R.id.frg_profile_mult_music);
        frgProfileMultOccupation = (NachoTextView) view.findViewById(R.id.frg_profile_mult_occupation);
        frgProfileChkAllowFbProfile = (CheckBox) view.findViewById(R.id.frg_profile_chk_allow_fb_profile);
        btnFacebookLogin = (LoginButton) view.findViewById(R.id.frg_profile_fb_login);
        fbBtnView = (LinearLayout) view.findViewById(R.id.frg_profile_fb_button);
        fbAllowView = (LinearLayout) view.findViewById(R.id.frg_profile_fb_allow);
        frgProfileBtn = (Button) view.findViewById(R.id.frg_profile_btn);

        // Below API 23 the right-hand drawable of the birth date field, index 2 of
        // getCompoundDrawables, is tinted with a fixed color in MULTIPLY mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable[] drawables = frgProfileIetBirthDate.getCompoundDrawables();
            if (drawables[2] != null) {
                drawables[2].setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.MULTIPLY);
            }
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // The fragment is passed as the ImageAdapterListener, so taps in the image list come back
        // as addImage, changeImage and deleteImage.
        adapter = new ImageAdapter(getContext(), this, 3);
        fgrProfileRecycler.setLayoutManager(layoutManager);
        fgrProfileRecycler.setAdapter(adapter);

        // A comma ends a chip in the interest and music fields. The occupation field gets no
        // terminator and is filled only by fillViewsFromModel and by its dialog.
        frgProfileMultAutoCompl.addChipTerminator(',', 2);
        frgProfileMusicAutoComp.addChipTerminator(',', 2);
        frgProfileBtn.setOnClickListener(clickListener);
        frgProfileIetBirthDate.setOnClickListener(datePickerListener);
        // Created here so that onResume, which runs after this method, can call getProfile.
        passenService = new PassenService(this);

        // There are three start paths. Restored state is shown at once if it holds a model. A null
        // model waits for getProfile in onResume with interaction disabled. A given model is shown
        // directly.
        if (savedInstanceState != null) {
            // Gson writes a null model as "null", which reads back as null. A fragment saved
            // before its profile loaded therefore takes the loading branch and fetches the profile
            // again in onResume.
            model = new Gson().fromJson(savedInstanceState.getString("profile"), Rolli.class);
            lastIndexClicked = savedInstanceState.getInt("last_index_clicked");
            profilePhotoChanged = savedInstanceState.getBoolean("profile_image_changed");
            // photoUri is kept because the camera app writes to it while this fragment may be
            // destroyed; the crop step in onActivityResult reads it back.
            photoUri = (Uri) savedInstanceState.getParcelable("photo_uri");
            if (model != null) {
                fillViewsFromModel();
            } else {
                // A restored null model means the first load never finished, so the images stay
                // locked and the loading bar stays shown until getProfile answers.
                adapter.disableInteraction();
                progressIndicator.showLoadingBar();
            }
        } else if (model == null) {
            adapter.disableInteraction();
            progressIndicator.showLoadingBar();
        } else {
            fillViewsFromModel();
        }

        // The validator checks this fragment's annotated fields, and its results arrive in
        // onValidationSucceeded or onValidationFailed.
        validator = new Validator(this);
        validator.setValidationListener(this);
        labels = new HashMap<>();
        labels.put("first_name", frgProfileIetNames);
        labels.put("last_name", frgProfileIetLastnames);
        labels.put("phone", frgProfileIetPhone);
        labels.put("birth_date", frgProfileIetBirthDate);

        resourceService = new ResourceService(this);
        // The three lists load in parallel, each with null as the first argument. Each callback
        // only stores its list, and onStop cancels any of these requests that are still pending.
        interestTask = resourceService.getInterests(null, interestCallback);
        musicTask = resourceService.getMusicStyles(null, musicCallback);
        occupationTask = resourceService.getOccupations(null, occupationCallback);
        mHandler = new Handler(getActivity().getMainLooper());
        // One callback manager serves both the login button and LoginManager. Both registrations
        // below attach to it, and both success handlers request the same Graph fields and store
        // the link.
        callbackManager = CallbackManager.Factory.create();
        // user_link is requested so that the Graph "link" field can be read.
        btnFacebookLogin.setReadPermissions("email", "public_profile", "user_link");
        btnFacebookLogin.setFragment(this);
        btnFacebookLogin.registerCallback(callbackManager, this);


        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // fbAllowView is shown before the Graph reply arrives. fbProfileLink keeps
                        // its old value until onCompleted sets it.
                        fbAllowView.setVisibility(View.VISIBLE);
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // Only the "link" field is kept, although more fields are
                                // requested. A missing link throws JSONException, which is
                                // printed, and fbProfileLink stays unchanged.
                                if (response.getError() == null) {
                                    try {
                                        fbProfileLink = object.getString("link");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(getContext(), response.getError().toString(), Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                        Bundle parameters = new Bundle();
                        // The fields parameter limits the Graph me response to these values;
                        // picture.type(large) asks for the large picture variant.
                        parameters.putString("fields", "id,first_name,middle_name,last_name,email,link,picture.type(large)");
                        request.setParameters(parameters);
                        // getMeTask keeps the running request so onStop can cancel it; a later
                        // request replaces the reference.
                        getMeTask = request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                    }
                });

        return view;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() == null) {
                    try {
                        fbProfileLink = object.getString("link");
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                } else {
                    Toast.makeText(getContext(), response.getError().toString(), Toast.LENGTH_LONG).show();
                }

            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,middle_name,last_name,email,link,picture.type(large)");
        request.setParameters(parameters);
        getMeTask = request.executeAsync();

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {
        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fetch starts only when the model is missing, so coming back to the screen with a
        // loaded model keeps the values already in the views.
        if (model == null) {
            task = passenService.getProfile(passenRollinResponse);
        }
    }


    @Override
    public void onPause() {
        // Cancels the profile or save request when the fragment leaves the foreground.
        if (task != null) {
            task.cancel(true);
        }
        super.onPause();
    }


    /**
     * Sends a request to update the information in server.
     */
    private void saveToServer() {
        // Sends only the phone, preferences, occupation, music styles, interests and the Facebook
        // link settings, and passes the two null arguments as they are. Names and birth date are
        // written into the model by saveToModel but are not passed here. Preferences are sent as
        // the map from toMap, or as null.
        task = passenService.editProfile(model.phone, model.preferences != null ? model.preferences.toMap() : null, model.occupation, model.musicStyles, model.interests, model.show_profile_link, model.profile_link, null, null, modelSaved);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The views are copied into the model first so that unsent edits survive recreation; a
        // null model is saved as null.
        if (model != null) {
            saveToModel();
        }
        outState.putString("profile", new Gson().toJson(model));
        outState.putInt("last_index_clicked", lastIndexClicked);
        outState.putBoolean("profile_image_changed", profilePhotoChanged);
        outState.putParcelable("photo_uri", photoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * This method fills views from the model
     */
    private void fillViewsFromModel() {
        // The link is recovered from Facebook when the account has a user name, sharing is on and
        // no link is stored. For example, a user name with show_profile_link true and an empty
        // profile_link calls recoveryFacebookProfile and shows fbAllowView.
        if ((model.facebook_username != null && !model.facebook_username.isEmpty())
                && (model.show_profile_link && (model.profile_link == null || model.profile_link.isEmpty()))) {
            recoveryFacebookProfile();
            fbAllowView.setVisibility(View.VISIBLE);
        }
        // A linked user name hides the login button view. Without one, fbAllowView is hidden only
        // when no link is stored, so a stored link keeps it visible.
        if (model.facebook_username != null && !model.facebook_username.isEmpty()) {
            fbBtnView.setVisibility(View.GONE);
        } else if (model.profile_link == null || model.profile_link.isEmpty()) {
            fbAllowView.setVisibility(View.GONE);
        }
        frgProfileChkAllowFbProfile.setChecked(model.show_profile_link);
        frgProfileMultAutoCompl.setOnClickListener(selectInterest);
        frgProfileMusicAutoComp.setOnClickListener(selectMusic);
        frgProfileMultOccupation.setOnClickListener(selectOccupation);
        frgProfileIetNames.setText(model.first_name);
        frgProfileIetLastnames.setText(model.last_name);
        frgProfileIetPhone.setText(model.phone);
        frgProfileIetEmail.setText(model.email);
        // Removing the key listener makes the email read-only while the field still shows the
        // value.
        frgProfileIetEmail.setKeyListener(null);
        fbProfileLink = model.profile_link;
        // The server date in yyyy-MM-dd is shown in the long form. For example, "1990-03-05"
        // becomes "05 de", then the month name in the device locale, then "de 1990". A null date
        // shows a fixed text and an unparsable one shows date_format_error; saveToModel cannot
        // parse either back, so the model date stays as it was.
        SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat desired = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
        try {
            if (model.birth_date != null) {
                frgProfileIetBirthDate.setText(desired.format(original.parse(model.birth_date)));
            } else {
                frgProfileIetBirthDate.setText("No hay fecha de nacimiento");
            }
        } catch (ParseException e) {
            frgProfileIetBirthDate.setText(R.string.date_format_error);
        }

        if (model.interests != null && !model.interests.isEmpty()) {
            frgProfileMultAutoCompl.setText(model.interests);
            // Turns the tokens just set into chips, so that saveToModel can read them back through
            // getChipValues.
            frgProfileMultAutoCompl.chipifyAllUnterminatedTokens();
        }

        if (model.musicStyles != null && !model.musicStyles.isEmpty()) {
            frgProfileMusicAutoComp.setText(model.musicStyles);
            frgProfileMusicAutoComp.chipifyAllUnterminatedTokens();
        }

        // The single occupation string is wrapped in a one-item list because setText takes a list
        // here.
        if (model.occupation != null && !model.occupation.isEmpty()) {
            List<String> occupation = new ArrayList<>();
            occupation.add(model.occupation);
            frgProfileMultOccupation.setText(occupation);
        }
        // Shows the model's images in the horizontal list; saveToModel later reads the adapter's
        // list back into profileImages.
        adapter.setImages(model.profileImages);
    }

    /**
     * This method fills the model's values based in the views' content,
     * so that the model can be used to create/edit a profile.
     */
    private void saveToModel() {
        // Writes every view value into the existing model object. The model must be non-null here;
        // onSaveInstanceState checks this, and onValidationSucceeded runs only after the form is
        // filled.
        model.show_profile_link = frgProfileChkAllowFbProfile.isChecked();
        model.profile_link = fbProfileLink;
        model.first_name = frgProfileIetNames.getText().toString();
        model.last_name = frgProfileIetLastnames.getText().toString();
        model.phone = frgProfileIetPhone.getText().toString();
        SimpleDateFormat desired = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
        // Parsing uses the display pattern in the default locale and formatting uses yyyy-MM-dd
        // with US digits, which is the reverse of fillViewsFromModel. If parsing fails, the
        // previous birth_date is kept.
        SimpleDateFormat original = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            model.birth_date = original.format(desired.parse(frgProfileIetBirthDate.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only the first occupation chip is stored. An empty field leaves the old occupation in
        // place instead of clearing it.
        List<String> values = frgProfileMultOccupation.getChipValues();
        if (!values.isEmpty()) {
            model.occupation = values.get(0);
        }

        model.interests = frgProfileMultAutoCompl.getChipValues();
        // A missing preferences object is replaced with a new default one, so from then on
        // saveToServer sends a map for it.
        if (model.preferences == null) {
            model.preferences = new VehiclePreferences();
        }
        model.musicStyles = frgProfileMusicAutoComp.getChipValues();
        // profileImages takes the adapter's current list, which is also the list getAttachments
        // returns for the upload.
        model.profileImages = adapter.getImages();
    }

    /**
     * This method shows the dialog to select the occupation
     */
    private final View.OnClickListener selectOccupation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until the occupation list has loaded.
            if (occupationResponse == null) {
                return;
            }
            final List<String> selected = frgProfileMultOccupation.getChipValues();
            // A row is preselected only when there is exactly one chip and it matches a list
            // entry; otherwise lastPosition stays -1 and no row is checked. For example, if the
            // chip matches index 3 of the list, row 3 starts checked.
            String selection = selected.size() == 1 ? selected.get(0) : null;
            int lastPosition = -1;
            if (selection != null) {
                for (int i = 0; i < occupationResponse.size(); i++) {
                    if (occupationResponse.get(i).equals(selection)) {
                        lastPosition = i;
                        break;
                    }
                }
            }
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.select_occupation)
                    .setSingleChoiceItems(occupationResponse.toArray(new String[occupationResponse.size()]), lastPosition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each tap replaces the single selected value. The field text is set
                            // only when Accept is pressed.
                            selected.clear();
                            selected.add(occupationResponse.get(which));
                        }
                    })
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            frgProfileMultOccupation.setText(selected);
                        }
                    })
                    .show();

        }
    };


    /**
     * This callback is called when requesting the corresponding information.
     */
    private StringListRollinResponse interestCallback = new StringListRollinResponse() {
        @Override
        public void successResponse(List<String> result) {
            // Stores the interests for selectInterest; until this runs, the interest dialog does
            // nothing.
            interestResponse = result;
        }
    };


    /**
     * This callback is called when requesting the corresponding information.
     */
    private StringListRollinResponse musicCallback = new StringListRollinResponse() {
        @Override
        public void successResponse(List<String> result) {
            musicResponse = result;
        }
    };


    /**
     * This callback is called when requesting the corresponding information.
     */
    private StringListRollinResponse occupationCallback = new StringListRollinResponse() {
        @Override
        public void successResponse(List<String> result) {
            occupationResponse = result;
        }
    };


    /**
     * This method shows the dialog when the interests EditText is clicked.
     */
    private View.OnClickListener selectInterest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interestResponse == null) {
                return;
            }


            // Builds the dialog rows from the full list and checks each row whose text equals an
            // existing chip. Chips that are not in the list are never added to mUserItems, so
            // accepting drops them. For example, chips [A, Z] with list [A, B] give A checked, B
            // unchecked and mUserItems [A].
            final String[] listItems = new String[interestResponse.size()];
            final boolean[] checkedItems = new boolean[interestResponse.size()];
            List<String> selectedItems = frgProfileMultAutoCompl.getChipValues();
            final List<String> mUserItems = new ArrayList<String>();
            int i = 0;
            for (String item : interestResponse) {
                listItems[i] = item;
                checkedItems[i] = false;
                for (String selectedItem : selectedItems) {
                    if (item.equals(selectedItem)) {
                        checkedItems[i] = true;
                        mUserItems.add(selectedItem);
                        break;
                    }
                }
                i++;
            }

            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
            mBuilder.setTitle(R.string.select_some_interests);
            mBuilder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // At most five interests can be picked. With five already chosen, a new check
                    // is undone in both checkedItems and the list view, so the count stays at
                    // five. Unchecking removes the item by its value.
                    if (isChecked) {
                        if (mUserItems.size() >= 5) {
                            checkedItems[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        } else {
                            mUserItems.add(interestResponse.get(which));
                        }
                    } else {
                        mUserItems.remove(interestResponse.get(which));
                    }
                }


            });

            mBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Replaces the field text with the preselected items in list order, followed
                    // by newly picked items in the order they were tapped.
                    frgProfileMultAutoCompl.setText(mUserItems);
                }
            });

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        }
    };

    /**
     * This method shows the dialog when the music EditText is clicked.
     */
    private View.OnClickListener selectMusic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (musicResponse == null) {
                return;
            }
            // Same flow as selectInterest, applied to music styles, with the same limit of five
            // and the same dropping of chips that are not in the list.
            final String[] listItems = new String[musicResponse.size()];
            final boolean[] checkedItems = new boolean[musicResponse.size()];
            final List<String> selectedItems = frgProfileMusicAutoComp.getChipValues();
            final List<String> mUserItems = new ArrayList<String>();
            int i = 0;
            for (String item : musicResponse) {
                listItems[i] = item;
                checkedItems[i] = false;
                for (String selectedItem : selectedItems) {
                    if (item.equals(selectedItem)) {
                        checkedItems[i] = true;
                        mUserItems.add(selectedItem);
                        break;
                    }
                }
                i++;
            }

            final AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
            mBuilder.setTitle(R.string.select_music_styles);
            mBuilder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    if (isChecked) {
                        if (mUserItems.size() >= 5) {
                            checkedItems[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        } else {
                            mUserItems.add(musicResponse.get(which));
                        }
                    } else {
                        mUserItems.remove(musicResponse.get(which));
                    }
                }
            });

            mBuilder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    frgProfileMusicAutoComp.setText(mUserItems);
                }
            });

            AlertDialog mDialog = mBuilder.create();
            mDialog.show();
        }
    };

    /**
     * This callback is called when requesting the profile information from the service
     * and updates the model and the views' contents.
     */
    private PassenRollinResponse passenRollinResponse = new PassenRollinResponse() {
        @Override
        public void successResponse(Rolli result) {
            // Hides the loading bar shown while the model was null; modelLoaded then re-enables
            // the adapter and fills the views.
            progressIndicator.hideLoadingBar();
            modelLoaded(result);
        }
    };

    private final SimpleRollinResponse modelSaved = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // A successful edit reaches modelSaved with null errors, which either starts the photo
            // upload or completes the save.
            progressIndicator.hideLoadingBar();
            modelSaved(null);
        }
    };

    /**
     * This click listener is called whenever the user wants to validate
     * the form and send a request for editing the profile.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtils.hideKeyboard(getActivity());
            // The results arrive in onValidationSucceeded or onValidationFailed.
            validator.validate();
        }
    };

    /**
     * This click listener is called whenever the user wants a to select a date
     * for his birthDate.
     */
    private final View.OnClickListener datePickerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            // The picker opens on the date already shown. It opens on today when the field is
            // empty or its text does not parse in the display pattern, as with the placeholder
            // shown for a missing date.
            if (!frgProfileIetBirthDate.getText().toString().isEmpty()) {
                SimpleDateFormat desired = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
                try {
                    Date date = desired.parse(frgProfileIetBirthDate.getText().toString());
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            // This fragment is the OnDateSetListener, so the chosen date arrives in onDateSet.
            DatePickerDialog dialog = new DatePickerDialog(getContext(), EditProfileFragment.this, year, month, day);
            dialog.show();
        }
    };

    /**
     * Returns the attachments(currently only images).
     */
    public List<Attachment> getAttachments() {
        // Returns adapter.getImages(); modelSaved uses it both for the upload size and for the
        // upload itself.
        return adapter.getImages();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Ignores the callback when the picker view is not shown. Otherwise it writes the date in
        // the display pattern; since Calendar months start at zero, year 1990, month 2 and day 5
        // give "05 de", March's name in the device locale, then "de 1990".
        if (!view.isShown()) return;
        SimpleDateFormat desired = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", Locale.getDefault());
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, monthOfYear);
        time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        frgProfileIetBirthDate.setText(desired.format(time.getTime()));
    }

    @Override
    public void addImage() {
        // A nonzero result means write permission is not yet granted. "addImage" is the tag
        // photoGranted switches on to call this method again.
        if (checkWritePermissions("addImage", false) != 0) {
            return;
        }
        // The capture target is created once and reused for later picks, including after
        // recreation, since photoUri is saved in the instance state.
        if (photoUri == null) {
            photoUri = RequestUtils.createPhotoUri(dateImages, getContext());
        }

        if (photoUri == null) {
            Toast.makeText(getContext(), R.string.can_not_access_storage, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent getContentIntent = new Intent();
        getContentIntent.setType("image/*");
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent intentCamera;
        // Up to API 19 the second chooser entry picks from the gallery instead of using the
        // camera. EXTRA_OUTPUT tells a capture app where to write the photo.
        if (Build.VERSION.SDK_INT <= 19) {
            intentCamera = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // The chooser offers the content picker plus the camera or gallery intent added through
        // EXTRA_INITIAL_INTENTS; the result returns under REQUEST_CODE_NEW_PICTURE.
        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.take_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
        startActivityForResult(chooserIntent, REQUEST_CODE_NEW_PICTURE);
    }

    @Override
    public void changeImage(int i) {

        // The tag carries the index. For example, "changeImage:2" is split on ':' by photoGranted,
        // which then calls changeImage(2).
        if (checkWritePermissions("changeImage:" + i, false) != 0) {
            return;
        }
        // Stored before launching so the crop result knows which slot to replace. A cancelled pick
        // and every outcome of the crop step reset it to -1.
        lastIndexClicked = i;

        if (photoUri == null) {
            photoUri = RequestUtils.createPhotoUri(dateImages, getContext());
        }

        if (photoUri == null) {
            Toast.makeText(getContext(), R.string.can_not_access_storage, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent getContentIntent = new Intent();
        getContentIntent.setType("image/*");
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Unlike addImage, this uses the camera capture intent at every API level.
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        Intent chooserIntent = Intent.createChooser(getContentIntent, getString(R.string.take_picture));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});

        startActivityForResult(chooserIntent, REQUEST_CODE_CHANGE_PICTURE);
    }

    @Override
    public void deleteImage(int i) {
        // Any deletion marks the images as changed, so the next save uploads the whole remaining
        // list.
        if (!profilePhotoChanged) {
            profilePhotoChanged = true;
        }
        adapter.removeImage(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_NEW_PICTURE:
                //Getting the uri from the data in case it was recovered from the documents file manager
                if (resultCode == Activity.RESULT_OK) {
                    // With no returned URI, the photo came from the capture intent and is read
                    // from photoUri. A non-null URI goes through RequestUtils.checkUri and is
                    // cropped instead. A cancelled pick does nothing.
                    if (data != null) {
                        Uri uriData = data.getData();
                        if (uriData != null) {
                            Uri sourceUri = RequestUtils.checkUri(getContext(), uriData);
                            startCropActivity(sourceUri, REQUEST_CODE_CROP_NEW_PICTURE);
                            return;
                        }
                    }
                    startCropActivity(photoUri, REQUEST_CODE_CROP_NEW_PICTURE);
                }
                break;
            case REQUEST_CODE_CHANGE_PICTURE:
                //Getting the uri from the data in case it was recovered from the documents file manager
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uriData = data.getData();
                        if (uriData != null) {
                            Uri sourceUri = RequestUtils.checkUri(getContext(), uriData);
                            startCropActivity(sourceUri, REQUEST_CODE_CROP_CHANGE_PICTURE);
                            return;
                        }
                    }
                    startCropActivity(photoUri, REQUEST_CODE_CROP_CHANGE_PICTURE);
                } else {
                    // A cancelled change clears the pending slot index.
                    lastIndexClicked = -1;
                }
                break;
            case REQUEST_CODE_CROP_CHANGE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file may be at most 3,000,000 bytes. For example, a
                    // 2,900,000-byte crop replaces slot lastIndexClicked, while a 3,100,000-byte
                    // crop shows image_too_big.
                    if (checkSize(UCrop.getOutput(data))) {
                        if (!profilePhotoChanged) {
                            profilePhotoChanged = true;
                        }
                        adapter.changeImage(lastIndexClicked, UCrop.getOutput(data));

                    } else {
                        messageHandler.showCustomMessage(getString(R.string.image_too_big));
                    }
                    lastIndexClicked = -1;
                    // This early return skips the trailing hideNormalLoadingBar and super call,
                    // which the other cases reach after break.
                    return;
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    lastIndexClicked = -1;
                    // On a crop error, the message from UCrop is shown when there is one.
                    final Throwable cropError = UCrop.getError(data);
                    if (cropError != null) {
                        messageHandler.showCustomMessage(cropError.getMessage());
                    }
                } else {
                    lastIndexClicked = -1;
                }
                break;
            case REQUEST_CODE_CROP_NEW_PICTURE:
                // New pictures have the same 3,000,000-byte limit and, when small enough, are
                // appended to the adapter.
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = UCrop.getOutput(data);
                    if (checkSize(resultUri)) {
                        if (!profilePhotoChanged) {
                            profilePhotoChanged = true;
                        }
                        adapter.addImage(resultUri);
                    } else {
                        messageHandler.showCustomMessage(getString(R.string.image_too_big));
                    }
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    final Throwable cropError = UCrop.getError(data);
                    if (cropError != null) {
                        messageHandler.showCustomMessage(cropError.getMessage());
                    }
                }
                break;
            default:
                // Codes this fragment does not own go to the superclass and to callbackManager, so
                // login results reach the Facebook callbacks.
                super.onActivityResult(requestCode, resultCode, data);
                callbackManager.onActivityResult(requestCode, resultCode, data);
                uploadProgressListener.hideNormalLoadingBar();
                return;
        }
        uploadProgressListener.hideNormalLoadingBar();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean checkSize(Uri uri) {
        if (uri == null) {
            return false;
        }
        // The size is read by treating the URI path as a local file, which matches the file URI
        // made by startCropActivity. A null URI returns false, so the caller reports the image as
        // too big.
        File resource = new File(uri.getPath());
        return resource.length() <= 3000000L;
    }

    private void startCropActivity(Uri sourceUri, int requestCode) {
        if (sourceUri == null) {
            messageHandler.showCustomMessage(getString(R.string.crop_error));
            return;
        }
        try {
            // The destination is a temporary file in the app cache whose name starts with
            // "temp_image." plus the source's extension. createTempFile adds a unique part and,
            // because the suffix is null, ".tmp".
            final String destinationFileName = "temp_image." + RollinUtils.getExtension(getContext().getContentResolver(), sourceUri);
            File tempFile = File.createTempFile(destinationFileName, null, getContext().getCacheDir());
            Uri destinationUri = Uri.fromFile(tempFile);
            // The crop is locked to 16:9, and the result is capped at 512 by 288, which is itself
            // 16:9 (512 / 16 = 32 and 32 × 9 = 288). The result comes back to this fragment under
            // the given request code.
            UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(16, 9)
                    .withMaxResultSize(512, 288)
                    .start(getActivity(), this, requestCode);
        } catch (IOException e) {
            e.printStackTrace();
            messageHandler.showCustomMessage(getString(R.string.crop_error));
        }
    }

    /**
     * This method will be called on a  successful response for retrieving the
     * information for the profile.
     *
     * @param profile Profile information for this user.
     */
    public void modelLoaded(Rolli profile) {
        // Replaces the model, re-enables the image adapter that was locked while loading, and
        // fills the views.
        this.model = profile;
        adapter.enableInteraction();
        fillViewsFromModel();
    }

    /**
     * This method will be called on a successful response for updating the
     * information in the profile.
     *
     * @param errors Errors received from server(In case there are).
     */
    public void modelSaved(Object errors) {
        // Non-null errors are split into [field, message] pairs. A field in labels gets its
        // message on the TextInputLayout whose id name is that input's tag; any other field shows
        // the message as a general notice. The button is re-enabled so the user can try again.
        if (errors != null) {
            frgProfileBtn.setEnabled(true);
            List<String[]> response = MessageUtils.extractFieldsAndErrors(errors);
            if (response != null) {
                for (String[] error : response) {
                    if (labels.containsKey(error[0])) {
                        int identifier = getResources().getIdentifier(labels.get(error[0]).getTag().toString(), "id", getContext().getPackageName());
                        TextInputLayout inputLayout = ((TextInputLayout) getView().findViewById(identifier));
                        inputLayout.setError(error[1]);
                    } else {
                        messageHandler.showCustomMessage(error[1]);
                    }
                }
            }
        } else {
            clearErrors();
            if (profilePhotoChanged) {
                // Only a changed image set is uploaded after the profile save. The progress total
                // is what RequestUtils.getSize reports for all attachments, and the upload ends in
                // profileImageResponse or generalAttachmentError.
                int size = RequestUtils.getSize(getContext().getContentResolver(), getAttachments());
                uploadProgressListener.setNormalLoadingBarTotal(size);
                atachmentTask = passenService.uploadPhoto(getContext().getContentResolver(), getAttachments(), uploadProgressListener, generalAttachmentError, profileImageResponse);
            } else {
                // With no image changes the save ends here: the host refreshes its profile if it
                // tracks one, and the loading bar, adapter and button are restored.
                if (getActivity() instanceof ProfileTracker) {
                    ((ProfileTracker) getActivity()).updateProfile();
                }
                progressIndicator.hideLoadingBar();
                adapter.enableInteraction();
                frgProfileBtn.setEnabled(true);
                messageHandler.showCustomMessage(getString(R.string.personal_information_saved));
            }
        }
    }

    /**
     * Clears the errors from the views
     */
    public void clearErrors() {
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_names)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_lastnames)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_birth_date)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_email)).setErrorEnabled(false);
        ((TextInputLayout) getView().findViewById(R.id.frg_profile_til_phone)).setErrorEnabled(false);
    }

    /**
     * This listener is used to come back to the normal state after uploading/updating a profile image
     */
    private final SimpleRollinResponse profileImageResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // Both upload outcomes hide the upload bar and then call attachmentUploaded, with null
            // on success or the error model on failure.
            uploadProgressListener.hideNormalLoadingBar();
            attachmentUploaded(null);
        }
    };


    /**
     * This listener is used to come back to the normal state after uploading/updating a profile image
     */
    private final InternetErrorInterface generalAttachmentError = new InternetErrorInterface() {
        @Override
        public void responseError(String error, Object model) {
            uploadProgressListener.hideNormalLoadingBar();
            attachmentUploaded(model);
        }
    };

    /**
     * On success the changed flag is cleared, so the next save skips the upload. On failure it
     * stays set, so the next save uploads the images again.
     */
    public void attachmentUploaded(Object imageErrors) {
        adapter.enableInteraction();
        frgProfileBtn.setEnabled(true);
        if (imageErrors == null) {
            if (getActivity() instanceof ProfileTracker) {
                ((ProfileTracker) getActivity()).updateProfile();
            }
            messageHandler.showCustomMessage(getString(R.string.personal_information_saved));
            profilePhotoChanged = false;
        } else {
            messageHandler.showCustomMessage(getString(R.string.profile_photos_save_error));
        }
    }

    @Override
    public void onValidationSucceeded() {
        // The button and the image adapter stay disabled until a save or upload callback
        // re-enables them, so no second save can start and the images cannot change while
        // saveToModel copies them.
        frgProfileBtn.setEnabled(false);
        adapter.disableInteraction();
        saveToModel();
        saveToServer();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        adapter.enableInteraction();
        frgProfileBtn.setEnabled(true);
        for (ValidationError e : errors) {
            View view = e.getView();
            // Only the first failed rule's message is shown for each view. A tagged view has its
            // tag resolved as an id name to find its TextInputLayout; an untagged EditText shows
            // the error itself, and any other view shows it as a message.
            String message = e.getFailedRules().get(0).getMessage(getContext());

            Object tag = view.getTag();

            if (tag == null) {
                if (view instanceof EditText) {
                    ((EditText) view).setError(message);
                } else {
                    messageHandler.showCustomMessage(message);
                }
            } else {
                int identifier = getResources().getIdentifier(tag.toString(), "id", getContext().getPackageName());
                TextInputLayout inputLayout = ((TextInputLayout) getView().findViewById(identifier));
                inputLayout.setError(message);
            }

        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.personal_information);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Cancels the Facebook, upload and resource requests that may still be running; the
        // profile or save request was already cancelled in onPause.
        if (getMeTask != null) {
            getMeTask.cancel(true);
        }
        if (atachmentTask != null) {
            atachmentTask.cancel(true);
        }
        if (interestTask != null) {
            interestTask.cancel(true);
        }
        if (musicTask != null) {
            musicTask.cancel(true);
        }
        if (occupationTask != null) {
            occupationTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Recover profile link for facebook profile.
     */
    private void recoveryFacebookProfile() {

        // Uses the current access token and asks only for the link field. Errors are ignored and
        // leave fbProfileLink as it was.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (response.getError() == null) {
                            try {
                                fbProfileLink = object.getString("link");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "link");
        request.setParameters(parameters);
        getMeTask = request.executeAsync();
    }


    @Override
    public void responseError(String message, Object model) {
        // A network error hides the loading bar and re-enables the button, then passes the message
        // on when the host implements InternetErrorInterface.
        progressIndicator.hideLoadingBar();
        frgProfileBtn.setEnabled(true);
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(message, model);
        }
    }

    @Override
    protected void photoGranted(String tag) {
        // The tag is split on ':'. "addImage" has no index, and "changeImage:N" passes N back to
        // changeImage; any other tag is ignored.
        String[] args = tag.split(":");
        switch (args[0]) {
            case "addImage":
                addImage();
                break;
            case "changeImage":
                changeImage(Integer.parseInt(args[1]));
                break;
        }
    }

    @Override
    protected void writeGranted(String tag) {

    }
}
