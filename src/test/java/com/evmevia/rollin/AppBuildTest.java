package com.evmevia.rollin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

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

        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        assertTrue(activity.findViewById(R.id.help_web_view) instanceof WebView);
    }
}
