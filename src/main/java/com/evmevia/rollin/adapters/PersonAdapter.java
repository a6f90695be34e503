/*
 * Shows invitations, ride requests or seats in one shared row layout of a RecyclerView; the
 * constructor used picks which kind, and that choice never changes for the adapter. Each
 * constructor copies its input into one Object list, stores the listener or listeners in untyped
 * fields and fixes option, which every later method switches on. onCreateViewHolder sets which
 * controls each row shows and attaches shared click listeners. onBindViewHolder fills the row and
 * stores its position as a tag on each clickable view; each listener reads that tag back to find
 * its model and casts the stored listener to the interface for the mode. remove and setStatus
 * change the list from outside and send adapter notifications, so positions and tags stay in step.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.InvitationActionListener;
import com.evmevia.rollin.interfaces.InvitationClickListener;
import com.evmevia.rollin.interfaces.RequestActionListener;
import com.evmevia.rollin.interfaces.RequestClickListener;
import com.evmevia.rollin.interfaces.SeatClickListener;
import com.evmevia.rollin.models.Attachment;
import com.evmevia.rollin.models.InvitationModel;
import com.evmevia.rollin.models.RequestModel;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.models.Seat;
import com.evmevia.rollin.services.ResourceService;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.ViewHolder> {

    /**
     * Display modes kept in option. USERS_CONFIRMED shows Seat rows, INVITATION_SENT shows
     * InvitationModel rows, and the two request modes show RequestModel rows.
     */
    private static final int INVITATION_SENT = 0;
    private static final int REQUEST_SENT = 1;
    private static final int REQUEST_RECEIVED = 2;
    private static final int USERS_CONFIRMED = 4;

    /**
     * Row data in adapter order, with one model type per adapter. The constructor fills a new
     * list, so remove and setStatus change this list and not the caller's. Indexes here are the
     * adapter positions that onBindViewHolder stores as view tags.
     */
    private final List<Object> models;
    private final LayoutInflater layoutInflater;
    /**
     * Set once by the constructor; every switch in this class branches on it.
     */
    private final int option;
    private final int borderWidth;
    private final int profileImageSize;
    private final int borderColor;

    /**
     * Parses timestamps laid out as year-month-day then hours, minutes and seconds. created_at
     * values and birth dates must both follow this pattern, or parse throws ParseException.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Prints the two-digit day, the literal word de and the full month name in the device locale;
     * the year and time are dropped.
     */
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMMM", Locale.getDefault());

    /**
     * Row click target. It holds an InvitationClickListener, a RequestClickListener or a
     * SeatClickListener, depending on the constructor, and the handlers cast it by option, so
     * listener and mode must match.
     */
    private Object mListener;
    /**
     * Target for accept, reject and cancel on requests. Only the request constructor sets it; in
     * the other modes it stays null.
     */
    private Object mListenerAction;

    /**
     * Invitation mode: every row is an InvitationModel and shows a remove button.
     */
    public PersonAdapter(Context context, List<InvitationModel> rolliInvitation, InvitationClickListener listener) {
        models = new ArrayList<>();
        for (InvitationModel model : rolliInvitation) {
            models.add(model);
        }
        this.layoutInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.option = INVITATION_SENT;
        this.borderColor = Color.RED;
        Resources resources = context.getResources();
        // Converts dip to pixels with the screen density. At density 3.0 this gives a 2 × 3 = 6 px
        // border and a 50 × 3 = 150 px image size, truncated by the int cast. profileImageSize is
        // passed to ResourceService.getImageUrl when photos load.
        this.borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                resources.getDisplayMetrics());
        this.profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                resources.getDisplayMetrics());
    }

    /**
     * Request mode. The option string "requests_received" selects received requests, which get
     * accept and reject controls. Any other non-null string selects sent requests, which get a
     * remove button. A null option throws NullPointerException at equals.
     */
    public PersonAdapter(Context context, List<RequestModel> requestModels,
                         RequestClickListener listener, RequestActionListener actionListener, String option) {
        models = new ArrayList<>();
        for (RequestModel model : requestModels) {
            models.add(model);
        }

        this.layoutInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.mListenerAction = actionListener;
        if (option.equals("requests_received")) {
            this.option = REQUEST_RECEIVED;
        } else {
            this.option = REQUEST_SENT;
        }
        this.borderColor = Color.RED;
        Resources resources = context.getResources();
        this.borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                resources.getDisplayMetrics());
        this.profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                resources.getDisplayMetrics());
    }

    /**
     * Seat mode: every row is a Seat, and clicks on the row or on the details text go to the
     * SeatClickListener.
     */
    public PersonAdapter(Context context, List<Seat> seats, SeatClickListener listener) {
        this.models = new ArrayList<>();
        for (Seat seat : seats) {
            this.models.add(seat);
        }
        this.layoutInflater = LayoutInflater.from(context);
        this.mListener = listener;
        this.option = USERS_CONFIRMED;
        this.borderColor = Color.RED;
        Resources resources = context.getResources();
        this.borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                resources.getDisplayMetrics());
        this.profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                resources.getDisplayMetrics());
    }

    // 'View Holder' do Recycler View
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemPersonArrow;
        LinearLayout itemPersonContainerCitiesNames;
        TextView itemPersonTxCityFrom;
        TextView itemPersonTxCityTo;
        CircleImageView itemPersonProfileImg;
        TextView itemRollinTxDriverNameAndAge;
        TextView itemRollinTxSeatCount;
        LinearLayout itemPersonContainerBtn;
        ImageButton itemPersonBtnRemove;
        ImageButton itemPersonBtnReject;
        TextView itemPersonTxAccept;
        TextView itemPersonTxRollinDate;
        ImageView itemPersonTagImg;

        /**
         * Looks up every view reference once for each inflated row, so binding a recycled row
         * needs no findViewById calls. All modes inflate the same item_person layout.
         */
        ViewHolder(View itemView) {
            super(itemView);
            itemPersonArrow = (ImageView) itemView.findViewById(R.id.item_person_arrow);
            itemPersonContainerCitiesNames = (LinearLayout) itemView.findViewById(R.id.item_person_container_cities_names);
            itemPersonTxCityFrom = (TextView) itemView.findViewById(R.id.item_person_tx_city_from);
            itemPersonTxCityTo = (TextView) itemView.findViewById(R.id.item_person_tx_city_to);
            itemPersonProfileImg = (CircleImageView) itemView.findViewById(R.id.item_person_profile_img);
            itemRollinTxDriverNameAndAge = (TextView) itemView.findViewById(R.id.item_rollin_tx_driver_name_and_age);
            itemRollinTxSeatCount = (TextView) itemView.findViewById(R.id.item_rollin_tx_seat_count);
            itemPersonContainerBtn = (LinearLayout) itemView.findViewById(R.id.item_person_container_btn);
            itemPersonBtnRemove = (ImageButton) itemView.findViewById(R.id.item_person_btn_remove);
            itemPersonBtnReject = (ImageButton) itemView.findViewById(R.id.item_person_btn_reject);
            itemPersonTxAccept = (TextView) itemView.findViewById(R.id.item_person_tx_accept);
            itemPersonTxRollinDate = (TextView) itemView.findViewById(R.id.item_person_tx_rollin_date);
            itemPersonTagImg = (ImageView) itemView.findViewById(R.id.item_person_tag_img);
        }
    }

    // Inflate do layout que se repete ('View Holder')
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Infla a layout que será exibida em cada uma das posições do Recycler View
        ViewHolder holder = null;
        // Each constructor sets option to one of the four constants, so exactly one branch runs
        // and holder is non-null below; viewType is ignored. The visibility and listeners set here
        // stay with the holder through recycling, because within one adapter every holder is built
        // the same way. Binding changes only the parts that depend on each model's status.
        switch (option) {
            case INVITATION_SENT:
                holder = new ViewHolder(layoutInflater.inflate(R.layout.item_person, parent, false));
                holder.itemPersonTxAccept.setVisibility(View.GONE);
                holder.itemPersonBtnReject.setVisibility(View.GONE);
                holder.itemPersonBtnRemove.setVisibility(View.VISIBLE);
                holder.itemPersonBtnRemove.setOnClickListener(removeClickListener);
                break;
            case REQUEST_SENT:
                holder = new ViewHolder(layoutInflater.inflate(R.layout.item_person, parent, false));
                holder.itemPersonTxAccept.setVisibility(View.GONE);
                holder.itemPersonBtnReject.setVisibility(View.GONE);
                holder.itemPersonBtnRemove.setVisibility(View.VISIBLE);
                holder.itemPersonBtnRemove.setOnClickListener(removeClickListener);
                break;
            case REQUEST_RECEIVED:
                holder = new ViewHolder(layoutInflater.inflate(R.layout.item_person, parent, false));
                holder.itemPersonTxAccept.setVisibility(View.VISIBLE);
                holder.itemPersonBtnReject.setVisibility(View.VISIBLE);
                holder.itemPersonBtnRemove.setVisibility(View.GONE);
                holder.itemPersonBtnReject.setOnClickListener(rejectClickListener);
                holder.itemPersonTxAccept.setOnClickListener(acceptClickListener);
                break;
            case USERS_CONFIRMED:
                // Seat rows reuse the accept text as a details link and the city-to field as a
                // travel status line, so the arrow and the city-from field are hidden.
                holder = new ViewHolder(layoutInflater.inflate(R.layout.item_person, parent, false));
                // Seta quais componentes da view devem ficar visíveis ou invisíveis para essa situação
                holder.itemPersonArrow.setVisibility(View.GONE);
                holder.itemPersonTxCityFrom.setVisibility(View.GONE);
                holder.itemPersonTxAccept.setVisibility(View.VISIBLE);
                holder.itemPersonBtnReject.setVisibility(View.GONE);
                holder.itemPersonBtnRemove.setVisibility(View.GONE);
                holder.itemPersonTxAccept.setText(R.string.see_details);
                holder.itemPersonTxAccept.setOnClickListener(acceptClickListener);
                break;
        }
        // In every mode a click on the whole row opens details; the listener finds its model
        // through the position tag that onBindViewHolder puts on itemView.
        holder.itemView.setOnClickListener(viewDetails);
        return holder;
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * One listener instance serves every row, so it cannot capture a position; it reads the view
     * tag written at bind time. Each mode passes the model at that position to the row listener,
     * cast to the interface the constructor stored.
     */
    private final View.OnClickListener viewDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag, which exists only once onBindViewHolder has run for this
            // view.
            int position = (int) v.getTag();
            switch (option) {
                case INVITATION_SENT:
                    ((InvitationClickListener) mListener).onInvitationClick((InvitationModel) models.get(position));
                    break;
                case REQUEST_SENT:
                    ((RequestClickListener) mListener).onRequestClick((RequestModel) models.get(position));
                    break;
                case REQUEST_RECEIVED:
                    ((RequestClickListener) mListener).onRequestClick((RequestModel) models.get(position));
                    break;
                case USERS_CONFIRMED:
                    ((SeatClickListener) mListener).onSeatClick((Seat) models.get(position));
                    break;
            }
        }
    };

    /**
     * Remove button handler, attached only in invitation mode and sent-request mode. For sent
     * requests it calls cancel on the action listener. For invitations it casts mListener to
     * InvitationActionListener, so the listener given to the invitation constructor must implement
     * that interface as well.
     */
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            switch (option) {
                case INVITATION_SENT:
                    ((InvitationActionListener) mListener).cancel((InvitationModel) models.get(position));
                    break;
                case REQUEST_SENT:
                    ((RequestActionListener) mListenerAction).cancel((RequestModel) models.get(position));
                    break;
            }
        }
    };

    /**
     * Reject button handler, attached only in received-request mode; it passes the tagged
     * RequestModel to reject.
     */
    private final View.OnClickListener rejectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            switch (option) {
                case REQUEST_RECEIVED:
                    ((RequestActionListener) mListenerAction).reject((RequestModel) models.get(position));
                    break;
            }
        }
    };

    /**
     * Two modes share this handler. For received requests the accept text calls accept. For seats
     * the same text, relabelled see_details, opens the seat just as a row click does.
     */
    private final View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            switch (option) {
                case REQUEST_RECEIVED:
                    ((RequestActionListener) mListenerAction).accept((RequestModel) models.get(position));
                    break;
                case USERS_CONFIRMED:
                    ((SeatClickListener) mListener).onSeatClick((Seat) models.get(position));
                    break;
            }
        }
    };

    /**
     * Removes a row found by equals. item must be in the list: otherwise indexOf returns -1 and
     * remove(-1) throws IndexOutOfBoundsException.
     */
    public void remove(Object item) {
        int position = models.indexOf(item);
        models.remove(position);
        // With 5 rows and a removal at position 1, 4 rows remain, so the range below starts at 1
        // with count 4 - 1 = 3 and covers positions 1 to 3.
        notifyItemRemoved(position);
        // The rows below move up: rebinding them renews the position tags their listeners read.
        notifyItemRangeChanged(position, models.size() - position);
    }

    public void setSelected(Object item) {
        for (int i = 0; i < models.size(); i++) {
            Object returnItem = models.get(i);
            if (item instanceof Room && returnItem instanceof Room) {
                Room room = (Room) item;
                Room returnRoom = (Room) returnItem;
                if (room.id.equals(returnRoom.id)) {
                    returnRoom.selected = true;
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Applies a status change for an id to the request or invitation carrying that id; Seat items
     * are skipped. "REMOVE" deletes the row and ends the search. Any other value becomes the
     * model's status, and rebinding the row updates its tag image and buttons. status must be
     * non-null once a match is found, and every checked model's id must be non-null, since equals
     * is called on it.
     */
    public void setStatus(String id, String status) {
        for (Object o : models) {
            if (o instanceof RequestModel) {
                RequestModel request = (RequestModel) o;
                if (request.id.equals(id)) {
                    // The for-each loop has no index, so the position for the notify calls is
                    // looked up here.
                    int pos = models.indexOf(o);
                    if (status.equals("REMOVE")) {
                        models.remove(pos);
                        notifyItemRemoved(pos);
                        // Rows after the removed one shift up by one; rebinding them gives their
                        // clickable views the new position tags.
                        notifyItemRangeChanged(pos, models.size() - pos);
                        // The list was modified; continuing the iteration would fail
                        break;
                    } else {
                        // No break here, so the search goes on and every item with this id gets
                        // the new status.
                        request.status = status;
                        notifyItemChanged(pos);
                    }
                }
            } else if (o instanceof InvitationModel) {
                InvitationModel invitation = (InvitationModel) o;
                if (invitation.id.equals(id)) {
                    int pos = models.indexOf(o);
                    if (status.equals("REMOVE")) {
                        models.remove(pos);
                        notifyItemRemoved(pos);
                        notifyItemRangeChanged(pos, models.size() - pos);
                        // The list was modified; continuing the iteration would fail
                        break;
                    } else {
                        invitation.status = status;
                        notifyItemChanged(pos);
                    }
                }
            }
        }
    }

    /**
     * Fills a row for the current mode. Holders are recycled across positions, so each branch sets
     * every view that depends on the model, in all cases, and nothing from the previous item stays
     * visible. The position is written as a tag on each clickable view the mode uses, for the
     * shared listeners to read.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Seta um valor inteiro ao item da view holder
        holder.itemView.setTag(position);
        // Modifica o conteúdo da view (holder)
        String in;
        String out;
        switch (option) {
            case INVITATION_SENT:
                // The remove listener receives the button itself, not the row, so the button needs
                // its own position tag.
                holder.itemPersonBtnRemove.setTag(position);
                InvitationModel invitationModel = (InvitationModel) models.get(position);
                // Cities
                holder.itemPersonTxCityFrom.setText(invitationModel.room.cityFrom.name);
                // Invitation rows take the route, driver photo, name and age from the invitation's
                // room and its rolli; room, its cities and rolli must be non-null.
                holder.itemPersonTxCityTo.setText(invitationModel.room.cityTo.name);
                // Profile image
                List<Attachment> invitationPhotos = invitationModel.room.rolli.profileImages;
                // Only the first attachment is shown. A null or empty list falls back to the rolli
                // drawable.
                if (invitationPhotos != null && !invitationPhotos.isEmpty()) {
                    Picasso.with(layoutInflater.getContext())
                            .load(ResourceService.getImageUrl(String.valueOf(invitationPhotos.get(0).id),
                                    profileImageSize, true))
                            .into(holder.itemPersonProfileImg);
                } else {
                    // Cancelling first stops a Picasso load started for this view's previous item
                    // from finishing later and replacing the placeholder.
                    Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPersonProfileImg);
                    holder.itemPersonProfileImg.setImageResource(R.drawable.rolli);
                }
                // Driver name and age
                in = String.format("%s %s, ", invitationModel.room.rolli.first_name,
                        invitationModel.room.rolli.last_name.substring(0, 1));
                // Age comes from getAge, which returns 0 when birth_date does not parse; Locale.US
                // keeps the digits ASCII whatever the device locale.
                out = String.format(Locale.US, "%d %s", getAge(invitationModel.room.rolli.birth_date),
                        layoutInflater.getContext().getString(R.string.years_old));
                // in is the first name, a space, the first letter of the last name, then a comma
                // and a space; last_name must be non-empty or substring throws. The bold span
                // covers exactly in, so a 3-letter first name gives a 3 + 1 + 1 + 2 = 7 character
                // bold prefix, and the age stays regular.
                SpannableString invitationNameAndAge = new SpannableString(in + out);
                invitationNameAndAge.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        in.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.itemRollinTxDriverNameAndAge.setText(invitationNameAndAge);
                // Seat count
                if (invitationModel.seat_count == 1) {
                    // A count of exactly one uses the singular string. Any other count, 0
                    // included, fills the placeholder of the plural string.
                    holder.itemRollinTxSeatCount.setText(layoutInflater.getContext()
                            .getString(R.string.you_offer_one_seat));
                } else {
                    holder.itemRollinTxSeatCount.setText(String.format(Locale.US,
                            layoutInflater.getContext().getString(R.string.you_offer_seats), invitationModel.seat_count));
                }
                // Date
                try {
                    // created_at is cut down to day and month. Text that does not match
                    // dateFormatFrom shows date_format_error and does not throw.
                    holder.itemPersonTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(invitationModel.created_at)));
                } catch (ParseException e) {
                    holder.itemPersonTxRollinDate.setText(R.string.date_format_error);
                }
                // Tag image
                switch (invitationModel.status) {
                    // Statuses match exactly and are case-sensitive. Any other non-null value
                    // clears the tag image; a null status throws, because switching on a null
                    // String does.
                    case "ACCEPTED":
                        holder.itemPersonTagImg.setImageResource(R.drawable.pending_payment);
                        break;
                    case "REJECTED":
                        holder.itemPersonTagImg.setImageResource(R.drawable.canceled);
                        break;
                    default: // "PENDING"
                        holder.itemPersonTagImg.setImageDrawable(null); // retira a imagem que sobrou
                }
                break;
            case REQUEST_SENT:
                holder.itemPersonBtnRemove.setTag(position);
                RequestModel requestModel = (RequestModel) models.get(position);
                // Cities
                holder.itemPersonTxCityFrom.setText(requestModel.rollin.cityFrom.name);
                // Sent requests take the route and driver from rollin and its roller, where
                // invitations use room and rolli.
                holder.itemPersonTxCityTo.setText(requestModel.rollin.cityTo.name);
                // Profile image
                List<Attachment> requestSentPhotos = requestModel.rollin.roller.profileImages;
                if (requestSentPhotos != null && !requestSentPhotos.isEmpty()) {
                    Picasso.with(layoutInflater.getContext())
                            .load(ResourceService.getImageUrl(String.valueOf(requestSentPhotos.get(0).id),
                                    profileImageSize, true))
                            .into(holder.itemPersonProfileImg);
                } else {
                    Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPersonProfileImg);
                    // The fallback image for sent requests is the roller drawable.
                    holder.itemPersonProfileImg.setImageResource(R.drawable.roller);
                }
                // Driver name and age
                in = String.format("%s %s, ", requestModel.rollin.roller.first_name,
                        requestModel.rollin.roller.last_name.substring(0, 1));
                out = String.format(Locale.US, "%d %s", getAge(requestModel.rollin.roller.birth_date),
                        layoutInflater.getContext().getString(R.string.years_old));
                SpannableString requestSentNameAndAge = new SpannableString(in + out);
                requestSentNameAndAge.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        in.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.itemRollinTxDriverNameAndAge.setText(requestSentNameAndAge);
                // Seat count
                if (requestModel.seat_count == 1) {
                    // Same one-or-other rule as invitations, worded for a request the user sent.
                    holder.itemRollinTxSeatCount.setText(layoutInflater.getContext()
                            .getString(R.string.you_ask_one_seat));
                } else {
                    holder.itemRollinTxSeatCount.setText(String.format(Locale.US,
                            layoutInflater.getContext().getString(R.string.you_ask_seats), requestModel.seat_count));
                }
                // Date
                try {
                    // Same reformatting and error text as for invitations.
                    holder.itemPersonTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(requestModel.created_at)));
                } catch (ParseException e) {
                    holder.itemPersonTxRollinDate.setText(R.string.date_format_error);
                }
                // Tag image
                switch (requestModel.status) {
                    case "ACCEPTED":
                        holder.itemPersonTagImg.setImageResource(R.drawable.pending_payment);
                        break;
                    case "REJECTED":
                        holder.itemPersonTagImg.setImageResource(R.drawable.canceled);
                        break;
                    default: // "PENDING"
                        holder.itemPersonTagImg.setImageDrawable(null); // retira a imagem que sobrou
                }
                // Botão de remover requisição (invisível se aceito ou rejeitado)
                if (!requestModel.status.equals("PENDING")) {
                    // Set both ways because this holder may last have shown a request with another
                    // status. INVISIBLE, unlike GONE, keeps the button's space, so the row layout
                    // does not shift.
                    holder.itemPersonBtnRemove.setVisibility(View.INVISIBLE);
                } else {
                    holder.itemPersonBtnRemove.setVisibility(View.VISIBLE);
                }
                break;
            case REQUEST_RECEIVED:
                // Received requests offer both reject and accept, so both views carry the
                // position.
                holder.itemPersonBtnReject.setTag(position);
                holder.itemPersonTxAccept.setTag(position);
                RequestModel requestModel_ = (RequestModel) models.get(position);
                // Cities
                holder.itemPersonTxCityFrom.setText(requestModel_.room.cityFrom.name);
                // The route comes from the request's room, and the photo, name and age come from
                // its rolli, which must be non-null.
                holder.itemPersonTxCityTo.setText(requestModel_.room.cityTo.name);
                // Profile image
                List<Attachment> requestReceivedPhotos = requestModel_.rolli.profileImages;
                if (requestReceivedPhotos != null && !requestReceivedPhotos.isEmpty()) {
                    Picasso.with(layoutInflater.getContext())
                            .load(ResourceService.getImageUrl(String.valueOf(requestReceivedPhotos.get(0).id),
                                    profileImageSize, true))
                            .into(holder.itemPersonProfileImg);
                } else {
                    Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPersonProfileImg);
                    holder.itemPersonProfileImg.setImageResource(R.drawable.rolli);
                }
                // Driver name and age
                in = String.format("%s %s, ", requestModel_.rolli.first_name,
                        requestModel_.rolli.last_name.substring(0, 1));
                out = String.format(Locale.US, "%d %s", getAge(requestModel_.rolli.birth_date),
                        layoutInflater.getContext().getString(R.string.years_old));
                SpannableString requestReceivedNameAndAge = new SpannableString(in + out);
                requestReceivedNameAndAge.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        in.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.itemRollinTxDriverNameAndAge.setText(requestReceivedNameAndAge);
                // Seat count
                if (requestModel_.seat_count == 1) {
                    // Different wording, same rule: exactly one selects the singular string.
                    holder.itemRollinTxSeatCount.setText(layoutInflater.getContext()
                            .getString(R.string.you_receive_one_seat));
                } else {
                    holder.itemRollinTxSeatCount.setText(String.format(Locale.US,
                            layoutInflater.getContext().getString(R.string.you_receive_seats), requestModel_.seat_count));
                }
                // Date
                try {
                    holder.itemPersonTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(requestModel_.created_at)));
                } catch (ParseException e) {
                    holder.itemPersonTxRollinDate.setText(R.string.date_format_error);
                }
                // Tag image
                switch (requestModel_.status) {
                    // Once a request is answered, the accept and reject container is hidden. The
                    // default branch shows it again, since the holder may come from an answered
                    // request.
                    case "ACCEPTED":
                        holder.itemPersonContainerBtn.setVisibility(View.GONE);
                        holder.itemPersonTagImg.setImageResource(R.drawable.pending_payment);
                        break;
                    case "REJECTED":
                        holder.itemPersonContainerBtn.setVisibility(View.GONE);
                        holder.itemPersonTagImg.setImageResource(R.drawable.canceled);
                        break;
                    default: // "PENDING"
                        holder.itemPersonContainerBtn.setVisibility(View.VISIBLE);
                        holder.itemPersonTagImg.setImageDrawable(null); // retira a imagem que sobrou
                }
                break;
            case USERS_CONFIRMED:
                // Besides the row itself, only the accept text, relabelled see_details, is
                // clickable in seat mode, so only it gets the tag.
                holder.itemPersonTxAccept.setTag(position);
                Seat seat = (Seat) models.get(position);
                // Travel status
                String textTravel = layoutInflater.getContext().getString(R.string.waiting_travel);
                switch (seat.status) {
                    case "CONFIRMED":
                        textTravel = layoutInflater.getContext().getString(R.string.traveling);
                        break;
                    case "CANCELED":
                        textTravel = layoutInflater.getContext().getString(R.string.canceled);
                        break;
                }
                holder.itemPersonTxCityTo.setText(textTravel);
                // Profile image and name
                if (seat.passenger != null) {
                    // Profile image
                    List<Attachment> allPhotos = seat.passenger.profileImages;
                    // If passenger is null, the else branch shows the seat drawable and the
                    // deleted label in place of a name and age.
                    if (allPhotos != null && !allPhotos.isEmpty()) {
                        Picasso.with(layoutInflater.getContext())
                                .load(ResourceService.getImageUrl(String.valueOf(allPhotos.get(0).id), profileImageSize, true))
                                .into(holder.itemPersonProfileImg);
                    } else {
                        Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPersonProfileImg);
                        holder.itemPersonProfileImg.setImageResource(R.drawable.seat);
                    }
                    // Name and age
                    in = String.format("%s %s, ", seat.passenger.first_name, seat.passenger.last_name.substring(0, 1));
                    // Same bold name prefix and age rule as the other modes, so last_name must be
                    // non-empty here too.
                    out = String.format(Locale.US, "%d %s",
                            getAge(seat.passenger.birth_date), layoutInflater.getContext().getString(R.string.years_old));
                    SpannableString nameAndAge = new SpannableString(in + out);
                    nameAndAge.setSpan(new StyleSpan(Typeface.BOLD), 0, in.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.itemRollinTxDriverNameAndAge.setText(nameAndAge);

                } else {
                    // Profile image
                    Picasso.with(layoutInflater.getContext()).cancelRequest(holder.itemPersonProfileImg);
                    holder.itemPersonProfileImg.setImageResource(R.drawable.seat);
                    // Name and age (deleted)
                    holder.itemRollinTxDriverNameAndAge.setText(R.string.deleted);
                }
                // Seat count
                if (seat.seatCount == 1) {
                    // seatCount follows the same singular-for-one rule as the other modes.
                    holder.itemRollinTxSeatCount.setText(layoutInflater.getContext().getString(R.string.one_seat));

                } else {
                    holder.itemRollinTxSeatCount.setText(String.format(Locale.US,
                            layoutInflater.getContext().getString(R.string.n_seats), seat.seatCount));
                }
                // Date
                try {
                    // The day and month text is inserted into the from_alt_text template with
                    // String.format in the default locale.
                    holder.itemPersonTxRollinDate.setText(String.format(layoutInflater.getContext()
                            .getString(R.string.from_alt_text), dateFormatTo.format(dateFormatFrom.parse(seat.created_at))));
                } catch (ParseException e) {
                    holder.itemPersonTxRollinDate.setText(R.string.date_format_error);
                }
                // Tag image
                switch (seat.status) {
                    // Only CANCELED gets a tag image; confirmed and waiting seats show none.
                    case "CANCELED":
                        holder.itemPersonTagImg.setImageResource(R.drawable.canceled);
                        break;
                    default:
                        holder.itemPersonTagImg.setImageDrawable(null); // retira a imagem que sobrou
                }
                break;
        }
    }

    /**
     * Counts whole years between a birth date and now, parsed with the same pattern as created_at,
     * so birth_date must include a time part. It compares year, then month, then day, and
     * subtracts one when this year's birthday has not come yet. A parse failure returns 0. A date
     * after now throws IllegalArgumentException, which this method does not catch, so it leaves
     * onBindViewHolder.
     */
    private int getAge(String date) {
        int age = 0;
        try {
            Date born = dateFormatFrom.parse(date);
            Calendar now = Calendar.getInstance();
            Calendar dob = Calendar.getInstance();
            dob.setTime(born);
            // Compares full instants, so a birth time later today also counts as the future.
            if (dob.after(now)) {
                throw new IllegalArgumentException("Can't be born in the future");
            }
            int year1 = now.get(Calendar.YEAR);
            int year2 = dob.get(Calendar.YEAR);
            // Example: a birth year 30 years before the current one, the same month, birth day 20
            // and today day 10. The year difference is 30, the months are equal and 20 > 10, so
            // the result is 29. Calendar months are zero-based in both values, so comparing them
            // is unaffected.
            age = year1 - year2;
            int month1 = now.get(Calendar.MONTH);
            int month2 = dob.get(Calendar.MONTH);
            if (month2 > month1) {
                age--;
            } else if (month2 == month1) {
                int day1 = now.get(Calendar.DAY_OF_MONTH);
                int day2 = dob.get(Calendar.DAY_OF_MONTH);
                if (day2 > day1) {
                    age--;
                }
            }
        } catch (ParseException e) {
            // Only the stack trace is printed; age keeps its starting value of 0.
            e.printStackTrace();
        }
        return age;
    }
}
