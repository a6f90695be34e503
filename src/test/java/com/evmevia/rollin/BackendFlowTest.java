package com.evmevia.rollin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.others.Credential;
import com.evmevia.rollin.services.AuthService;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Trips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Issue 7: the app's own services get real answers from the backend stand-in, end to end. */
@RunWith(RobolectricTestRunner.class)
public class BackendFlowTest {

    private final List<String> errors = new ArrayList<>();
    private final InternetErrorInterface onError = (code, details) -> errors.add(code);

    @Test
    public void registerLoginPublishFindRequestAndAccept() {
        String driverName = "Conductor" + (char) ('a' + new java.util.Random().nextInt(26)) + System.nanoTime() % 1000;
        Backend.User driver = registerAndLogin(driverName);
        Trips.completeDriver(driver);
        Backend.User passenger = registerAndLogin("Pasajera");
        Trips.completePassenger(passenger);

        // The driver publishes a rollin with the app's service.
        int[] route = Trips.randomRoute();
        String from = String.valueOf(route[0]), to = String.valueOf(route[1]);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 3);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
        AuthService.getInstance().save(driver.credential);
        boolean[] done = {false};
        new TravelService(onError).save(null, null, from, to, null, 0, date, 3, false, false, null, null,
                () -> done[0] = true);
        awaitDone(done);

        // The passenger finds it by its cities and day and asks for a seat.
        AuthService.getInstance().save(passenger.credential);
        List<Rollin> found = new ArrayList<>();
        String dayOnly = date.substring(0, 10);
        new TravelService(onError).list(from, to, 1, false, dayOnly, dayOnly, null, false, found::addAll);
        Await.until(() -> !found.isEmpty() || !errors.isEmpty());
        Rollin rollin = found.stream().filter(r -> r.roller != null && driverName.equals(r.roller.first_name))
                .findFirst().orElse(null);
        assertNotNull("the driver's rollin is listed: " + found.size(), rollin);
        done[0] = false;
        new PassenService(onError).sendRollinRequest(rollin.id, null, 2, () -> done[0] = true);
        awaitDone(done);

        // The driver sees the pending request and accepts it.
        AuthService.getInstance().save(driver.credential);
        List<RequestModel> requests = new ArrayList<>();
        RollerService roller = new RollerService(onError);
        roller.getPendingRequests(rollin.id, requests::addAll);
        Await.until(() -> !requests.isEmpty() || !errors.isEmpty());
        assertEquals(2, requests.get(0).seat_count);
        done[0] = false;
        roller.acceptRequest(requests.get(0).id, () -> done[0] = true);
        awaitDone(done);

        // The stand-in now counts the passenger's seats in the rollin.
        assertEquals(1, Trips.myRollin(driver).optInt("seat_left"));
    }

    /** Phone registration, SMS confirmation, registration and login through the app's services. */
    private Backend.User registerAndLogin(String firstName) {
        Backend.User user = new Backend.User();
        user.phone = Backend.newPhone();
        user.email = firstName.toLowerCase() + user.phone + "@correo.example";
        PassenService passen = new PassenService(onError);
        boolean[] done = {false};
        passen.phoneRegistration(user.phone, () -> done[0] = true);
        awaitDone(done);
        user.password = Backend.smsCode(user.phone);
        done[0] = false;
        passen.validateSMSRegistration(user.password, () -> done[0] = true);
        awaitDone(done);
        done[0] = false;
        // As RegisterActivity calls it: phone, document type, user name, then the SMS code.
        passen.register(firstName, "Prueba", user.email, user.phone, "CC", firstName.toLowerCase(), user.password,
                () -> done[0] = true);
        awaitDone(done);
        Credential[] credential = {null};
        AuthService.getInstance().login(user.email, user.password, onError, c -> credential[0] = c);
        Await.until(() -> credential[0] != null || !errors.isEmpty());
        assertNull(errors.isEmpty() ? null : errors.toString());
        user.credential = credential[0];
        return user;
    }

    private void awaitDone(boolean[] done) {
        Await.until(() -> done[0] || !errors.isEmpty());
        assertEquals("no error", "[]", errors.toString());
    }
}
