/*
 * Lets the user join a posted rollin, either by sending a request against one of their existing
 * rooms or by creating a new room from it. On start it fetches the rooms that can match the rollin
 * and lists them, and the plus and minus buttons set a seat count that also filters that list.
 * Tapping a room sends a request through PassenService. Accept instead saves a new room through
 * RoomService and then opens ShareActivity. Both paths first hide the list and controls behind a
 * loading view. Failures of the fetch and of the request reach responseError, while room-save
 * failures reach roomCreationError.
 */
package com.evmevia.rollin.fragments.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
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
import com.evmevia.rollin.RollinActivity;
import com.evmevia.rollin.ShareActivity;
import com.evmevia.rollin.adapters.LinkRoomAdapter;
import com.evmevia.rollin.decorators.AccountMenuNavigation;
import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.CreateRoomListener;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.RoomClickListener;
import com.evmevia.rollin.interfaces.RoomsRollinResponse;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.utils.MessageUtils;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SendRequestDialogFragment extends DialogFragment implements InternetErrorInterface {

    private final View.OnClickListener cancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SendRequestDialogFragment.this.dismiss();
        }
    };
    /**
     * Saves a new room built from this rollin. The counter value is used both as the seat total
     * and as the seats for sale, the room gets an empty name, and the rollin's date is passed as
     * both arrival and departure. Both buttons are disabled first, so a second tap cannot start
     * another save while this one runs.
     */
    private final View.OnClickListener createRoom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            frgSendRequestBtnAccept.setEnabled(false);
            frgSendRequestBtnCancel.setEnabled(false);

            frgSendRequestListContainer.setVisibility(View.GONE);
            frgSendRequestControlContainer.setVisibility(View.GONE);


            frgSendInvLoadingContainer.setVisibility(View.VISIBLE);
            frgSendInvLoadingTx.setText(R.string.sending_request);

            // Room creation reports failures to roomCreationError, not to responseError. Its call
            // is kept in roomTask, which only onDestroy cancels, so it outlives a stop.
            RoomService roomService = new RoomService(roomCreationError);

            String name="";
            String coming = rollin.rollin_date;
            String leaving = rollin.rollin_date;
            String computerName = rollin.id;
            int seats = Integer.parseInt(frgSendRequestSeatCount.getText().toString());
            int seats_sale = Integer.parseInt(frgSendRequestSeatCount.getText().toString());

            // The event id is sent only when the rollin has an event; otherwise null is passed.
            roomTask = roomService.saveWithRollin(name, rollin.cityFrom.id, rollin.cityTo.id,
                    rollin.event != null ?rollin.event.id : null, coming, leaving, seats, true,
                    computerName,seats_sale,roomCreateSuccess);
        }
    };
    /**
     * Runs after the room is saved and opens ShareActivity with the route, the seat count and the
     * rollin date in two forms. The date is read with the yyyy-MM-dd HH:mm:ss pattern. filter_date
     * keeps only the day part, and format_date gives the day, the month name and a 12-hour time
     * with an AM/PM marker, all in the device locale. If the date does not parse, only the stack
     * trace is printed and no activity starts.
     */
    private final SimpleRollinResponse roomCreateSuccess = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd 'de' MMMM 'a las' hh:mm aa", Locale.getDefault());
            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            try {
                Date date = sdf3.parse(rollin.rollin_date);
                Intent intent = new Intent(getActivity(), ShareActivity.class);
                intent.putExtra("from_city", rollin.cityFrom.name);
                intent.putExtra("from_city_id", rollin.cityFrom.id);
                intent.putExtra("to_city", rollin.cityTo.name);
                intent.putExtra("to_city_id", rollin.cityTo.id);
                intent.putExtra("seats", frgSendRequestSeatCount.getText().toString());
                intent.putExtra("type", "ROOM");
                intent.putExtra("filter_date", String.valueOf(sdf.format(date)));
                intent.putExtra("format_date", String.valueOf(sdf2.format(date)));
                // CLEAR_TOP with NEW_TASK brings ShareActivity forward and closes any activities
                // stacked above an existing instance of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handles failures of the room save started by Accept. Accept stays disabled and Cancel is
     * re-enabled, so the user can only close the dialog. INCOMPLETE_PROFILE shows text that
     * MessageUtils.getRolliMessages builds from the error; its accept button dismisses the dialog
     * and moves an AccountMenuNavigation host to the account screen. ROOM_LIMIT and REQUEST_LIMIT
     * show fixed messages and dismiss on accept. Any other code goes to
     * MessageUtils.showErrorMessage, and the dialog stays open.
     */
    private final InternetErrorInterface roomCreationError = new InternetErrorInterface() {
        @Override
        public void responseError(String errorCode, Object error) {
            frgSendRequestBtnAccept.setEnabled(false);
            frgSendRequestBtnCancel.setEnabled(true);

            switch (errorCode){
                case "INCOMPLETE_PROFILE":
                    CharSequence message = MessageUtils.getRolliMessages(error,getContext());
                    new AlertDialog.Builder(getContext()).setTitle(R.string.room_validation_status)
                    .setMessage(message).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            if (getActivity() instanceof AccountMenuNavigation){
                                ((AccountMenuNavigation)getActivity()).forceSelection(R.id.nav_my_account);
                            }
                        }
                    }).show();
                    break;
                case "ROOM_LIMIT":
                    new AlertDialog.Builder(getContext()).setMessage(R.string.room_creation_limit)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }).show();
                    break;
                case "REQUEST_LIMIT":
                    new AlertDialog.Builder(getContext()).setMessage(R.string.request_creation_limit)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    }).show();
                    break;
                default:
                    MessageUtils.showErrorMessage(getContext(),errorCode,error);
                    break;
            }
        }
    };
    /**
     * Runs when the possible rooms arrive. The list is stored in rooms, so a later onStart does
     * not fetch again. The adapter and list are set up only for a non-empty result; with none,
     * only the seat controls and buttons reappear, so the user can still create a room. Room
     * images are sized to the measured width of the main container.
     */
    private final RoomsRollinResponse roomsRollinResponse = new RoomsRollinResponse() {
        @Override
        public void successResponse(List<Room> rooms) {
            SendRequestDialogFragment.this.rooms = rooms;
            if (rooms.size() > 0){
                adapter = new LinkRoomAdapter(getContext(),rooms,1,roomClickListener);
                adapter.setImageWidth(getView().findViewById(R.id.frg_send_request_main_container)
                        .getMeasuredWidth());
                LinearLayoutManager dbLayoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false);
                frgSendRequestRecycler.setAdapter(adapter);
                frgSendRequestRecycler.setLayoutManager(dbLayoutManager);
                frgSendRequestListContainer.setVisibility(View.VISIBLE);
            }

            frgSendRequestControlContainer.setVisibility(View.VISIBLE);

            frgSendInvLoadingContainer.setVisibility(View.GONE);
            frgSendRequestBtnAccept.setEnabled(true);
            frgSendRequestBtnCancel.setEnabled(true);
        }
    };
    /**
     * Sends the join request for this rollin with the tapped room and the current seat count. The
     * call replaces task, so onStop now cancels this send instead of the finished fetch.
     */
    private final RoomClickListener roomClickListener = new RoomClickListener() {
        @Override
        public void onRoomClick(Room room) {
            frgSendRequestBtnAccept.setEnabled(false);
            frgSendRequestBtnCancel.setEnabled(false);

            frgSendRequestListContainer.setVisibility(View.GONE);
            frgSendRequestControlContainer.setVisibility(View.GONE);

            frgSendInvLoadingContainer.setVisibility(View.VISIBLE);
            frgSendInvLoadingTx.setText(R.string.sending_request);

            task = passenService.sendRollinRequest(rollin.id,room.id,
                    Integer.parseInt(frgSendRequestSeatCount.getText().toString()),
                    responseCallBack);
        }
    };

    /**
     * On a sent request, marks the rollin as selected and hands it to rollinClickListener, then
     * closes the dialog and shows a confirmation toast. The listener is called without a null
     * check, so setRollinClickListener must have been called first.
     */
    private final SimpleRollinResponse responseCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            rollin.selected = true;
            rollinClickListener.onRollinClick(rollin);
            dismiss();
            Toast.makeText(getActivity(), getString(R.string.success_request_sent), Toast.LENGTH_SHORT).show();
        }
    };

    //Layouts
    private LinearLayout frgSendRequestControlContainer;
    private ImageButton frgSendRequestBtnMinus;
    private TextView frgSendRequestSeatCount;
    private ImageButton frgSendRequestBtnPlus;
    private LinearLayout frgSendInvLoadingContainer;
    private TextView frgSendInvLoadingTx;
    private ProgressBar frgSendInvLoadingPgr;
    private RecyclerView frgSendRequestRecycler;
    private Button frgSendRequestBtnCancel;
    private Button frgSendRequestBtnAccept;
    private LinearLayout frgSendRequestListContainer;

    //Other
    private RoomService roomService;
    private LinkRoomAdapter adapter;
    private List<Room> rooms;
    private CreateRoomListener createRoomClickListener;
    /**
     * Holds the latest call for onStop to cancel: first the room fetch, then any request sent from
     * the list.
     */
    private Cancelable task;
    private Cancelable roomTask;
    private RollinClickListener rollinClickListener;
    private PassenService passenService;
    /**
     * Raises the seat count by one, up to the smaller of the rollin's free seats and 2, then
     * refilters the room list with the new count. For example, with 5 seats left the cap is 2, so
     * a count of 2 stays at 2. With 1 seat left the count cannot rise above 1.
     */
    private final View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int seats = Integer.parseInt(frgSendRequestSeatCount.getText().toString());
            if (seats == Math.min(rollin.seat_left, 2)) return;
            frgSendRequestSeatCount.setText(String.valueOf(seats + 1));
            if (adapter != null) {
                adapter.filter(seats + 1);
            }
        }
    };
    /**
     * Lowers the count by one but never below 1, refiltering the list the same way.
     */
    private final View.OnClickListener MinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int seats = Integer.parseInt(frgSendRequestSeatCount.getText().toString());
            if (seats == 1) return;
            frgSendRequestSeatCount.setText(String.valueOf(seats - 1));
            if (adapter != null) {
                adapter.filter(seats - 1);
            }
        }
    };

    /**
     * The rollin being joined, set by getInstance and, after recreation, rebuilt from JSON in
     * onViewCreated. The methods here dereference it without null checks.
     */
    private Rollin rollin;

    /**
     * The rollin is kept in a field rather than in arguments, so it survives recreation only
     * through onSaveInstanceState and onViewCreated.
     */
    public static SendRequestDialogFragment getInstance(Rollin rollin) {
        SendRequestDialogFragment sendRequestDialogFragment = new SendRequestDialogFragment();
        sendRequestDialogFragment.rollin = rollin;
        return sendRequestDialogFragment;
    }

    /**
     * The title feature must be requested before the dialog's content is set, which DialogFragment
     * does after this method returns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_request_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        frgSendRequestControlContainer = (LinearLayout) view.findViewById(R.id.frg_send_request_control_container);
        frgSendRequestBtnMinus = (ImageButton) view.findViewById(R.id.frg_send_request_btn_minus);
        frgSendRequestSeatCount = (TextView) view.findViewById(R.id.frg_send_request_seat_count);
        frgSendRequestBtnPlus = (ImageButton) view.findViewById(R.id.frg_send_request_btn_plus);
        frgSendInvLoadingContainer = (LinearLayout) view.findViewById(R.id.frg_send_inv_loading_container);
        frgSendInvLoadingTx = (TextView) view.findViewById(R.id.frg_send_inv_loading_tx);
        frgSendInvLoadingPgr = (ProgressBar) view.findViewById(R.id.frg_send_inv_loading_pgr);
        frgSendRequestRecycler = (RecyclerView) view.findViewById(R.id.frg_send_request_recycler);
        frgSendRequestBtnCancel = (Button) view.findViewById(R.id.frg_send_request_btn_cancel);
        frgSendRequestBtnAccept = (Button) view.findViewById(R.id.frg_send_request_btn_accept);
        frgSendRequestListContainer = (LinearLayout) view.findViewById(R.id.frg_send_request_list_container);

        // Both services report errors to this fragment's responseError. The Accept path builds its
        // own RoomService with a different handler.
        roomService = new RoomService(this);
        passenService = new PassenService(this);
        frgSendRequestBtnAccept.setOnClickListener(createRoom);
        frgSendRequestBtnCancel.setOnClickListener(cancelClick);
        frgSendRequestBtnPlus.setOnClickListener(plusListener);
        frgSendRequestBtnMinus.setOnClickListener(MinusListener);

        // Restores the rollin before onStart reads its id.
        if (savedInstanceState != null) {
            rollin = new Gson().fromJson(savedInstanceState.getString("model"), Rollin.class);
        }
    }

    public void setCreateRoomClickListener(CreateRoomListener createRoomClickListener) {
        this.createRoomClickListener = createRoomClickListener;
    }

    /**
     * Fetches rooms only while none have been received. After a finished load, returning to the
     * dialog keeps the list and the seat filter. A fetch cancelled by onStop leaves rooms null, so
     * it is started again here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (rooms == null) {
            task = roomService.getPossibleRoomsFromRollin(rollin.id, roomsRollinResponse);
            frgSendRequestControlContainer.setVisibility(View.GONE);
            frgSendRequestListContainer.setVisibility(View.GONE);
            frgSendInvLoadingContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as JSON under "model", the key that onViewCreated reads back.
        outState.putString("model", new Gson().toJson(rollin));
        super.onSaveInstanceState(outState);
    }

    public void setRollinClickListener(RollinActivity rollinActivity) {
        this.rollinClickListener = rollinActivity;
    }

    /**
     * Stopping cancels an in-flight room fetch or request send.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (roomTask != null) {
            roomTask.cancel(true);
        }
    }

    /**
     * Handles failures of the room fetch and of a request sent from the list. Every code dismisses
     * the dialog first. ALREADY_SENT only shows a toast. INCOMPLETE_PROFILE and REQUEST_LIMIT show
     * a message whose accept button moves an AccountMenuNavigation host to the account screen. Any
     * other code goes to MessageUtils.showErrorMessage.
     */
    @Override
    public void responseError(String errorCode, Object error) {
        // Taken before dismiss(), since the alerts' buttons run once this dialog is detached.
        final FragmentActivity activity = getActivity();
        frgSendRequestBtnAccept.setEnabled(false);
        frgSendRequestBtnCancel.setEnabled(true);
        //Prompt error message
        switch (errorCode){
            case "ALREADY_SENT":
                dismiss();
                Toast.makeText(getContext(),R.string.request_already_sent,Toast.LENGTH_SHORT).show();
                break;
            case "INCOMPLETE_PROFILE":
                dismiss();
                new AlertDialog.Builder(getContext()).setMessage(R.string.invalid_profile_request)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof AccountMenuNavigation){
                                    ((AccountMenuNavigation)activity).forceSelection(R.id.nav_my_account);
                                }
                            }
                        }).show();
                break;
            case "REQUEST_LIMIT":
                dismiss();
                new AlertDialog.Builder(getContext()).setMessage(R.string.request_creation_limit)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity instanceof AccountMenuNavigation){
                                    ((AccountMenuNavigation)activity).forceSelection(R.id.nav_my_account);
                                }
                            }
                        }).show();
                break;
            default:
                dismiss();
                MessageUtils.showErrorMessage(getContext(),errorCode,error);
                break;
        }
    }
}
