/*
 * Tests the trip chat inside RollinActivity against the backend. The other party writes through
 * say, and the tests watch the app's list with Screen.texts, send pushes with App.push and read
 * local history with HistoryMessageDBHelper. The messages and last helpers read the backend's copy
 * to confirm what the app sent. The first test covers paging, sending and receiving; the second
 * covers an ended trip reached from the history tab.
 */
package com.evmevia.rollin;

import static com.evmevia.rollin.support.Backend.call;
import static com.evmevia.rollin.support.Backend.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evmevia.rollin.models.ChatMessage;
import com.evmevia.rollin.services.HistoryMessageDBHelper;
import com.evmevia.rollin.support.App;
import com.evmevia.rollin.support.Await;
import com.evmevia.rollin.support.Backend;
import com.evmevia.rollin.support.Nav;
import com.evmevia.rollin.support.Screen;
import com.evmevia.rollin.support.ShadowGoogleApiAvailability;
import com.evmevia.rollin.support.Trips;
import com.evmevia.rollin.support.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Job 40: the trip chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class ChatJobsTest {

    /**
     * Base of the chat endpoints called directly as either user.
     */
    private static final String B = "https://backend.example/api";

    /**
     * The driver opens the chat of a rollin where the passenger already wrote 25 messages: the
     * newest 20 show, scrolling up loads the 5 older. An empty message is not sent, a typed one is;
     * the passenger's next message arrives as a push. Everything shown is kept in local history.
     */
    @Test
    public void driverChatsWithPassenger() throws Exception {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Carlos");
        Trips.completeDriver(me[0]);
        Backend.User paula = Trips.passenger("Paula");
        String id = Trips.trip(me[0], paula, false);
        // All 25 messages exist on the backend before the driver opens the chat, so both the first
        // page and the older page are loaded from there.
        for (int i = 1; i <= 25; i++) {
            if (i == 6) {
                Thread.sleep(1100); // the older five belong to an earlier second
            }
            say(paula, id, "Mensaje " + i);
        }

        RollinActivity rollin = TripJobsTest.openMyRollin(main);
        View chat = TripJobsTest.showTab(rollin, R.string.chat);
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        // The first page holds the newest 20 messages, and "Mensaje 25" must be among them.
        Await.until(() -> list.getAdapter().getItemCount() == 20);
        Await.until(() -> Screen.texts(list).contains("Mensaje 25"));

        // Position 0 is the newest, so scrolling to position 19, the last one loaded, fetches the
        // 5 older messages: 20 + 5 = 25.
        list.scrollToPosition(19);
        Await.until(() -> list.getAdapter().getItemCount() == 25);
        // Position 24 is the oldest message, "Mensaje 1".
        list.scrollToPosition(24);
        Await.until(() -> Screen.texts(list).contains("Mensaje 1"));

        ViewGroup input = chat.findViewById(R.id.chat_msg_input);
        EditText field = find(input, EditText.class);
        Button send = find(input, Button.class);
        // Sends with an empty field; the count must stay at 25.
        send.performClick();
        list.scrollToPosition(0);
        Await.until(() -> Screen.texts(list).contains("Mensaje 25"));
        assertEquals(25, list.getAdapter().getItemCount());

        field.setText("Salgo a las 6 del parque");
        send.performClick();
        // The typed message raises the count to 26.
        Await.until(() -> list.getAdapter().getItemCount() == 26 && Screen.texts(list).contains("Salgo a las 6 del parque"));
        assertEquals("", field.getText().toString());
        // The backend's last message must be the typed text.
        assertEquals("Salgo a las 6 del parque", last(messages(id, paula)).getString("content"));

        JSONObject reply = say(paula, id, "Perfecto, allá nos vemos");
        // The push carries the reply's own JSON from the backend as its message field.
        App.push("has_message", "true", "rollin_id", id, "message", reply.toString(),
                "gcm.notification.title", "Paula", "gcm.notification.body", "Perfecto, allá nos vemos");
        Await.until(() -> Screen.texts(list).contains("Perfecto, allá nos vemos"));

        List<String> kept = new ArrayList<>();
        // Collects the content of every message kept in local history for this rollin.
        for (ChatMessage m : new HistoryMessageDBHelper(RuntimeEnvironment.getApplication()).extractMessages(id)) {
            kept.add(m.content);
        }
        // On failure, the message lists what was kept.
        assertTrue(kept.toString(), kept.contains("Mensaje 1") && kept.contains("Salgo a las 6 del parque")
                && kept.contains("Perfecto, allá nos vemos"));
    }

    /** Job 40, an ended trip: its chat, reached from the history tab, is read-only. */
    @Test
    public void endedTripChatIsReadOnly() {
        Backend.User[] me = new Backend.User[1];
        MainActivity main = App.startLoggedIn(me, "Paula");
        Trips.completePassenger(me[0]);
        Backend.User carlos = Trips.driver("Carlos");
        String id = Trips.trip(carlos, me[0], true);
        say(carlos, id, "Gracias por viajar");
        // Starting and then ending the rollin on the backend makes the trip ended.
        call("POST", Trips.C + "/rollin/start", json("rollin_id", id), carlos);
        call("POST", Trips.C + "/rollin/end", json("rollin_id", id), carlos);

        main.findViewById(R.id.nav_my_rollins).performClick();
        Await.until(() -> main.findViewById(R.id.frg_tab_tablelayout) != null);
        View history = Ui.tab(main, R.id.frg_tab_tablelayout, R.id.frg_tab_viewpager,
                main.getString(R.string.historic_posts));
        TripJobsTest.rows(history).getChildAt(0).performClick();
        RollinActivity rollin = Nav.followTo(RollinActivity.class);
        // r_context 1 is the value expected when the rollin is opened from the history tab.
        assertEquals(1, rollin.getIntent().getIntExtra("r_context", 0));
        View chat = TripJobsTest.showTab(rollin, R.string.chat);
        RecyclerView list = chat.findViewById(R.id.chat_msg_list);
        Await.until(() -> Screen.texts(list).contains("Gracias por viajar"));
        ViewGroup input = chat.findViewById(R.id.chat_msg_input);
        // Read-only means both the field and the send button are disabled.
        assertFalse(find(input, EditText.class).isEnabled());
        assertFalse(find(input, Button.class).isEnabled());
    }

    //--------------------------------------------------------------------------------------------//

    private static JSONObject say(Backend.User user, String rollinId, String text) {
        // Returns the posted message's "result" object, which the first test puts into a push.
        return call("POST", B + "/chat/sendMessage", json("rollin_id", rollinId, "content", text), user)
                .optJSONObject("result");
    }

    private static JSONArray messages(String rollinId, Backend.User user) {
        // Returns the backend's "results" array for the rollin; last takes its final entry.
        return call("POST", B + "/chat/getMessages", json("rollin_id", rollinId), user).optJSONArray("results");
    }

    private static JSONObject last(JSONArray array) {
        // On an empty array the index is -1, so optJSONObject returns null.
        return array.optJSONObject(array.length() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return (T) group.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
