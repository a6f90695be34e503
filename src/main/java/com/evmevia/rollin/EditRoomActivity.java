/*
 * Lets the user change a room's description and seat count, sends the update, and returns the
 * edited room to the caller. The room arrives as JSON in the launching intent's "room" extra, or
 * from saved state after recreation. onCreate fills the description field and a seat-count
 * dropdown from it. Save goes through saveClick, which asks for confirmation when the count drops,
 * then through saveAction, which rewrites the room and starts RoomService.update. On success the
 * room is returned as JSON with option "UPDATE"; on error the progress bar hides and a Snackbar
 * shows the parsed error.
 */
package com.evmevia.rollin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evmevia.rollin.interfaces.Cancelable;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.utils.DebugUtils;
import com.google.gson.Gson;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

public class EditRoomActivity extends AppCompatActivity implements InternetErrorInterface {
    private ProgressBar editRoomProgress;
    private TextInputEditText editRoomIetDesc;
    private MaterialBetterSpinner editRoomSpnSeatCount;
    private Button editRoomBtnSave;

    /**
     * Handle of the latest update request, kept so onStop can cancel it.
     */
    private Cancelable task;
    private RoomService roomService;

    /**
     * Working copy of the room, deserialized with Gson. saveAction changes it in place, and this
     * copy is what gets saved in the instance state and returned to the caller.
     */
    private Room room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_room);

        editRoomProgress = (ProgressBar) findViewById(R.id.edit_room_progress);
        editRoomIetDesc = (TextInputEditText) findViewById(R.id.edit_room_iet_desc);
        editRoomSpnSeatCount = (MaterialBetterSpinner) findViewById(R.id.edit_room_spn_seat_count);
        editRoomBtnSave = (Button) findViewById(R.id.edit_room_btn_save);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        roomService = new RoomService(this);
        editRoomProgress.setVisibility(View.INVISIBLE);

        Gson gson = new Gson();
        // Prefer the saved copy over the intent extra so that changes saveAction made before
        // recreation are kept.
        if(savedInstanceState != null){
            room = gson.fromJson(savedInstanceState.getString("room"), Room.class);
        }else {
            room = gson.fromJson(getIntent().getStringExtra("room"), Room.class);
        }

        editRoomIetDesc.setText(room.description);
        // The options come from getPossibilities, which reads room, so room must be assigned
        // before this line.
        ArrayAdapter<String> seatCountAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, getPossibilities());
        editRoomSpnSeatCount.setAdapter(seatCountAdapter);
        editRoomSpnSeatCount.setText(String.valueOf(room.seat_count));

        editRoomBtnSave.setOnClickListener(saveClick);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("room", new Gson().toJson(room));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // parseInt throws if the spinner text is not a number; onCreate seeds the spinner with
            // room.seat_count, so it starts out numeric.
            Integer newSeatCount = Integer.parseInt(editRoomSpnSeatCount.getText().toString());
            // Only a drop below the current count asks for confirmation; Cancel leaves the room
            // untouched and sends nothing.
            if(newSeatCount < room.seat_count){
                new AlertDialog.Builder(EditRoomActivity.this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.warning_less_seat_count_when_edit_room)
                        .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                saveAction();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }else{
                saveAction();
            }
        }
    };

    private void saveAction(){
        room.description = editRoomIetDesc.getText().toString();
        // The number of taken seats stays fixed while the total changes. For example, seat_count 3
        // and seat_left 1 mean two seats are taken, so a new count of 2 gives seat_left 0.
        int seatsTaken = room.seat_count - room.seat_left;
        // The spinner is read again here because the dialog's Accept path calls saveAction without
        // any parsed value.
        room.seat_count = Integer.parseInt(editRoomSpnSeatCount.getText().toString());
        room.seat_left = room.seat_count - seatsTaken;

        editRoomProgress.setVisibility(View.VISIBLE);
        // Only id, description, same_car and seat_count are sent; seat_left is recomputed locally
        // and goes back to the caller in the result.
        task = roomService.update(room.id, room.description, room.same_car, room.seat_count, responseCallBack);
    }

    private SimpleRollinResponse responseCallBack = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            // The caller receives the locally updated room as JSON under "room", not a copy from
            // the server.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("option", "UPDATE");
            returnIntent.putExtra("room", new Gson().toJson(room));
            setResult(RESULT_OK,returnIntent);

            supportFinishAfterTransition();
        }
    };

    @Override
    protected void onStop(){
        if(task != null){
            task.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void responseError(String errorCode, Object errorData) {
        editRoomProgress.setVisibility(View.INVISIBLE);
        Snackbar.make(findViewById(R.id.edit_room_coordinator), DebugUtils.parseError(errorCode, errorData), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Builds the dropdown choices from the number of seats already taken up to 2 inclusive,
     * starting at 1 when none are taken. For example, seat_count 4 and seat_left 3 give 1 taken
     * and the list "1","2". With 3 or more taken the loop never runs and the list is empty.
     */
    public List<String> getPossibilities(){
        List<String> lPossibilities = new ArrayList<>();

        int seatsTaken = room.seat_count - room.seat_left;
        if(seatsTaken == 0){
            seatsTaken = 1;
        }

        for(int i = seatsTaken; i<=2; i++){
            lPossibilities.add(String.valueOf(i));
        }

        return lPossibilities;
    }
}
