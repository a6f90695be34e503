/*
 * Opens a rollin in RollinActivity and applies what that screen returns. An OK result with
 * "REMOVE" leads to a confirmation dialog and then either a delete through TravelService (no
 * roller) or an abandon through PassenService (roller set). "UPDATE" replaces the item in the
 * adapter, and any non-OK result reloads the list. Both server calls store their handle in the
 * inherited task and use the same success handling. getDatePart and hoursBetween are date helpers.
 */
package com.evmevia.rollin.fragments.posts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.evmevia.rollin.R;
import com.evmevia.rollin.RollinActivity;
import com.evmevia.rollin.interfaces.MessageHandler;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.SimpleRollinResponse;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.services.PassenService;
import com.evmevia.rollin.services.TravelService;
import com.evmevia.rollin.utils.RollinUtils;
import com.evmevia.rollin.views.Utils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Adds rollin click, remove and update handling on top of RoomPartDecorator. adapter, task,
 * contextOption and refresh() come from the superclasses. deleteResponse gives each request its
 * own callback, for both deleting and abandoning.
 */
public abstract class RollinPartDecorator extends RoomPartDecorator implements RollinClickListener {

    /**
     * Tells rollin results apart from the room results that RoomPartDecorator handles through
     * super.
     */
    private static final int REQUEST_CODE_ROLLIN = 4568;

    /**
     * On success the callback clears task, removes the item from the adapter, removes its calendar
     * entry by rollin id and shows a message; the activity must implement MessageHandler.
     */
    private SimpleRollinResponse deleteResponse(final Rollin rollinToDelete) {
        return new SimpleRollinResponse() {
            @Override
            public void successResponse() {
                task = null;
                adapter.remove(rollinToDelete);

                RollinUtils.removeCalendar(getContext(), rollinToDelete.id);

                ((MessageHandler) getActivity()).showCustomMessage(getString(R.string.success_cancel_rollin));
            }
        };
    }

    /**
     * Built when the object is constructed, with this fragment passed to the service.
     */
    private final TravelService travelService = new TravelService(this);

    @Override
    public void onRollinClick(Rollin rollin) {
        // Taps that arrive before the list adapter exists are ignored.
        if (adapter == null) {
            return;
        }

        Intent intent = new Intent(getContext(), RollinActivity.class);
        Gson gson = new Gson();

        intent.putExtra("rolli", gson.toJson(rollin));
        intent.putExtra("r_context", contextOption);
        // The rollin travels as JSON under "rolli" and the inherited contextOption under
        // "r_context"; "option" is 5 when there is no roller and 3 otherwise.
        if (rollin.roller == null) {
            intent.putExtra("option", 5);
        } else {
            intent.putExtra("option", 3);
        }

        startActivityForResult(intent, REQUEST_CODE_ROLLIN, ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity()).toBundle());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ROLLIN) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned "option" is a String, unlike the int sent; only "REMOVE" and
                // "UPDATE" act, and any other value does nothing.
                if (data.hasExtra("option")) {
                    Gson gson = new Gson();
                    final Rollin rollin = gson.fromJson(data.getStringExtra("rolli"), Rollin.class);
                    switch (data.getStringExtra("option")) {
                        case "REMOVE":
                            processRemove(rollin);
                            break;
                        case "UPDATE":
                            adapter.updateItem(rollin);
                            break;
                    }
                }
            } else {
                // Any non-OK result, such as the user backing out, reloads the list through
                // refresh().
                refresh();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void processRemove(final Rollin rollin) {
        // Only CREATED maps to 0, and only 0 leads to a dialog; e.g. "PREPARED" maps to 2, so that
        // rollin stays in the list and nothing is sent.
        int status = 0;

        if (rollin.roller == null) {
            switch (rollin.status) {
                case "CANCELED":
                    status = 1;
                    break;
                case "CREATED":
                    status = 0;
                    break;
                case "PREPARED":
                    status = 2;
                    break;
                case "PROGRESS":
                    status = 3;
                    break;
                case "FINISHED":
                    status = 4;
                    break;
                default:
                    status = -1;
            }

            if (status == 0) {
                // For example, seat_count 4 and seat_left 4 give the plain delete dialog, while 4
                // and 2 give the dialog that mentions passengers; both confirm the same delete
                // call.
                if (rollin.seat_count == rollin.seat_left) { // no seat taken yet

                    Utils.createDeleteDialog(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            task = travelService.delete(rollin.id, deleteResponse(rollin));
                        }
                    });

                } else { // some seats already taken

                    Utils.createDialog(getContext(), R.string.face_delete_rollin_with_passengers, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            task = travelService.delete(rollin.id, deleteResponse(rollin));
                        }
                    });
                }
            }

        } else {

            // With a roller set, the same status mapping applies, and only a CREATED rollin offers
            // to abandon it.
            switch (rollin.status) {
                case "CANCELED":
                    status = 1;
                    break;
                case "CREATED":
                    status = 0;
                    break;
                case "PREPARED":
                    status = 2;
                    break;
                case "PROGRESS":
                    status = 3;
                    break;
                case "FINISHED":
                    status = 4;
                    break;
                default:
                    status = -1;
            }

            if (status == 0) {
                Utils.createDialog(getContext(), R.string.face_abandone_rollin, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PassenService passenService = new PassenService(RollinPartDecorator.this);
                        // Abandoning uses the same success callback as deleting, so the item also
                        // leaves the list and its calendar entry is removed.
                        task = passenService.cancelRollin(rollin.id, deleteResponse(rollin));
                    }
                });
            }
        }
    }

    /**
     * Returns a Calendar in the default time zone, set to midnight of the given day; e.g.
     * 14:35:10.250 becomes 00:00:00.000 of the same day.
     */
    private Calendar getDatePart(Date date) {
        Calendar cal = Calendar.getInstance();       // get calendar instance
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
        cal.set(Calendar.MINUTE, 0);                 // set minute in hour
        cal.set(Calendar.SECOND, 0);                 // set second in minute
        cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

        return cal;                                  // return the date part
    }

    /**
     * Helper method finds whole hours between two dates, truncated.
     *
     * @param start initial date
     * @param end   the end date
     * @return amount of hours
     */
    public long hoursBetween(Date start, Date end) {
        // The millisecond difference is truncated toward zero; e.g. 150 minutes gives 2, and an
        // end 90 minutes before the start gives -1.
        long millis = end.getTime() - start.getTime();

        return TimeUnit.MILLISECONDS.toHours(millis);
    }
}
