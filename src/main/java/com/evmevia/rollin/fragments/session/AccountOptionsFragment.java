/*
 * Shows the signed-in user's account screen. The header comes from default shared preferences, and
 * there are rows for personal, vehicle and bank info, password change, profile and sharing, plus a
 * logout button and a delete-account menu item. On every start it asks the roller service for a
 * completeness check and swaps each row's spinner for a complete or incomplete icon when the
 * result arrives. Deleting the account takes two requests: one asks for an SMS code, the other
 * sends that code with the stored user id. The busy and logginOut flags block taps while those
 * requests run, and failures from every service end in responseError.
 */
package com.evmevia.rollin.fragments.session;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.ProfileActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.AccountMenu;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasAccountOptions;
import com.evmevia.rollin.interfaces.HasProgressIndicator;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollerCheckResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.TourFinishListener;
import com.evmevia.rollin.models.RollerCheck;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.tours.AccountCheckTour;
import com.evmevia.rollin.tours.AccountTour;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Implements InternetErrorInterface itself so that the services built in onCreateView report
 * failures to this fragment; HasAccountOptions supplies the logout and accountDeleted callbacks
 * that the response objects below call.
 */
public class AccountOptionsFragment extends Fragment implements HasTitle, HasAccountOptions, InternetErrorInterface {

    private Button frgAccoptBtnLogout;
    private RelativeLayout frgAccoptPersonalInfo;
    private RelativeLayout frgAccoptVehicleInfo;
    private RelativeLayout frgAccoptBankInfo;
    private RelativeLayout frgAccoptShare;
    private ImageButton frgAccoptImgRightPersonalInfo;
    private ProgressBar frgAccoptPgrPersonalInfo;
    private ImageButton frgAccoptImgRightVehicleInfo;
    private ProgressBar frgAccoptPgrVehicleInfo;
    private ImageButton frgAccoptImgRightBankInfo;
    private ProgressBar frgAccoptPgrBankInfo;

    /**
     * Host activity cast in onAttach; row taps navigate through it.
     */
    private AccountMenu mListener;
    private MessageHandler messageHandler;
    /**
     * Holds the latest cancellable request (logout, SMS code request or roller check); each new
     * request overwrites it, and onStop cancels only what is stored here.
     */
    private Cancelable task;
    /**
     * Set when logout starts and cleared in logout() whatever the outcome; while true the delete
     * menu item is ignored.
     */
    private boolean logginOut = false;
    private RollerService rollerService;
    private PassenService passenService;

    /**
     * True from the moment the code-bearing delete request is sent until accountDeleted runs;
     * while true the rows, logout, password change and delete menu item do nothing.
     */
    private boolean busy = false;
    private HasProgressIndicator progressIndicator;

    /**
     * Null until the first successful check; each text field is null or empty when that section is
     * complete, otherwise it holds the message shown for the missing info.
     */
    private RollerCheck rollerCheck;

