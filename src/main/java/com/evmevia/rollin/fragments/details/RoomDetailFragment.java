/*
 * Shows a read-only detail view of one Room model, with the same flow as the rollin detail screen
 * but no option. setRoom stores the model and fills the fields, and onResume refills them once the
 * view is bound. The model survives recreation as a Gson JSON string in the saved-state bundle.
 * The description and event groups are shown or hidden depending on whether those values are
 * present.
 */
package com.evmevia.rollin.fragments.details;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.models.Room;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RoomDetailFragment extends Fragment {
    /**
     * Model being displayed; null until setRoom runs or saved state is restored.
     */
    private Room room;
    private TextInputEditText frgRoomDtlsTieCityFrom;
    private TextInputEditText frgRoomDtlsTieCityTo;
    private TextInputEditText frgRoomDtlsTieSeatCount;
    private TextInputEditText frgRoomDtlsTieSameCar;
    private TextInputEditText frgRoomDtlsTieValidFrom;
    private TextInputEditText frgRoomDtlsTieValidTo;
    private LinearLayout frgRoomDtlsEventContainer;
    private TextView frgRoomDtlsTxEvent;
    private TextInputEditText frgRoomDtlsTieName;
    private TextInputLayout frgRoomDtlsTilDesc;

    /**
     * Input pattern of server timestamps and display pattern (day, literal de, full month name in
     * the default locale, 12-hour time with AM/PM). Both are kept as fields and reused on every
     * fill.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM, hh:mm aa", Locale.getDefault());
    private final View.OnClickListener eventClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public static RoomDetailFragment getInstance() {
        return new RoomDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_room_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigning all components to the fields
        frgRoomDtlsTieName = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_desc);
        frgRoomDtlsTieCityFrom = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_city_from);
        frgRoomDtlsTieCityTo = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_city_to);
        frgRoomDtlsTieSeatCount = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_seat_count);
        frgRoomDtlsTieSameCar = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_same_car);
        frgRoomDtlsTieValidFrom = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_valid_from);
        frgRoomDtlsTieValidTo = (TextInputEditText) view.findViewById(R.id.frg_room_dtls_tie_valid_to);
        frgRoomDtlsEventContainer = (LinearLayout) view.findViewById(R.id.frg_room_dtls_event_container);
        frgRoomDtlsTxEvent = (TextView) view.findViewById(R.id.frg_room_dtls_tx_event);
        frgRoomDtlsTilDesc = (TextInputLayout) view.findViewById(R.id.frg_room_dtls_til_desc);

        // The saved copy is used only when no model was set before the view was created, so a
        // model passed through setRoom early takes priority.
        if (savedInstanceState != null && room == null) {
            String roomString = savedInstanceState.getString("room", null);
            if (roomString != null) {
                room = new Gson().fromJson(roomString, Room.class);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (room != null) {
            fillViewFromModel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved as JSON under the key room. A null model is saved as the JSON text null, which
        // reads back as null.
        outState.putString("room", new Gson().toJson(room));
        super.onSaveInstanceState(outState);
    }

    /**
     * May be called before the view exists; fillViewFromModel then returns early, and onResume
     * fills the fields later.
     */
    public void setRoom(Room room) {
        this.room = room;
        fillViewFromModel();
    }

    private void fillViewFromModel() {
        // Returns when detached, because getString below needs a context.
        if (!isAdded()) return;
        if (frgRoomDtlsTieName == null) return; // In case onViewCreated hasn't been called yet

        // Fills description field
        if (room.description != null && !room.description.isEmpty()) {
            frgRoomDtlsTilDesc.setVisibility(View.VISIBLE);
            frgRoomDtlsTieName.setText(room.description);
        } else {
            frgRoomDtlsTilDesc.setVisibility(View.GONE);
        }

        // Fills destinations
        frgRoomDtlsTieCityFrom.setText(String.format("%s, %s", room.cityFrom.name, room.cityFrom.state.name));
        frgRoomDtlsTieCityTo.setText(String.format("%s, %s", room.cityTo.name, room.cityTo.state.name));

        // Fills the seat statistics
        if (room.seat_left == 1) {
            // The seat field shows seat_left. Exactly 1 uses the singular string; any other value,
            // including 0, shows the number plus the plural text, so 4 gives "4" and the seats
            // string.
            frgRoomDtlsTieSeatCount.setText(getString(R.string.one_seat));
        } else {
            frgRoomDtlsTieSeatCount.setText(String.format(Locale.US, "%d %s", room.seat_left, getString(R.string.seats)));
        }

        // Same car
        if (room.same_car) {
            frgRoomDtlsTieSameCar.setText(R.string.yes);
        } else {
            frgRoomDtlsTieSameCar.setText(R.string.no);
        }

        // Valid dates
        try {
            // Each tentative bound is parsed in its own try. Text not matching yyyy-MM-dd HH:mm:ss
            // shows the date-format-error string for that field only.
            frgRoomDtlsTieValidFrom.setText(dateFormatTo.format(dateFormatFrom.parse(room.tentative_start)));
        } catch (ParseException e) {
            frgRoomDtlsTieValidFrom.setText(R.string.date_format_error);
        }
        try {
            frgRoomDtlsTieValidTo.setText(dateFormatTo.format(dateFormatFrom.parse(room.tentative_end)));
        } catch (ParseException e) {
            frgRoomDtlsTieValidTo.setText(R.string.date_format_error);
        }

        // Fills event data
        if (room.event == null) {
            // Both branches set visibility, so a later fill with an event can show the group again
            // after it was hidden.
            frgRoomDtlsEventContainer.setVisibility(View.GONE);
        } else {
            frgRoomDtlsEventContainer.setVisibility(View.VISIBLE);
            frgRoomDtlsTxEvent.setText(room.event.title);
            frgRoomDtlsTxEvent.setOnClickListener(eventClick);
        }
    }
}
