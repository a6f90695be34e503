/*
 * Decides where the app goes at launch. It confirms that Google Play services is available, asks
 * for fine-location permission and compares the installed version name with the one VersionCheck
 * returns, then routes to the introduction, login or main screen. onResume stamps the start time
 * and runs checkPermissions and then checkPossibleUpdate. The permission result and the Play
 * services resolution result re-enter that same chain. continueProcess picks the target from
 * AppState and AuthService, refreshing an expiring session through refreshCallBack first, and each
 * start*Activity method holds the splash until at least 2000 ms have passed since onResume.
 */
package com.evmevia.rollin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CredentialRollinResponse;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.FMService;
import com.evmevia.rollin.utils.AppState;
import com.evmevia.rollin.utils.MessageUtils;
import com.evmevia.rollin.utils.NavigationUtils;
import com.evmevia.rollin.utils.VersionCheck;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class SplashActivity extends AppCompatActivity implements DialogInterface.OnCancelListener, InternetErrorInterface {

    /**
     * Request code passed to the Play services error dialog; onActivityResult matches on it to
     * resume the startup chain after the user resolves the problem.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1001;
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1002;
    /**
     * Handle of the running session refresh, or null until checkSession starts one; onStop cancels
     * it.
     */
    private Cancelable refreshTask;
    /**
     * Holds the onResume timestamp in milliseconds until a start*Activity method overwrites it
     * with the elapsed time.
     */
    private long time;
    /**
     * Set in onRequestPermissionsResult, which has already continued the chain; once true,
     * onResume returns before repeating the permission and version checks when the screen comes
     * back from the prompt.
     */
    private boolean used=false; // variable para controlar que ya se pidieron los permisos

    /**
     * The refreshed credential is saved before navigating, so the main screen starts with the new
     * session.
     */
    private final CredentialRollinResponse refreshCallBack = new CredentialRollinResponse() {
        @Override
        public void successResponse(Credential response) {
            AuthService.getInstance().save(response);
            startMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Every launch extra is copied into a string map for FMService; values are read with
        // getString, so an extra that is not a String becomes null in the map.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            HashMap<String, String> data = new HashMap<>();
            for (String key : bundle.keySet()) {
                data.put(key, bundle.getString(key));
            }
            FMService.processData(this, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timing restarts on every resume, so the 2000 ms minimum counts from the latest resume,
        // not from onCreate.
        time = System.currentTimeMillis();

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors get a dialog; for other errors this method takes no
            // further step.
            if(googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST, this);
                if (dialog != null) {
                    dialog.show();
                } else {
                    // With no dialog to show, the same path as a cancelled dialog is taken: finish
                    // and show a toast.
                    this.onCancel(null);
                }
            }
        } else {
            if(used){
                return;
            }
            // 0 means the permission is already granted; the -1 (system prompt) and -2 (rationale
            // dialog) results leave the continuation to onRequestPermissionsResult.
            if(checkPermissions(false) == 0){
                checkPossibleUpdate();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkPossibleUpdate(){
        // Stays null if the package lookup fails, which makes the branch below skip the comparison
        // and continue.
        String currentVersion = null;

        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        VersionCheck versionCheck = new VersionCheck();

        try {
            // get() waits on this thread for the task's result. If either version is null, or the
            // task throws, the startup continues without the update prompt.
            String versionPlay = versionCheck.execute().get();

            // Versions are compared as exact strings, so any difference triggers the prompt,
            // whichever side is newer; for example "1.2.0" against "1.2" counts as different.
            if (currentVersion!=null && versionPlay!=null) {
                if (currentVersion.equals(versionPlay)) {
                    Log.d("Actualizar", "NO");
                    continueProcess();
                } else {
                    Log.d("Actualizar","SI");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog cannot be dismissed by back or an outside touch, so the user must
                    // pick a button; only the cancel button calls continueProcess.
                    builder.setCancelable(false)
                            .setMessage("Hay una versión más reciente de Rollin disponible en Play Store. Por favor actualiza tu app para tener una mejor experiencia.")
                            .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // The market: scheme opens the store app; if no activity
                                        // can handle it, the web listing is opened instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evmevia.rollin")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.evmevia.rollin")));
                                    }
                                }
                            })
                            .setNegativeButton("Cancelar",new  DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    continueProcess();
                                }
                            });

                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    // we do not display the dialog when the activity is finishing
                    if(!this.isFinishing()) {
                        dialog.show();
                    }
                }
            } else {
                continueProcess();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            continueProcess();
        }
    }

    /**
     * The introduction comes first: the session is not checked until AppState reports the
     * introduction as shown.
     */
    private void continueProcess(){
        if (IntroductionIsChecked()){
            checkSession();
        } else {
            startIntroductionActivity();
        }
    }

    /**
     * Returns 0 when granted, -1 after launching the system request and -2 after showing the
     * rationale dialog. Passing true skips the rationale and requests directly, which is how the
     * rationale's accept button avoids showing the dialog again.
     */
    private int checkPermissions(boolean shouldBeRequesting){
        int permissionStatus = 0;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && !shouldBeRequesting){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.location_permission_title)
                        .setMessage(R.string.location_permission_desc)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                checkPermissions(true);
                            }
                        })
                        .show();
                permissionStatus = -2;
            } else{
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                permissionStatus = -1;
            }
        }
        return permissionStatus;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted and denied results take the same path: denial still reaches the version check
        // and the rest of startup.
        used = true;
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // do nothing
            } else {
                // do nothing either
            }
            checkPossibleUpdate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful resolution resumes the chain; a cancelled or failed one leaves the
        // screen as it is.
        if(requestCode == PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == Activity.RESULT_OK) {
            if(checkPermissions(false) == 0) {
                checkPossibleUpdate();
            }
        }
    }

    private void checkSession() {
        AuthService authService = AuthService.getInstance();

        if (authService.isLogged()) {
            // A stored session whose token has expired is refreshed first. Navigation follows in
            // refreshCallBack; errors come back through responseError.
            if (authService.willExpire()) {
                // The refresh call matches how the user signed in.
                if (authService.isLoggedWithFacebook()) {
                    refreshTask = authService.refreshWithFacebook(this, refreshCallBack);
                } else {
                    refreshTask = authService.refresh(this, refreshCallBack);
                }
            } else {
                startMainActivity();
            }
        } else {
            startLoginActivity();
        }
    }

    private boolean IntroductionIsChecked(){
        AppState appState = AppState.getInstance();
        if(!appState.introductionIsShown()){
            return false;
        }
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
        Toast.makeText(this, R.string.unavailability_play_service, Toast.LENGTH_LONG).show();
    }

    @Override
    public void responseError(String message, Object error) {
        // A String error shows a toast and closes the splash; any other error is shown by
        // MessageUtils and the user is sent to login.
        if(error instanceof String){
            Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
            supportFinishAfterTransition();
        }
        else{
            MessageUtils.showErrorMessage(SplashActivity.this, message, error);
            startLoginActivity();
        }
    }

    @Override
    protected void onStop() {
        if (refreshTask != null) {
            // Cancelling the refresh here stops refreshCallBack or responseError from being
            // reached after the activity stops.
            refreshTask.cancel(true);
        }
        super.onStop();
    }

    private void startMainActivity() {
        // Converts time from the resume stamp into elapsed milliseconds, then waits out the rest
        // of 2000 ms. For example, resuming 1200 ms ago posts the start with an 800 ms delay,
        // while 2500 ms ago starts at once.
        time = System.currentTimeMillis() - time;
        if (time >= 2000) {
            NavigationUtils.startActivity(this, MainActivity.class, false);

        } else {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationUtils.startActivity(SplashActivity.this, MainActivity.class, false);
                }
            }, 2000 - time);
        }
    }

    private void startLoginActivity() {
        // Same timing rule as startMainActivity, targeting the login screen.
        time = System.currentTimeMillis() - time;
        if (time >= 2000) {
            NavigationUtils.startActivity(this, LoginActivity.class, false);
        } else {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationUtils.startActivity(SplashActivity.this, LoginActivity.class, false);
                }
            }, 2000 - time);
        }
    }

    private void startIntroductionActivity() {
        // Same timing rule as startMainActivity, targeting the introduction screen.
        time = System.currentTimeMillis() - time;
        if (time >= 2000) {
            NavigationUtils.startActivity(this, IntroductionActivity.class, false);

        } else {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationUtils.startActivity(SplashActivity.this, IntroductionActivity.class, false);
                }
            }, 2000 - time);
        }
    }
}
