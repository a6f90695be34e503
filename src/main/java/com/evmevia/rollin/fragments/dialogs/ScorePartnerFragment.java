/*
 * Lets the user rate the confirmed seats of a Rollin in a list and sends all the ratings in a
 * single scorePartners call. getInstance removes seats whose status is not "CONFIRMED" and hands
 * the rest, with the two city names, to PartnerRateAdapter. On accept the loading container
 * replaces the list and the adapter's map of ratings is sent with the Rollin id. An error restores
 * the list and shows a message, while success dismisses. The id, cities and seats are saved to the
 * Bundle and restored before the adapter is built; onStop cancels a running request and writes
 * "-1" under "rollin_partner_score".
 */
package com.evmevia.rollin.fragments.dialogs;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PartnerRateAdapter;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.ScoreService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class ScorePartnerFragment extends DialogFragment implements InternetErrorInterface {
    private RecyclerView frgScoreRecycler;
    private Button frgScoreBtnAccept;
    private LinearLayout frgScoreLoadingContainer;
    private Cancelable scoreTask;

    private List<Seat> seats;
    private PartnerRateAdapter adapter;
    private ScoreService scoreService;
    private String cityFrom;
    private String cityTo;
    private String rollinId;

    private final View.OnClickListener acceptClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            frgScoreRecycler.setVisibility(View.GONE);
            frgScoreLoadingContainer.setVisibility(View.VISIBLE);
            // Whatever the adapter holds at tap time is sent as is; its keys and values come from
            // PartnerRateAdapter.
            Map<String, Float> scores = adapter.getItems();
            scoreTask = scoreService.scorePartners(rollinId, scores, response);
        }
    };

    private final SimpleRollinResponse response = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            dismiss();
        }
    };

    public static ScorePartnerFragment getInstance(String rollinId, String cityFrom, String cityTo,
                                                   List<Seat> seats) {
        ScorePartnerFragment scorePartnerFragment = new ScorePartnerFragment();
        scorePartnerFragment.rollinId = rollinId;
        scorePartnerFragment.cityFrom = cityFrom;
        scorePartnerFragment.cityTo = cityTo;
        // The caller's list itself is kept and filtered in place, so the caller sees the same
        // removals.
        scorePartnerFragment.seats = seats;
        for (int i = 0; i < seats.size(); i++) {
            // Every seat needs a non-null status, since equals is called on it.
            if (!scorePartnerFragment.seats.get(i).status.equals("CONFIRMED")) {
                scorePartnerFragment.seats.remove(i);
                // Stepping back re-checks the index that the removal shifted a new element into;
                // statuses CONFIRMED, PENDING, PENDING, CONFIRMED remove index 1 twice and leave
                // two seats.
                i--;
            }
        }
        return scorePartnerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scoreService = new ScoreService(this);
        return inflater.inflate(R.layout.fragment_score_partner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before the adapter is created below, which needs the seats and both cities.
            rollinId = savedInstanceState.getString("rollin_id");
            cityFrom = savedInstanceState.getString("cityFrom");
            cityTo = savedInstanceState.getString("cityTo");
            TypeToken<List<Seat>> tt = new TypeToken<List<Seat>>() {
            };
            // A TypeToken carries the generic List<Seat> type that Gson needs to build Seat
            // objects rather than plain maps.
            seats = new Gson().fromJson(savedInstanceState.getString("seats"), tt.getType());
        }
        frgScoreRecycler = (RecyclerView) view.findViewById(R.id.frg_score_recycler);
        frgScoreBtnAccept = (Button) view.findViewById(R.id.frg_score_btn_accept);
        frgScoreLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_score_loading_container);

        frgScoreBtnAccept.setOnClickListener(acceptClick);
        adapter = new PartnerRateAdapter(getContext(), seats, cityFrom, cityTo);
        frgScoreRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        frgScoreRecycler.setAdapter(adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("cityFrom", cityFrom);
        outState.putString("cityTo", cityTo);
        outState.putString("seats", new Gson().toJson(seats));
        outState.putString("rollin_id", rollinId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Cancels a request still running so its response does not reach a stopped dialog.
        if (scoreTask != null)
            scoreTask.cancel(true);
        // Written whether or not ratings were sent.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("rollin_partner_score", "-1").commit();
        super.onStop();
    }

    @Override
    public void responseError(String errorKey, Object object) {
        // Shows the list again so the user can adjust ratings and press accept once more.
        frgScoreRecycler.setVisibility(View.VISIBLE);
        frgScoreLoadingContainer.setVisibility(View.GONE);
        MessageUtils.showErrorMessage(getContext(), errorKey, object);
    }
}