    /**
     * Runs once the server has sent the SMS code: opens the code-entry dialog, then cancels the
     * stored task.
     */
    private SimpleRollinResponse deleteSMSResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            showDeleteSMSValidationAlert();
            if (task != null) {
                task.cancel(true);
            }
        }
    };

    /**
     * Success of the final delete request ends in accountDeleted(true), which clears the saved
     * session and returns to login.
     */
    private SimpleRollinResponse deleteResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            accountDeleted(true);
        }
    };

    /**
     * Shared by both deletion requests: accountDeleted(false) resets busy so the screen works
     * again, then the common error path hides loading and redraws the icons.
     */
    private InternetErrorInterface deleteErrorResponse = new InternetErrorInterface() {
        @Override
        public void responseError(String errorMessage, Object response) {
            accountDeleted(false);
            AccountOptionsFragment.this.responseError(errorMessage, response);
        }
    };

    /**
     * Handle for the final delete request, kept apart from task.
     */
    private Cancelable deleteTask;
    /**
     * Built on the activity's main looper in onAttach, so runnables posted to it touch views on
     * the UI thread.
     */
    private Handler mHandler;
    private AccountTour accountTour;

    /**
     * Shows the account tour over the current view and starts a fresh roller check when it
     * finishes; accountTour must be assigned before this runs.
     */
    private final Runnable accountTourRunnable = new Runnable() {
        @Override
        public void run() {
            accountTour.setOnFinishTour(new TourFinishListener() {
                @Override
                public void tourFinished() {
                    checkRoller();
                }
            });
            accountTour.showNoMatters(getView());
        }
    };

    private AccountCheckTour accountCheckTour;

    /**
     * Hides the loading bar, then stores the result and redraws the status icons through
     * modelLoaded.
     */
    private final RollerCheckResponse checkRollerResponse = new RollerCheckResponse() {
        @Override
        public void successResponse(RollerCheck rollerCheck) {
            progressIndicator.hideLoadingBar();
            modelLoaded(rollerCheck);
        }
    };

    /**
     * Needs accountCheckTour assigned and a view present when it runs.
     */
    private final Runnable accountCheckTourRunnable = new Runnable() {
        @Override
        public void run() {
            accountCheckTour.show(getView());
        }
    };

    /**
     * logginOut is set before the request so the delete item is blocked during the round trip; the
     * result goes to logoutResponse or optionMenuLogoutError, and both end in logout().
     */
    private final OnClickListener logoutClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) { return; }

            logginOut = true;
            Toast.makeText(getContext(), R.string.logging_out, Toast.LENGTH_LONG).show();
            progressIndicator.showLoadingBar();
            task = AuthService.getInstance().logout(optionMenuLogoutError, logoutResponse);
        }
    };

    /**
     * logout(false) only clears logginOut and leaves the session in place; the error then takes
     * the common path.
     */
    private InternetErrorInterface optionMenuLogoutError = new InternetErrorInterface() {
        @Override
        public void responseError(String errorMessage, Object response) {
            progressIndicator.hideLoadingBar();
            logout(false);
            AccountOptionsFragment.this.responseError(errorMessage, response);
        }
    };

    private final SimpleRollinResponse logoutResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            progressIndicator.hideLoadingBar();
            logout(true);
        }
    };

    private final OnClickListener changePasswordClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) { return; }

            mListener.showActionChangePassword();
        }
    };


    private final OnClickListener showProfileInfo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtils.startActivity(getActivity(), ProfileActivity.class);
        }
    };

    /**
     * The message is the server's missing-personal-info text. updateUI attaches this listener only
     * when that text is non-empty, so rollerCheck is set by then. The accept button only closes
     * the dialog.
     */
    private final OnClickListener showPersonalMissingInfo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) { return; }


            new AlertDialog.Builder(getContext())
                    .setMessage(MessageUtils.format(rollerCheck.personalInfo))
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    }).show();
        }
    };
    /**
     * Same as the personal case, using the vehicle text.
     */
    private final OnClickListener showVehicleMissingInfo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) { return; }


            new AlertDialog.Builder(getContext())
                    .setMessage(MessageUtils.format(rollerCheck.vehicleInfo))
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    }).show();
        }
    };
    /**
     * Shows a fixed cash-payment notice rather than rollerCheck.bankInfo; it is set on the bank
     * row and, when bankInfo is non-empty, on its icon too.
     */
    private final OnClickListener showBankMissingInfo = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (busy) { return; }

            new AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.temp_cash_payment))
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    }).show();
        }
    };

    public AccountOptionsFragment() { }

    public static Fragment getInstance() {
        return new AccountOptionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each cast throws ClassCastException at attach time if the host lacks that interface, so
        // the host must implement AccountMenu, MessageHandler and HasProgressIndicator.
        mListener = (AccountMenu) getActivity();
        messageHandler = (MessageHandler) getActivity();
        progressIndicator = (HasProgressIndicator) getActivity();
        mHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_options_roller, container, false);

        frgAccoptPersonalInfo = (RelativeLayout)view.findViewById(R.id.frg_accopt_personal_info);
        frgAccoptPersonalInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) { return; }

                mListener.showEditPersonalInformationForm();
            }
        });

        CircleImageView imageViewFromServer = (CircleImageView) view.findViewById(R.id.frg_accopt_profile_picture);
        TextView txNames = (TextView) view.findViewById(R.id.frg_accopt_tx_names);
        TextView txEmail = (TextView) view.findViewById(R.id.frg_accopt_tx_email);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // When a key is missing, the placeholder text is shown instead.
        String fullName = sharedPreferences.getString("full_name", "Nombre completo");
        String email = sharedPreferences.getString("email", "Correo Electr\u00f3nico");
        String profileImageId = sharedPreferences.getString("profile_image_id", null);

        if (profileImageId != null) {
            // Converts 68dp to pixels for this screen and asks the image URL for that size; on a
            // density-3 screen 68 * 3.0 gives 204 px, and the cast drops any fraction.
            int sizeInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, getResources().getDisplayMetrics());

            Picasso.with(getContext())
                    .load(ResourceService.getImageUrl(profileImageId, sizeInPx, true))
                    .noFade()
                    .into(imageViewFromServer);
        } else {
            // With no stored image id, the bundled drawable is loaded instead.
            Picasso.with(getContext()).load(R.drawable.rolli)
                    .noFade()
                    .into(imageViewFromServer);
        }

        txNames.setText(fullName);
        txEmail.setText(email);

        RelativeLayout profileInfo = (RelativeLayout)view.findViewById(R.id.frg_accopt_profile_info);
        profileInfo.setOnClickListener(showProfileInfo);

        frgAccoptBankInfo = (RelativeLayout)view.findViewById(R.id.frg_accopt_bank_info);
        frgAccoptBankInfo.setOnClickListener(showBankMissingInfo);
        view.findViewById(R.id.frg_accopt_change_password).setOnClickListener(changePasswordClick);

        frgAccoptBtnLogout = (Button)view.findViewById(R.id.frg_accopt_btn_logout);
        frgAccoptBtnLogout.setOnClickListener(logoutClick);

        frgAccoptVehicleInfo = (RelativeLayout)view.findViewById(R.id.frg_accopt_vehicle_info);
        frgAccoptImgRightPersonalInfo = (ImageButton)view.findViewById(R.id.frg_accopt_img_right_personal_info);
        frgAccoptPgrPersonalInfo = (ProgressBar)view.findViewById(R.id.frg_accopt_pgr_personal_info);
        frgAccoptImgRightVehicleInfo = (ImageButton)view.findViewById(R.id.frg_accopt_img_right_vehicle_info);
        frgAccoptPgrVehicleInfo = (ProgressBar)view.findViewById(R.id.frg_accopt_pgr_vehicle_info);
        frgAccoptImgRightBankInfo = (ImageButton)view.findViewById(R.id.frg_accopt_img_right_bank_info);
        frgAccoptPgrBankInfo = (ProgressBar)view.findViewById(R.id.frg_accopt_pgr_bank_info);

        frgAccoptShare = (RelativeLayout)view.findViewById(R.id.frg_accopt_share);

        frgAccoptVehicleInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (busy) { return; }

                mListener.showEditVehicleInformationForm();
            }
        });

        frgAccoptShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system chooser with a plain-text invitation so the user picks the app
                // to share through.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Te invito a que descargues Rollin: http://onelink.to/6ahnbh \u00a1Compartir es la nueva forma de viajar!");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));
            }
        });

        // Without this, onCreateOptionsMenu is never called and the delete item never appears.
        setHasOptionsMenu(true);

        // Both services get this fragment as their error receiver, so their failures arrive at
        // responseError.
        rollerService = new RollerService(this);
        passenService = new PassenService(this);


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CanSetTitle)getActivity()).setCustomTitle(getTitle());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.delete_account, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_delete:
                // Consumes the tap but does nothing while logout or deletion is running.
                if (logginOut || busy) { return true; }

                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_account)
                        .setMessage(R.string.prompt_delete)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressIndicator.showLoadingBar();
                                // This first request only asks for an SMS code; deleteSMSResponse
                                // then opens the code dialog.
                                task = passenService.deleteSMS(deleteSMSResponse, deleteErrorResponse);
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Second deletion step: asks for the SMS code and checks it locally before sending. An empty
     * code shows field_empty, and a shorter code shows the too-short message. Both return without
     * sending, and the dialog still closes, so the user starts again from the menu.
     */
    public void showDeleteSMSValidationAlert() {
        progressIndicator.hideLoadingBar();

        final EditText taskEditText = new EditText(getContext());


        // Number keyboard with the digits masked as typed.
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.prompt_deletesms)
                .setView(taskEditText)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String code = taskEditText.getText().toString();

                        if (code.isEmpty()) {
                            messageHandler.showCustomMessage(getString(R.string.field_empty));
                            return;
                        }

                        // "123" has length 3 and is rejected, "1234" passes; no upper limit is
                        // checked here.
                        if(code.length() < 4) {
                            messageHandler.showCustomMessage(getString(R.string.password_too_short));
                            return;
                        }

                        progressIndicator.showLoadingBar();
                        // busy is set before sending, so every tap is blocked until accountDeleted
                        // resets it on success or failure.
                        busy = true;
                        // Falls back to an empty id if none is stored.
                        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_id", "");
                        deleteTask = passenService.deleteAccount(userId, code, deleteResponse, deleteErrorResponse);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs a check on every start, so returning from an edit form shows the updated status.
        checkRoller();
    }

    /**
     * Puts every row in its loading state (spinner shown, icon hidden) before the request;
     * updateUI or responseError reverses this.
     */
    private void checkRoller() {
        frgAccoptPgrPersonalInfo.setVisibility(View.VISIBLE);
        frgAccoptPgrVehicleInfo.setVisibility(View.VISIBLE);
        frgAccoptPgrBankInfo.setVisibility(View.VISIBLE);

        frgAccoptImgRightPersonalInfo.setVisibility(View.GONE);
        frgAccoptImgRightVehicleInfo.setVisibility(View.GONE);
        frgAccoptImgRightBankInfo.setVisibility(View.GONE);

        task = rollerService.checkRoller(checkRollerResponse);

        progressIndicator.showLoadingBar();
    }

    /**
     * Needs rollerCheck non-null. For each section, null or empty text shows the complete icon
     * with no tap handler; any other text shows the incomplete icon, which opens the message on
     * tap. For example, vehicleInfo "" gives complete, and vehicleInfo "x" gives incomplete.
     */
    private void updateUI() {
        frgAccoptPgrPersonalInfo.setVisibility(View.GONE);
        frgAccoptPgrVehicleInfo.setVisibility(View.GONE);
        frgAccoptPgrBankInfo.setVisibility(View.GONE);

        frgAccoptImgRightPersonalInfo.setVisibility(View.VISIBLE);
        frgAccoptImgRightVehicleInfo.setVisibility(View.VISIBLE);
        frgAccoptImgRightBankInfo.setVisibility(View.VISIBLE);


        if (rollerCheck.personalInfo == null || rollerCheck.personalInfo.isEmpty()) {
            frgAccoptImgRightPersonalInfo.setImageResource(R.drawable.complete);
            frgAccoptImgRightPersonalInfo.setOnClickListener(null);
        } else {
            frgAccoptImgRightPersonalInfo.setImageResource(R.drawable.incomplete);
            frgAccoptImgRightPersonalInfo.setOnClickListener(showPersonalMissingInfo);
        }

        if (rollerCheck.vehicleInfo == null || rollerCheck.vehicleInfo.isEmpty()) {
            frgAccoptImgRightVehicleInfo.setImageResource(R.drawable.complete);
            frgAccoptImgRightVehicleInfo.setOnClickListener(null);
        } else {
            frgAccoptImgRightVehicleInfo.setImageResource(R.drawable.incomplete);
            frgAccoptImgRightVehicleInfo.setOnClickListener(showVehicleMissingInfo);
        }

        if (rollerCheck.bankInfo == null || rollerCheck.bankInfo.isEmpty()) {
            frgAccoptImgRightBankInfo.setImageResource(R.drawable.complete);
            frgAccoptImgRightBankInfo.setOnClickListener(null);
        } else {
            frgAccoptImgRightBankInfo.setImageResource(R.drawable.incomplete);
            frgAccoptImgRightBankInfo.setOnClickListener(showBankMissingInfo);
        }
    }

    @Override
    public String getTitle() { return getString(R.string.my_account); }


    @Override
    public void logout(boolean success) {
        logginOut = false;
        if (success) {
            AuthService.getInstance().save(null);
            NavigationUtils.backToLogin();
        }
    }

    @Override
    public void accountDeleted(boolean success) {
        // Clears busy on either outcome; only on success does it confirm with a toast, save a null
        // session and return to login.
        busy = false;

        if (success) {
            Toast.makeText(getContext(), R.string.deleted_account, Toast.LENGTH_LONG).show();
            AuthService.getInstance().save(null);
            NavigationUtils.backToLogin();
        }
    }

    public void modelLoaded(RollerCheck rollerCheck) {
        this.rollerCheck = rollerCheck;
        updateUI();
    }

    @Override
    public void onStop() {
        // Cancels the pending request when the fragment leaves the screen; onStart issues a new
        // check on return.
        if (task != null) {
            task.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void responseError(String errorMessage, Object response) {
        progressIndicator.hideLoadingBar();
        if (rollerCheck != null) {
            updateUI();
        } else {
            frgAccoptPgrPersonalInfo.setVisibility(View.GONE);
            frgAccoptPgrVehicleInfo.setVisibility(View.GONE);
            frgAccoptPgrBankInfo.setVisibility(View.GONE);
        }
        if ("PENDING_ROLLIN".equals(errorMessage)) {
            Toast.makeText(getContext(), R.string.must_delete_rollin_before_delete_account, Toast.LENGTH_LONG).show();
        }
        if (getActivity() instanceof InternetErrorInterface) {
            ((InternetErrorInterface) getActivity()).responseError(errorMessage, response);
        }
    }
}
