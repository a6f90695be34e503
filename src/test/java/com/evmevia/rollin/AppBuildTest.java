package com.evmevia.rollin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.HttpService;
import com.evmevia.rollin.utils.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The real manifest and resources load: the application starts and a screen shows its layout. */
@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {

    @Test
    public void applicationStartsAndActivityInflatesItsLayout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RollinApplication);
        assertNotNull(AppState.getInstance());
        assertNotNull(AuthService.getInstance());
        assertNotNull(HttpService.getClientInstance());

        // The launcher activity inflates its layout (created only: its start-up gates are the jobs' tests).
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
    }
}
