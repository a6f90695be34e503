/*
 * Covers the trip stages of a rollin on Robolectric: the driver's confirmed passengers, a driver
 * running a trip, a passenger riding, and QR check-in from both sides. Each test logs in one user,
 * builds the other party and the trip on the backend through Trips, and opens the first row of the
 * My rollins tab with openMyRollin. Server state read back through show and paula_id is compared
 * with what the screens, the started intents and the scheduled alarms show. rows and findList
 * search a view tree for a shown list that has rows, waiting until one appears.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import cn.iwgang.countdownview.CountdownView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

/** Jobs 36-39: confirmed passengers, running a trip as driver, riding as passenger, QR check-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class TripJobsTest {

    /** Job 36: the confirmed passengers tab of my rollin, and a passenger's profile. */
    @Test
    public void driverSeesConfirmedPassengerAndOpensProfile() {
        // App.startLoggedIn fills the one-element array with the user it logs in, so me[0] can be
        // used for backend setup afterwards.
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        Backend.User paula = Trips.passenger("Paula");
        Trips.trip(me[0], paula, false);

        RollinActivity rollin = openMyRollin(main);
        View page = showTab(rollin, R.string.passengers_confirmed);
        RecyclerView list = rows(page);
        assertTrue(Screen.texts(list).toString(), Screen.texts(list).toString().contains("Paula"));

        // Paula is the only passenger, so the first row is hers, and her profile opens with option
        // 4.
        list.getChildAt(0).performClick();
        ProfileActivity profile = Nav.followTo(ProfileActivity.class);
        assertEquals(4, profile.getIntent().getIntExtra("option", 0));
        assertTrue(Screen.texts(profile).toString().contains("Paula"));
    }

    /** Job 37: countdown, start (tracking scheduled), share the link, route, finish. */
    @Test
    public void driverRunsTrip() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        String id = Trips.trip(me[0], Trips.passenger("Paula"), true);

        RollinActivity rollin = openMyRollin(main);
        CountdownView countdown = rollin.findViewById(R.id.frg_in_rollin_countdown);
        // The trip starts within the hour, so the remaining time must be above 55 minutes
        // (3,300,000 ms) and at most 3,600,000 ms. It is read before any looper time passes.
        assertTrue(countdown.getRemainTime() > 55 * 60_000L && countdown.getRemainTime() <= 3_600_000L);
        View start = rollin.findViewById(R.id.frg_in_rollin_btn_start_rollin);
        // The start button is enabled, and the passenger's name appears, only after the rollin
        // loads, so both are awaited before the tap.
        Await.until(start::isEnabled);
        Await.until(() -> Screen.texts(rollin).toString().contains("Paula"));

        start.performClick();
        Await.until(() -> rollin.findViewById(R.id.frg_in_rollin_btn_show_cur) != null
                && rollin.findViewById(R.id.frg_in_rollin_btn_show_cur).isShown());
        // Starting sets the rollin's status to PROGRESS on the server and schedules an alarm whose
        // PendingIntent targets CURService.
        assertEquals("PROGRESS", show(id, me[0]).getString("status"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertEquals(CURService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        rollin.findViewById(R.id.frg_in_rollin_btn_show_cur).performClick();
        // The share button starts a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = (Intent) Nav.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String cur = show(id, me[0]).getJSONObject("track").getString("cur");
        // The shared link is built from the track's cur code that the server holds for this
        // rollin.
        assertEquals("https://tracking.example/api/cur?code=" + cur, share.getStringExtra(Intent.EXTRA_TEXT));

        rollin.findViewById(R.id.frg_in_rollin_btn_show_route).performClick();
        Intent route = Nav.nextStarted();
        assertEquals("geo", route.getData().getScheme());
        // The route opens as a geo: URI that names the destination.
        assertTrue(route.getData().toString().contains("Medell"));

        // After the start, the same button reads terminate_rollin, and tapping it finishes the
        // trip.
        View finish = rollin.findViewById(R.id.frg_in_rollin_btn_start_rollin);
        assertEquals(rollin.getString(R.string.terminate_rollin), ((android.widget.TextView) finish).getText().toString());
        finish.performClick();
        Await.until(() -> "FINISHED".equals(show(id, me[0]).optString("status"))
                && !rollin.findViewById(R.id.frg_in_rollin_action_container).isShown());
        // Finishing removes the tracking alarm, so no alarm is left scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** Job 38: the passenger sees the seat state, the countdown and the route, then shares the started trip. */
    @Test
    public void passengerRides() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        Trips.completePassenger(me[0]);
        Backend.User carlos = Trips.driver("Carlos");
        String id = Trips.trip(carlos, me[0], true);

        RollinActivity rollin = openMyRollin(main);
        String shown = Screen.texts(rollin).toString();
        assertTrue(shown, shown.contains(rollin.getString(R.string.confirmed)));
        // The route (415 km, 9 hours) arrives in metres and seconds.
        assertTrue(shown, shown.contains("Bogotá") && shown.contains("Medellín") && shown.contains("9.0 h")
                && shown.contains("415.0 km"));
        CountdownView countdown = rollin.findViewById(R.id.frg_in_rollin_passen_countdown);
        assertTrue(countdown.getRemainTime() > 55 * 60_000L);

        // The driver starts the trip, then the countdown ends: the page shows the trip under way
        // and shares the link of the track that the server gave.
        call("POST", Trips.C + "/rollin/start", json("rollin_id", id), carlos);
        // After the driver starts the trip on the server, the main looper is advanced 61 minutes
        // so the countdown, set under an hour, runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        Await.until(() -> Screen.texts(rollin).contains(rollin.getString(R.string.traveling)));
        // Once traveling is shown, the confirmed seat state must be gone.
        assertFalse(Screen.texts(rollin).contains(rollin.getString(R.string.confirmed)));
        rollin.findViewById(R.id.frg_in_rollin_passen_btn_show_cur).performClick();
        Intent sent = (Intent) Nav.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://tracking.example/api/cur?code=" + show(id, carlos).optJSONObject("track").optString("cur"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 38, on the way: the trip is under My rollins' in-progress tab, and the passenger shares its link. */
    @Test
    public void passengerSharesLinkOnTheWay() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        Trips.completePassenger(me[0]);
        Backend.User carlos = Trips.driver("Carlos");
        String id = Trips.trip(carlos, me[0], true);
        call("POST", Trips.C + "/rollin/start", json("rollin_id", id), carlos);

        // The in-progress row gives the arrival: departure plus the route's 9 hours.
        Calendar arrival = Calendar.getInstance();
        // rollin_date arrives as yyyy-MM-dd HH:mm:ss. Adding the route's 9 hours gives the
        // arrival, so a departure at 14:30 arrives at 23:30.
        arrival.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(show(id, carlos).optString("rollin_date")));
        arrival.add(Calendar.HOUR, 9);
        // The hh:mmaa format shows 23:30 as 11:30 followed by the locale's PM marker with no
        // space, which is the text the row must contain.
        String arrives = "Llegada a las " + new SimpleDateFormat("hh:mmaa", Locale.getDefault()).format(arrival.getTime());
        main.findViewById(R.id.nav_my_rollins).performClick();
        // The My rollins tab lists the started trip with this arrival text.
        Await.until(() -> Screen.texts(main).contains(arrives));

        RollinActivity rollin = openMyRollin(main);
        View share = rollin.findViewById(R.id.frg_in_rollin_passen_btn_show_cur);
        Await.until(share::isShown);
        share.performClick();
        Intent sent = (Intent) Nav.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://tracking.example/api/cur?code=" + show(id, carlos).optJSONObject("track").optString("cur"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 39, passenger side: the QR menu shows the passenger's code as a picture. */
    @Test
    public void passengerShowsQr() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        Trips.completePassenger(me[0]);
        Trips.trip(Trips.driver("Carlos"), me[0], true);

        RollinActivity rollin = openMyRollin(main);
        Ui.chooseMenu(rollin, R.id.rollin_menu_qr_show);
        QrGenActivity qr = Nav.followTo(QrGenActivity.class);
        ImageView image = qr.findViewById(R.id.qr_gen_img);
        // The QR picture is set after the screen opens, so the test waits until the drawable is a
        // BitmapDrawable.
        Await.until(() -> image.getDrawable() instanceof BitmapDrawable);
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
    }

    /** Job 39, driver side: a wrong code is refused, the passenger's code checks them in. */
    @Test
    public void driverReadsPassengerQr() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        Backend.User paula = Trips.passenger("Paula");
        String id = Trips.trip(me[0], paula, true);
        // The server generates the passenger's QR code for this rollin, and that code is the one
        // the driver's reader must accept.
        String code = call("POST", Trips.S + "/user/generateQr", json("rollin_id", id), paula)
                .getJSONObject("result").getString("code");

        RollinActivity rollin = openMyRollin(main);
        // Waiting for the start button ensures the rollin has loaded before its menu is used.
        Await.until(() -> rollin.findViewById(R.id.frg_in_rollin_btn_start_rollin).isEnabled());
        // The phone's camera, and the driver lets the app use it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Camera features, a back-facing camera 0 and the CAMERA permission are all set before the
        // reader opens, so it has a camera to use.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui.chooseMenu(rollin, R.id.rollin_menu_qr_read);
        // The reader is started for a result. Its intent is kept so the result can be handed back
        // to the rollin screen later.
        Intent readerIntent = shadowOf(rollin).peekNextStartedActivityForResult().intent;
        QrReaderActivity reader = Nav.followTo(QrReaderActivity.class);

        // An unknown code keeps the reader open. The wait ends once a message shows and the
        // progress is hidden.
        reader.onQRCodeRead("no-es-un-codigo", new PointF[0]);
        Await.until(() -> Screen.texts(reader).size() > 0 && !reader.findViewById(R.id.qr_reader_progress).isShown());
        assertFalse(reader.isFinishing());

        reader.onQRCodeRead(code, new PointF[0]);
        Await.until(reader::isFinishing);
        Intent result = shadowOf(reader).getResultIntent();
        // The result carries the id of the rollin's first passenger as read from the server, which
        // is Paula here.
        assertEquals(String.valueOf(paula_id(me[0], id)), result.getStringExtra("passen_id"));
        // Robolectric does not pass the result back by itself, so it is delivered here. The rollin
        // screen then shows the confirmation.
        shadowOf(rollin).receiveResult(readerIntent, Activity.RESULT_OK, result);
        Await.until(() -> Screen.texts(rollin).contains("Pasajero confirmado."));
    }

    //--------------------------------------------------------------------------------------------//

    static JSONObject show(String id, Backend.User user) {
        // Returns the result object of the rollin as the given user sees it, or null when the
        // answer has none.
        return call("GET", Trips.C + "/rollin/show?rollin_id=" + id, null, user).optJSONObject("result");
    }

    /**
     * Reads the first passenger from the driver's passenger list; in these tests, the only
     * passenger.
     */
    private static String paula_id(Backend.User driver, String id) throws Exception {
        return call("GET", Trips.C + "/rollin/users?rollin_id=" + id, null, driver).getJSONArray("results")
                .getJSONObject(0).getJSONObject("passenger").getString("id");
    }

    /** My rollins tab, then the first row: the rollin's screen. */
    static RollinActivity openMyRollin(MainActivity main) {
        main.findViewById(R.id.nav_my_rollins).performClick();
        // The tab counts as loaded once TabPostFragment is in the main container, and only then is
        // its list searched.
        Await.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container)
                instanceof com.evmevia.rollin.fragments.posts.TabPostFragment);
        RecyclerView list = rows(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView());
        // Only the first row is opened, so callers rely on the rollin they built being listed
        // first.
        list.getChildAt(0).performClick();
        RollinActivity rollin = Nav.followTo(RollinActivity.class);
        // A short idle lets the rollin screen's first work run before callers read it.
        Nav.idle(100);
        return rollin;
    }

    /** Waits for a shown list with rows under the view. */
    static RecyclerView rows(View root) {
        RecyclerView[] found = new RecyclerView[1];
        // The assignment inside the condition keeps the list that was found, and the array carries
        // it out of the lambda.
        Await.until(() -> (found[0] = findList(root)) != null);
        return found[0];
    }

    private static RecyclerView findList(View view) {
        // Hidden views are skipped together with their children. A RecyclerView with no rows yet
        // does not match, so the wait continues until rows exist.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        // The search is depth-first in child order, and the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Taps the tab with that title and returns its page. */
    static View showTab(RollinActivity rollin, int title) {
        // The title id is turned into its text here, and that text is what Ui.tab is given to find
        // the tab.
        return Ui.tab(rollin, R.id.rollin_detail_master_tablayout, R.id.rollin_detail_master_viewpager,
                rollin.getString(title));
    }
}
