/*
 * Shows a dialog that loads the rollins a room's invitation could go to, lets the user pick a seat
 * count, and then either sends an invitation to a chosen rollin or passes the room and seat count
 * on to create a new one. The room comes from getInstance, or from saved state after re-creation,
 * and the caller also sets the result listener through setRoomClickListener. onViewCreated binds
 * the views and services, and onStart starts the list request. The loaded list fills the adapter,
 * and a row click sends the invitation through RollerService. Success and error callbacks then
 * close the dialog or report the problem, and onStop cancels any request still running.
 */
package com.evmevia.rollin.fragments.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evmevia.rollin.R;
import com.evmevia.rollin.adapters.LinkRollinAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRollinListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.interfaces.TravelsRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.RollerService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.util.List;

/**
 * Acts as the adapter's row-click target and as the error receiver for both services, which are
 * built with this fragment.
 */
public class SendInvitationDialogFragment extends DialogFragment implements RollinClickListener, InternetErrorInterface { private LinearLayout frgSendInvLoadingContainer;
    private Room room;
    /**
     * Holds the latest request, either the list load or the invitation, so that onStop can cancel
     * it; a later request replaces an earlier one here.
     */
    private Cancelable task;
    /**
     * Stays null until the first successful load, and onStart uses that null to decide whether to
     * fetch. An empty result still leaves it non-null, so the list is not requested again on
     * restart.
     */
    private List<Rollin> rollins;
    private TextView frgSendInvLoadingTx;
    private ProgressBar frgSendInvLoadingPgr;
    private RecyclerView frgSendInvListRecycler;
    private ImageButton frgSendInvBtnMinus;
    private TextView frgSendInvSeatCount;
    private ImageButton frgSendInvBtnPlus;
    private Button frgSendInvBtnCancel;
    private Button frgSendInvBtnCreateRollin;
    private LinkRollinAdapter adapter;
    private TravelService service;
    private RollerService rollerService;
    private CreateRollinListener roomClickListener;
    private TextView frgSendInvSelectSeatLabel;

