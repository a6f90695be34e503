/*
 * Wraps starting activities and hiding the keyboard. The reset flag means different things by
 * overload: with an Activity it launches with a scene transition animation, and with a plain
 * Context it clears the task and starts a new one. backToLogin uses the Context stored in
 * AppState, so AppState.initialize must have run first.
 */
package com.evmevia.rollin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evmevia.rollin.LoginActivity;

public class NavigationUtils {
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Only a focused view supplies the window token needed to hide the keyboard, so with
        // nothing focused the call does nothing.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void backToLogin() {
        // The Context argument selects the Context overload, so the login screen opens in a fresh
        // task with the back stack cleared.
        startActivity(AppState.getInstance().getApplicationContext(), LoginActivity.class, true);
    }

    public static void startActivity(Activity activity, Class clazz, boolean reset) {
        Intent intent = new Intent(activity, clazz);

        if(reset) {
            ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    public static void startActivity(Context context, Class clazz, boolean reset) {
        Intent intent = new Intent(context, clazz);

        if(reset) {
            // FLAG_ACTIVITY_NEW_TASK also allows starting from a Context that is not an Activity,
            // such as the stored application Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startActivity(Activity activity, Class clazz) {
        // Defaults reset to true, which means the scene transition animation.
        startActivity(activity, clazz, true);
    }

    public static void startActivityForResult(Activity activity, int request_code, Class clazz) {
        startActivityForResult(activity, request_code, clazz, true);
    }

    public static void startActivityForResult(Activity activity, int request_code, Class clazz, boolean reset) {
        Intent intent = new Intent(activity, clazz);
        if(reset) {
            ActivityCompat.startActivityForResult(activity, intent, request_code, ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(activity).toBundle());
        }else {
            activity.startActivityForResult(intent, request_code);
        }
    }
}
