/*
 * Loads payments through RollerService and shows them in a vertical list with dividers, opening a
 * payment screen when one is tapped. A loading panel with text and a spinner stays up until a
 * non-empty list arrives. Its visibility doubles as the "still need to load" flag that onStart
 * checks, so after an empty result or an error the panel stays and the next start asks again.
 * onStop cancels any request in flight, and failures are shown in the panel and then passed to the
 * host activity or shown as a message.
 */
package com.evmevia.rollin.fragments.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmevia.rollin.PaymentActivity;
import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.PaymentAdapter;
import com.evmevia.rollin.interfaces.CanSetTitle;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.HasTitle;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.PaymentClickListener;
import com.evmevia.rollin.interfaces.PaymentsRollinResponse;
import com.evmevia.rollin.models.Payment;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.util.List;

public class PaymentListFragment extends Fragment implements InternetErrorInterface, PaymentClickListener, HasTitle {
    private RecyclerView frgRollinListRecycler;
    private PaymentAdapter adapter;
    private RollerService service;
    private LinearLayout frgRollinLoadingContainer;
    private TextView frgRollinLoadingTx;
    private ProgressBar frgRollinLoadingPgr;
    /**
     * Handle of the running getPayments request, kept so onStop can cancel it; null when nothing
     * is pending.
     */
    private Cancelable task;
    /**
     * Empty result: the panel stays visible with the empty text and no spinner, so the list stays
     * hidden and the next onStart fetches again. Non-empty result: the adapter gets the items and
     * the panel is swapped for the list, which stops reloads on later starts.
     */
    private PaymentsRollinResponse responseCallBack = new PaymentsRollinResponse() {

        @Override
        public void successResponse(List<Payment> successResponse) {
            if (successResponse.size() == 0) {
                frgRollinLoadingTx.setText(R.string.empty_payments);
                frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
            } else {
                adapter.setItems(successResponse);
                frgRollinLoadingContainer.setVisibility(View.INVISIBLE);
                frgRollinListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    public static PaymentListFragment getInstance() {
        return new PaymentListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected never receives the toolbar's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("Fabric", "Back Button Pressed");
        switch (item.getItemId()) {
            // The home button behaves like a system back press on the host; every other item falls
            // through to the default handling.
            case android.R.id.home:
                Log.i("Fabric", "home on backpressed");
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getTitle calls getString, which needs an attached fragment, and that holds once
        // super.onAttach has run; hosts that are not CanSetTitle keep their own title.
        if (getActivity() instanceof CanSetTitle) {
            CanSetTitle canSetTitle = (CanSetTitle) getActivity();
            canSetTitle.setCustomTitle(getTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rollin_list, container, false);
        frgRollinLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_rollin_loading_container);
        frgRollinLoadingTx = (TextView) view.findViewById(R.id.frg_rollin_loading_tx);
        frgRollinLoadingPgr = (ProgressBar) view.findViewById(R.id.frg_rollin_loading_pgr);
        frgRollinListRecycler = (RecyclerView) view.findViewById(R.id.frg_rollin_list_recycler);
        // The panel's starting visibility comes from the layout; onStart fetches only while the
        // panel is visible.
        frgRollinLoadingTx.setText(R.string.loading_rooms);
        // The service is handed this fragment, which is an InternetErrorInterface.
        service = new RollerService(this);
        // The adapter receives this fragment as its PaymentClickListener.
        adapter = new PaymentAdapter(getContext(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        frgRollinListRecycler.setLayoutManager(layoutManager);
        frgRollinListRecycler.setAdapter(adapter);
        frgRollinListRecycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Once a non-empty list is shown the panel is hidden, so returning to the screen does not
        // refetch; after an empty result or an error the panel is still visible and the request is
        // repeated.
        if (frgRollinLoadingContainer.getVisibility() == View.VISIBLE)
            loadItems();
    }

    @Override
    public void onStop() {
        // Cancels any pending request and drops the handle; the next onStart makes a new one if
        // the panel is still visible.
        if (task != null)
            task.cancel(true);
        task = null;
        super.onStop();
    }

    private void loadItems() {
        task = service.getPayments(responseCallBack);
    }

    @Override
    public void onPaymentClick(Payment payment) {
        Intent payIntent = new Intent(getContext(), PaymentActivity.class);
        // The payment travels as a Gson JSON string under the "payment" extra, so the receiving
        // side needs that key and a Gson parse back into Payment.
        String pay = new Gson().toJson(payment);
        payIntent.putExtra("payment", pay);
        startActivity(payIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void responseError(String errorCode, Object extras) {
        // The panel stays visible with the error text and no spinner, so the next onStart retries.
        // The error is reported once: through the host if it implements InternetErrorInterface,
        // otherwise as a MessageUtils message.
        frgRollinLoadingTx.setText(R.string.frg_payments_error);
        frgRollinLoadingPgr.setVisibility(View.INVISIBLE);
        if (getActivity() instanceof InternetErrorInterface) {
            InternetErrorInterface errorInterface = (InternetErrorInterface) getActivity();
            errorInterface.responseError(errorCode, extras);
        } else
            MessageUtils.showErrorMessage(getContext(), errorCode, extras);
    }

    @Override
    public String getTitle() {
        return getString(R.string.payments);
    }
}