    /**
     * Raises the seat count up to min(room.seat_left, 2). For example, with seat_left 3 the cap is
     * 2, so a count of 1 becomes 2 and further clicks do nothing; with seat_left 1 the cap is 1.
     * The list is then re-filtered by the new count.
     */
    private final View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In same-car rooms the count is fixed at seat_left, so both buttons are inert.
            if (room.same_car)
                return;
            int count = Integer.parseInt(frgSendInvSeatCount.getText().toString());
            if (count == Math.min(room.seat_left, 2))
                return;
            frgSendInvSeatCount.setText(String.valueOf(++count));
            if (adapter != null)
                adapter.filter(count);
        }
    };

    /**
     * Lowers the seat count by one but never below 1, and re-filters the list to match.
     */
    private final View.OnClickListener MinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (room.same_car)
                return;
            int count = Integer.parseInt(frgSendInvSeatCount.getText().toString());
            if (count == 1)
                return;
            frgSendInvSeatCount.setText(String.valueOf(--count));
            if (adapter != null)
                adapter.filter(count);
        }
    };

    /**
     * roomClickListener must have been set through setRoomClickListener before this click; the
     * seat count is read from the counter's text.
     */
    private final View.OnClickListener createRollin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            roomClickListener.createFrom(room, Integer.parseInt(frgSendInvSeatCount.getText().toString()));
            SendInvitationDialogFragment.this.dismiss();
        }
    };

    /**
     * Receives the room's possible rollins. An empty list swaps the spinner for an empty-state
     * message while the loading container stays shown. Otherwise it builds the adapter, filters it
     * by the current seat count, and shows the list in place of the loading container.
     */
    private final TravelsRollinResponse responseCallback = new TravelsRollinResponse() {
        @Override
        public void successResponse(List<Rollin> rollins) {
            SendInvitationDialogFragment.this.rollins = rollins;
            if (rollins.size() == 0) {
                frgSendInvLoadingTx.setText(R.string.empty_possible_rollins);
                frgSendInvLoadingPgr.setVisibility(View.INVISIBLE);
            }
            else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL,
                        false);
                frgSendInvListRecycler.setLayoutManager(layoutManager);
                adapter = new LinkRollinAdapter(getContext(), rollins, SendInvitationDialogFragment.this);
                adapter.filter(Integer.parseInt(frgSendInvSeatCount.getText().toString()));
                // Takes its width from the dialog's main container as already measured, which
                // sizes the adapter's images to the dialog.
                adapter.setImageWidth(getView().findViewById(R.id.frg_send_invitation_main_container).getMeasuredWidth());
                frgSendInvListRecycler.setAdapter(adapter);
                DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), layoutManager.getOrientation());
                // The layout manager and divider are added only here, and this branch runs at most
                // once because rollins is no longer null afterwards.
                frgSendInvListRecycler.addItemDecoration(itemDecor);
                frgSendInvLoadingContainer.setVisibility(View.INVISIBLE);
                frgSendInvListRecycler.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * After a successful invitation, it reports the room to the listener, closes the dialog and,
     * when the host activity can show messages, confirms the send.
     */
    private final SimpleRollinResponse invitationCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            roomClickListener.onRoomClick(room);
            dismiss();
            if (getActivity() instanceof MessageHandler)
                ((MessageHandler)getActivity()).showCustomMessage(getString(R.string.success_invitation_sent));
        }
    };

    /**
     * Stores the room directly on the instance rather than in the fragment arguments, so
     * onSaveInstanceState and onViewCreated carry it across re-creation.
     */
    public static SendInvitationDialogFragment getInstance(Room room) {
        SendInvitationDialogFragment instance = new SendInvitationDialogFragment();
        instance.room = room;
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content, which is why this
        // is done as soon as the dialog exists.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_invitation_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Rebuilds the room from the JSON that onSaveInstanceState stored under "room".
        if (savedInstanceState != null) {
            room = new Gson().fromJson(savedInstanceState.getString("room"), Room.class);
        }
        frgSendInvLoadingContainer = (LinearLayout)view.findViewById(R.id.frg_send_inv_loading_container);
        frgSendInvSelectSeatLabel = (TextView)view.findViewById(R.id.frg_send_inv_select_seat_label);
        frgSendInvLoadingTx = (TextView)view.findViewById(R.id.frg_send_inv_loading_tx);
        frgSendInvLoadingPgr = (ProgressBar)view.findViewById(R.id.frg_send_inv_loading_pgr);
        frgSendInvListRecycler = (RecyclerView)view.findViewById(R.id.frg_send_inv_list_recycler);
        frgSendInvBtnMinus = (ImageButton)view.findViewById(R.id.frg_send_inv_btn_minus);
        frgSendInvSeatCount = (TextView)view.findViewById(R.id.frg_send_inv_seat_count);
        frgSendInvBtnPlus = (ImageButton)view.findViewById(R.id.frg_send_inv_btn_plus);
        frgSendInvBtnPlus.setOnClickListener(plusListener);
        frgSendInvBtnMinus.setOnClickListener(MinusListener);
        frgSendInvBtnCancel = (Button)view.findViewById(R.id.frg_send_inv_btn_cancel);
        frgSendInvBtnCreateRollin = (Button)view.findViewById(R.id.frg_send_inv_btn_create_rollin);
        service = new TravelService(this);
        rollerService = new RollerService(this);
        frgSendInvBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendInvitationDialogFragment.this.dismiss();
            }
        });
        frgSendInvBtnCreateRollin.setOnClickListener(createRollin);
        // For rooms needing all seats in one car, it explains the rule, greys out both counter
        // icons and sets the count to every remaining seat. mutate() keeps the tint from reaching
        // other users of the same drawable.
        if (room.same_car) {
            frgSendInvSelectSeatLabel.setText(R.string.this_room_require_all_seat_in_the_same_car);
            Drawable drawable;
            drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_add_black_36dp)).mutate();
            DrawableCompat.setTint(drawable, getResources().getColor(android.R.color.darker_gray));
            frgSendInvBtnPlus.setImageDrawable(drawable);
            drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_remove_black_36dp)).mutate();
            DrawableCompat.setTint(drawable, getResources().getColor(android.R.color.darker_gray));
            frgSendInvBtnMinus.setImageDrawable(drawable);
            frgSendInvSeatCount.setText(String.valueOf(room.seat_left));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is requested only while nothing has loaded yet. Once loaded, the list is shown
        // again, but an empty result (adapter still null) leaves the empty-state message in place.
        if (rollins == null) {
            task = service.getPossibleRollinsfromRoom(room.id, responseCallback);
            frgSendInvLoadingTx.setText(R.string.loading_possible_rollins);
            frgSendInvLoadingPgr.setVisibility(View.VISIBLE);
            frgSendInvLoadingContainer.setVisibility(View.VISIBLE);
            frgSendInvListRecycler.setVisibility(View.INVISIBLE);
        } else if (adapter != null) {
            frgSendInvLoadingContainer.setVisibility(View.INVISIBLE);
            frgSendInvListRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancels whichever request is pending when the dialog stops, whether it is the list load
        // or the invitation.
        if(task != null)
            task.cancel(true);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialises the room to JSON because it is not kept in the fragment arguments.
        outState.putString("room", new Gson().toJson(room));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRollinClick(Rollin rollin) {
        // Hides the list behind the loading view while the invitation is sent for the chosen
        // rollin with the current seat count.
        frgSendInvLoadingContainer.setVisibility(View.VISIBLE);
        frgSendInvListRecycler.setVisibility(View.INVISIBLE);
        frgSendInvLoadingTx.setText(R.string.sending_invitation);
        frgSendInvLoadingPgr.setVisibility(View.VISIBLE);
        task = rollerService.sendRollinInvitation(room.id, rollin.id, Integer.parseInt(frgSendInvSeatCount.getText().toString()), invitationCallBack);
    }

    @Override
    public void responseError(String requestError, Object requestErrorVal) {
        // Captures the activity before any dismiss, so the alert's button can still navigate after
        // the fragment is gone.
        final FragmentActivity activity = getActivity();
        // Brings the list back first, so that outcomes which keep the dialog open leave the user
        // able to pick again.
        frgSendInvLoadingContainer.setVisibility(View.INVISIBLE);
        frgSendInvListRecycler.setVisibility(View.VISIBLE);
        // The limit, incomplete-profile and existing-request codes close the dialog and show an
        // alert. Its button opens the account section when the host supports menu navigation.
        // "ALREADY_SENT" only toasts and keeps the dialog open, and any other code goes to the
        // shared error display.
        switch (requestError) {
            case "INVITATION_LIMIT":
                dismiss();
                new AlertDialog.Builder(getContext()).setMessage(R.string.invitation_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof AccountMenuNavigation)
                                    ((AccountMenuNavigation)activity).forceSelection(R.id.nav_my_account);
                            }
                        }).show();
                break;
            case "INCOMPLETE_PROFILE":
                dismiss();
                new AlertDialog.Builder(getContext()).setMessage(R.string.invalid_profile_invitation)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof AccountMenuNavigation)
                                    ((AccountMenuNavigation)activity).forceSelection(R.id.nav_my_account);
                            }
                        }).show();
                break;
            case "REQUEST_PRESENT":
                dismiss();
                new AlertDialog.Builder(getContext()).setMessage(R.string.request_present)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof AccountMenuNavigation)
                                    ((AccountMenuNavigation)activity).forceSelection(R.id.nav_my_account);
                            }
                        }).show();
                break;
            case "ALREADY_SENT":
                Toast.makeText(getContext(), R.string.invitation_already_sent, Toast.LENGTH_SHORT).show();
                break;
            default:
                MessageUtils.showErrorMessage(getContext(), requestError, requestErrorVal);
                break;
        }
    }

    /**
     * Must be called by the host before a create click or a successful invitation; it is not
     * restored with the saved state.
     */
    public void setRoomClickListener(CreateRollinListener roomClickListener) {
        this.roomClickListener = roomClickListener;
    }

}
