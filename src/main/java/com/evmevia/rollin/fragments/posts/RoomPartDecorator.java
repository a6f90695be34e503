/*
 * Adds room handling on top of RequestGroupPartDecorator and shares its adapter, task and
 * refresh(). Tapping a room opens RoomActivity for a result. reject asks for confirmation and then
 * deletes the room through RoomService, unless another action holds task. deleteResponse removes
 * selectedRoom on success. A returned "REMOVE" goes back through reject, "UPDATE" replaces the
 * item, a non-OK result reloads the list, and any other request code goes up to super.
 */
package com.evmevia.rollin.fragments.posts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.evmevia.rollin.R;
import com.evmevia.rollin.RoomActivity;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RoomActionListener;
import com.evmevia.rollin.interfaces.RoomClickListener;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.RoomService;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

public abstract class RoomPartDecorator extends RequestGroupPartDecorator implements RoomClickListener, RoomActionListener {

    /**
     * Set just before the delete request and read by deleteResponse; the task gate stops it from
     * changing while a delete is running.
     */
    private Room selectedRoom;

    private static final int REQUEST_CODE_ROOM = 7845;

    /**
     * One callback is shared by all deletes, so it relies on selectedRoom instead of capturing the
     * room.
     */
    private final SimpleRollinResponse deleteResponse = new SimpleRollinResponse() {
        @Override
        public void successResponse() {
            task = null;
            adapter.remove(selectedRoom);
            ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_cancel_room));
        }
    };

    private RoomService roomService = new RoomService(this);

    @Override
    public void onRoomClick(Room model) {
        Intent intent = new Intent(getContext(), RoomActivity.class);
        Gson gson = new Gson();

        intent.putExtra("room", gson.toJson(model));
        intent.putExtra("option", 5);

        startActivityForResult(intent, REQUEST_CODE_ROOM, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void accept(Room model) {

    }

    @Override
    public void reject(final Room model) {
        Utils.createDeleteDialog(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gate is checked when the user confirms, not when the dialog opens, so two
                // dialogs can be open but only one delete is sent at a time.
                if (task != null) {
                    ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.once_action));
                    return;
                }
                selectedRoom = model;
                task = roomService.delete(model.id, deleteResponse);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ROOM) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("option")) {
                    Gson gson = new Gson();
                    final Room room = gson.fromJson(data.getStringExtra("room"), Room.class);
                    switch (data.getStringExtra("option")) {
                        case "REMOVE":
                            // "REMOVE" goes through reject, so the user confirms in the delete
                            // dialog again before anything is sent.
                            reject(room);
                            break;
                        case "UPDATE":
                            adapter.updateItem(room);
                            break;
                    }
                }
            } else {
                // Any non-OK result reloads the list.
                refresh();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
