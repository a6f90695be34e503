/*
 * Shows the passengers confirmed for one trip, identified by the id given through setRollinId.
 * When resumed while the loading panel is still visible, it asks TravelService for the trip's
 * seats and hands the result to responseCallBack, which either shows an empty message or fills the
 * RecyclerView with a PersonAdapter and hides the panel. Clicking a seat opens that passenger's
 * profile. Failures are written into the panel and passed on, and the pending request is cancelled
 * on stop.
 */
package com.evmevia.rollin.fragments.demands;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.ProfileActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PersonAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SeatClickListener;
import com.evmevia.rollin.interfaces.SeatsRollinResponse;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.util.List;

/**
 *
 * Muestra la lista de pasajeros confirmados de un viaje
 */
public class ConfirmedListFragment extends Fragment implements InternetErrorInterface,
        SeatClickListener {
    private static final String TAG_CONFIRMED_USER_DETAIL = "confirmed_detail";
    private int option;
    private String rollinId;

    private Cancelable task;
    private TravelService travelService;

    private LinearLayout frgRollinLoadingContainer;
    private ProgressBar frgRollinLoadingPgr;
    private TextView frgRollinLoadingTx;
    private RecyclerView frgRollinListRecycler;
    private PersonAdapter adapter;

    /**
     * Sets option as a plain field rather than in the arguments Bundle, so it survives recreation
     * only through onSaveInstanceState and the restore in onCreateView.
     */
    public static Fragment getInstance(int option) {
        ConfirmedListFragment fragment = new ConfirmedListFragment();
        fragment.option = option;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rollin_list, container, false);

        frgRollinLoadingContainer = v.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = v.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = v.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = v.findViewById(R.id.frg_rollin_list_recycler);

        // When the system recreates the fragment, its fields start at default values (0 and null),
        // so option and the trip id are read back from the saved state here.
        if (savedInstanceState != null) {
            option = savedInstanceState.getInt("option");
            rollinId = savedInstanceState.getString("rollin_id");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The panel is hidden only after a non-empty result, so a loaded list is not fetched again
        // on later resumes. An empty or failed load leaves it visible, so the request is sent
        // again on the next resume.
        if (frgRollinLoadingContainer.getVisibility() == View.VISIBLE) {
            // The service gets this fragment as its error listener, so request failures arrive in
            // responseError below.
            travelService = new TravelService(this);
            frgRollinLoadingTx.setText(R.string.loading_confirmed);
            task = travelService.getConfirmedUsers(rollinId, responseCallBack);
        }
    }

    /**
     * On an empty list the panel stays visible with the empty text and only the spinner is hidden.
     * Otherwise the adapter and a vertical, non-reversed layout manager are attached, and the list
     * takes the panel's place.
     */
    private SeatsRollinResponse responseCallBack = new SeatsRollinResponse() {
        @Override
        public void successResponse(List<Seat> items) {
            if (items.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_confirmed);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                adapter = new PersonAdapter(getContext(), items, ConfirmedListFragment.this);
                frgRollinListRecycler.setAdapter(adapter);
                LinearLayoutManager mng = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL,
                        false);
                frgRollinListRecycler.setLayoutManager(mng);

                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Listener del onClick sobre un Seat
     *
     * Abre el perfil del Person que fue seleccionado
     *
     * @param seat      el Seat seleccionado
     * */
    @Override
    public void onSeatClick(Seat seat) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        // Passes option 4 and the seat's passenger serialised to a JSON string with Gson, and
        // starts the activity with a scene transition.
        intent.putExtra("option", 4);
        intent.putExtra("model", new Gson().toJson(seat.passenger));
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation
                (getActivity());
        ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("option", option);
        outState.putString("rollin_id", rollinId);
        super.onSaveInstanceState(outState);
    }

    public int getOption() {
        return option;
    }

    @Override
    public void responseError(String err, Object body) {
        // Leaves the panel visible with the error text, which also makes the next onResume retry.
        // The error itself goes to the activity when it implements InternetErrorInterface,
        // otherwise to MessageUtils.
        frgRollinLoadingTx.setText(R.string.frg_confirmed_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof  InternetErrorInterface) {
            ((InternetErrorInterface)getActivity()).responseError(err,  body);
        } else {
            MessageUtils.showErrorMessage(getContext(), err, body);
        }
    }

    public void setRollinId(String rollinId) {
        this.rollinId = rollinId;
    }

    @Override
    public void onStop() {
        // Stops the pending request once the fragment is no longer visible. Nulling the field
        // means a later onStop does not cancel the same task again.
        if (task != null) task.cancel(true);
        task = null;
        super.onStop();
    }
}
