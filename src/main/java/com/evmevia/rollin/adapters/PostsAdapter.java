/*
 * Shows a user's rooms, request groups and rollins in one RecyclerView list by flattening the four
 * lists of a Posts object into a single sorted models list, which every adapter callback indexes
 * by position. order fills and sorts that list. getItemViewType maps each element to one of four
 * holder TYPE values, onCreateViewHolder inflates the matching layout and attaches a shared tap
 * listener, and onBindViewHolder fills the row from the element at the same position. The
 * contextOption given at construction never changes; it picks the sort key and which texts,
 * counters and status badges the rows show. setPosts, remove and updateItem edit models and send
 * the matching RecyclerView notifications, so positions stay in step with what is drawn.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.RequestGroupClickListener;
import com.evmevia.rollin.interfaces.RollinClickListener;
import com.evmevia.rollin.interfaces.RoomClickListener;
import com.evmevia.rollin.models.Posts;
import com.evmevia.rollin.models.RequestGroup;
import com.evmevia.rollin.models.Rollin;
import com.evmevia.rollin.models.Room;
import com.evmevia.rollin.services.ResourceService;
import com.evmevia.rollin.views.Utils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter whose rows are mixed model objects: models holds Room, RequestGroup and Rollin
 * instances, and the element at each position decides both its view type and how it is bound.
 */
public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The Posts passed to the constructor; only getPosts reads it, and setPosts leaves it as it
     * was.
     */
    private final Posts posts;
    /**
     * Final, so one adapter keeps a single mode: value 1 sorts descending in order() and changes
     * the room counter and passenger-rollin badges, value 2 switches rollin rows to the in-trip
     * texts, and value 0 is the only one that shows the own-rollin counters.
     */
    private final int contextOption;
    /**
     * Parses every date string the models carry; the sort in order() compares those same strings
     * without parsing, which follows time order as long as they keep this zero-padded,
     * largest-unit-first shape.
     */
    private final SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Departure line: day, the literal word de, short month and 12-hour time with AM/PM marker.
     * All formats use the device locale, so month names and markers follow it, and since
     * SimpleDateFormat keeps internal state these shared instances belong to the binding thread.
     */
    private final SimpleDateFormat dateFormatTo = new SimpleDateFormat("dd 'de' MMM, hh:mmaa", Locale.getDefault());
    /**
     * Day plus full month name, used for the room's until text built from tentative_end.
     */
    private final SimpleDateFormat dateFormatToShorter = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    /**
     * Day, the literal de and full month, used for the start text of a passenger rollin row.
     */
    private final SimpleDateFormat dateFormatToShort = new SimpleDateFormat("dd 'de' MMMM", Locale.getDefault());
    /**
     * 12-hour time only, used for arrival times and for the passenger row's departure time.
     */
    private final SimpleDateFormat dateFormatToTime = new SimpleDateFormat("hh:mmaa", Locale.getDefault());
    /**
     * Built from the constructor's context; its getContext() also supplies string resources and
     * the Picasso context while rows are bound.
     */
    private final LayoutInflater mInflater;
    /**
     * Pixel size asked for when loading a driver's profile image, computed once in the
     * constructor.
     */
    private final int profileImageSize;
    /**
     * Flattened, sorted list behind every position: getItemCount, getItemViewType, binding and the
     * tap listeners all index it directly, so each change to it must be followed by a notify call
     * for the same indices.
     */
    private final List<Object> models;
    /**
     * This field and the next two hold the same object, cast in the constructor to each listener
     * interface.
     */
    private final RollinClickListener rollinClickListener;
    private final RoomClickListener roomClickListener;
    private final RequestGroupClickListener requestGroupClickListener;
    /**
     * One listener instance shared by all own and passenger rollin rows; it reads the position
     * when tapped instead of capturing it at bind, so a row that moved after inserts or removals
     * still reports its current element.
     */
    private View.OnClickListener rollinTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped view is the row's itemView, whose RecyclerView layout params carry the
            // holder's current adapter position.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
            int position = layoutParams.getViewAdapterPosition();
            // NO_POSITION (-1) comes back while the row's item has been removed or adapter changes
            // are not yet laid out; models.get(-1) would throw, so the tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The cast holds because only holders of the two rollin types get this listener, and
            // getItemViewType gives those types only to Rollin elements.
            Rollin rollin = (Rollin) models.get(position);
            rollinClickListener.onRollinClick(rollin);
        }
    };
    /**
     * Same shared, read-at-tap-time pattern for room rows, attached only to MyRoomViewHolder
     * instances.
     */
    private View.OnClickListener roomTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
            // Only room holders carry this listener, so the element at the position is a Room.
            Room room = (Room) models.get(layoutParams.getViewAdapterPosition());
            roomClickListener.onRoomClick(room);
        }
    };
    /**
     * Listener for request-group rows, attached in onCreateViewHolder to MyRequestGroupViewHolder
     * instances only.
     */
    private View.OnClickListener requestGroupTapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) v.getLayoutParams();
            RequestGroup requestGroup = (RequestGroup) models.get(layoutParams.getViewAdapterPosition());
            requestGroupClickListener.onRequestGroupClick(requestGroup);
        }
    };

    /**
     * fromClickListener has to implement RollinClickListener, RoomClickListener and
     * RequestGroupClickListener, because all three casts run here and the first one that fails
     * throws ClassCastException before the adapter exists.
     */
    public PostsAdapter(Context context, Posts posts, Object fromClickListener, int contextOption) {
        // Converts 50dp to pixels with the display density, e.g. density 2.0 gives 100 and density
        // 1.5 gives 75.
        profileImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        this.posts = posts;
        this.contextOption = contextOption;
        rollinClickListener = (RollinClickListener) fromClickListener;
        roomClickListener = (RoomClickListener) fromClickListener;
        requestGroupClickListener = (RequestGroupClickListener) fromClickListener;
        mInflater = LayoutInflater.from(context);
        models = new ArrayList<>();
        // Filling and sorting here makes getItemCount correct before the adapter is first
        // attached.
        order(posts);
    }

    /**
     * Replaces every row: the old count is read before clearing so the removal notice covers
     * exactly the rows the RecyclerView knew, then order refills models from the new Posts and the
     * insertion notice covers the new size.
     */
    public void setPosts(Posts posts) {
        int oldCount = models.size();
        models.clear();
        // After this call the RecyclerView expects zero rows; the insert below raises that to
        // models.size(), e.g. 5 old rows removed and 3 new rows inserted leave a count of 3.
        notifyItemRangeRemoved(0, oldCount);
        order(posts);
        notifyItemRangeInserted(0, models.size());
    }

    /**
     * Appends myRooms, myRequest, myRollins and insideRollins in that order, skipping any null
     * list, then sorts models in place. Collections.sort is stable, so elements with equal keys
     * keep this append order, e.g. a room and a request group with the same key string keep the
     * room first.
     */
    private void order(Posts posts) {

        if (posts.myRooms != null) {
            models.addAll(posts.myRooms);
        }
        if (posts.myRequest != null) {
            models.addAll(posts.myRequest);
        }

        if (posts.myRollins != null) {
            models.addAll(posts.myRollins);
        }

        if (posts.insideRollins != null) {
            models.addAll(posts.insideRollins);
        }

        // With contextOption 1 elements sort descending by the getRollinAt key, otherwise
        // ascending by the getDateAt key. Keys are compared as strings, so a null key throws
        // NullPointerException, and an element of any other class throws ClassCastException from
        // the key helpers, ending the sort.
        Collections.sort(models, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (contextOption == 1) {
                    // Multiplying by -1 flips the sign, so a pair whose first string is earlier
                    // (negative result) now places the later string first.
                    return (getRollinAt(o1).compareTo(getRollinAt(o2)) * -1);
                }
                return getDateAt(o1).compareTo(getDateAt(o2));
            }

            // Key for the descending order: a Rollin's rollin_date whether or not it has a roller,
            // a Room's tentative_end and a RequestGroup's created_at.
            private String getRollinAt(Object o) {
                if (o instanceof Rollin) {
                    Rollin rollin = (Rollin) o;
                    if (rollin.roller == null) {
                        return ((Rollin) o).rollin_date;
                    }
                    return ((Rollin) o).rollin_date;
                }
                if (o instanceof Room) {
                    return ((Room) o).tentative_end;
                }
                if (o instanceof RequestGroup) {
                    return ((RequestGroup) o).created_at;
                }
                throw new ClassCastException("Unrecognized class in posts found");
            }

            // Key for the ascending order; it matches getRollinAt except that a Room is placed by
            // tentative_start instead of tentative_end.
            private String getDateAt(Object o) {
                if (o instanceof Rollin) {
                    Rollin rollin = (Rollin) o;
                    if (rollin.roller == null) {
                        return ((Rollin) o).rollin_date;
                    }
                    return ((Rollin) o).rollin_date;
                }
                if (o instanceof Room) {
                    return ((Room) o).tentative_start;
                }
                if (o instanceof RequestGroup) {
                    return ((RequestGroup) o).created_at;
                }
                throw new ClassCastException("Unrecognized class in posts found");
            }
        });

    }

    /**
     * A Rollin with a null roller gets MyRollinViewHolder.TYPE (0), one with a roller gets
     * InsideRollinViewHolder.TYPE (2); Room gets 1 and RequestGroup gets 3.
     */
    @Override
    public int getItemViewType(int position) {
        Object o = models.get(position);

        if (o instanceof Room) {
            return MyRoomViewHolder.TYPE;
        }

        if (o instanceof Rollin) {
            Rollin rollin = (Rollin) o;
            if (rollin.roller == null) {
                return MyRollinViewHolder.TYPE;
            } else {
                return InsideRollinViewHolder.TYPE;
            }
        }

        if (o instanceof RequestGroup) {
            return MyRequestGroupViewHolder.TYPE;
        }

        // Any other class yields -1, which matches no case in onCreateViewHolder, so that element
        // would get a null holder.
        return -1;
    }

    /**
     * Inflates the layout for the type without attaching it, since the RecyclerView adds the view
     * itself, and sets the tap listener once per holder; recycled holders keep that listener, so
     * binding never sets it again.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case MyRoomViewHolder.TYPE: {
                MyRoomViewHolder holder = new MyRoomViewHolder(
                        mInflater.inflate(R.layout.item_own_room, parent, false));
                holder.itemView.setOnClickListener(roomTapListener);
                return holder;
            }
            case MyRollinViewHolder.TYPE: {
                MyRollinViewHolder holder = new MyRollinViewHolder(
                        mInflater.inflate(R.layout.item_own_rollin, parent, false));
                holder.itemView.setOnClickListener(rollinTapListener);
                return holder;
            }
            case InsideRollinViewHolder.TYPE: {
                InsideRollinViewHolder holder = new InsideRollinViewHolder(
                        mInflater.inflate(R.layout.item_passenger_rollin, parent, false));
                holder.itemView.setOnClickListener(rollinTapListener);
                return holder;
            }
            case MyRequestGroupViewHolder.TYPE: {
                MyRequestGroupViewHolder holder = new MyRequestGroupViewHolder(
                        mInflater.inflate(R.layout.item_request_group_sent, parent, false));
                holder.itemView.setOnClickListener(requestGroupTapListener);
                return holder;
            }
        }
        return null;
    }

    /**
     * The switch uses the holder's own type, which the RecyclerView created from getItemViewType
     * for this position, so the casts of models.get(position) hold. Holders are reused across
     * positions, so each branch rewrites every view it may have changed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case MyRollinViewHolder.TYPE: {
                MyRollinViewHolder driverHolder = (MyRollinViewHolder) holder;
                Rollin rollin = (Rollin) models.get(position);
                driverHolder.itemOwnRollinTxCityFrom.setText(rollin.cityFrom.name);
                driverHolder.itemOwnRollinTxCityTo.setText(rollin.cityTo.name);

                // With contextOption 2 the description only tells PREPARED apart from any other
                // status, and the date line turns into the expected arrival time.
                if (contextOption == 2) {
                    if (rollin.status.equals("PREPARED")) {
                        driverHolder.itemOwnRollinTxDesc.setText(R.string.preparing_travel);
                    } else {
                        driverHolder.itemOwnRollinTxDesc.setText(R.string.traveling);
                    }
                    try {
                        driverHolder.itemOwnRollinTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(rollin.rollin_date)));
                    } catch (ParseException e) {
                        driverHolder.itemOwnRollinTxRollinDate.setText(R.string.not_determinated);
                    }
                    // A ParseException here leaves not_determinated as the date text, the same as
                    // the departure-date step above.
                    try {
                        float duration = rollin.cityRoute.duration;
                        Calendar date = Calendar.getInstance();
                        date.setTime(dateFormatFrom.parse(rollin.rollin_date));
                        // The arrival time adds duration (seconds) rounded up to whole hours. For
                        // example, duration 8280 (2.3 h) adds 3 hours to rollin_date before it is
                        // formatted as hh:mmaa.
                        date.add(Calendar.HOUR, (int) Math.ceil(duration / 3600));
                        driverHolder.itemOwnRollinTxRollinDate.setText(String.format(mInflater.getContext().getString(R.string.arrive_at),
                                dateFormatToTime.format(date.getTime())));
                    } catch (ParseException e) {
                        driverHolder.itemOwnRollinTxRollinDate.setText(R.string.not_determinated);
                    }
                } else {
                    // A non-null description wins. Otherwise seat_left 1 picks the singular string
                    // and any other value, 0 included, goes into the plural format; Locale.US
                    // keeps the number in ASCII digits whatever the device locale.
                    if (rollin.description == null) {
                        if (rollin.seat_left == 1) {
                            driverHolder.itemOwnRollinTxDesc.setText(mInflater.getContext().getString(R.string.i_offer_one_seat));
                        } else {
                            driverHolder.itemOwnRollinTxDesc.setText(
                                    String.format(Locale.US, mInflater.getContext().getString(R.string.i_offer_seats), rollin.seat_left));
                        }
                    } else {
                        driverHolder.itemOwnRollinTxDesc.setText(rollin.description);
                    }
                    try {
                        driverHolder.itemOwnRollinTxRollinDate.setText(dateFormatTo.format(dateFormatFrom.parse(rollin.rollin_date)));
                    } catch (ParseException e) {
                        driverHolder.itemOwnRollinTxRollinDate.setText(R.string.not_determinated);
                    }
                }

                // Image choice: the event image first, which needs event.image non-null, then the
                // destination city image.
                if (rollin.event != null) {
                    driverHolder.itemOwnRollinTxEventName.setText(rollin.event.title);
                    Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.event.image.id)))
                            .into(driverHolder.itemOwnRollinImg);
                } else {
                    // Cleared because the reused holder may still show another row's event title.
                    driverHolder.itemOwnRollinTxEventName.setText("");
                    if (rollin.cityTo.image != null) {
                        Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.cityTo.image.id)))
                                .into(driverHolder.itemOwnRollinImg);
                    } else {
                        // With no image to load, the pending Picasso request for this reused view
                        // is cancelled and the drawable cleared, so an image still loading for the
                        // row's previous item cannot land here.
                        Picasso.with(mInflater.getContext()).cancelRequest(driverHolder.itemOwnRollinImg);
                        driverHolder.itemOwnRollinImg.setImageDrawable(null);
                    }
                }
                // DAY_IN_MILLIS is the minimum resolution, so the creation time reads in whole
                // days (such as today or a number of days ago, worded by DateUtils) rather than
                // minutes or hours.
                try {
                    driverHolder.itemOwnRollinTxCreated.setText(DateUtils.getRelativeTimeSpanString(
                            dateFormatFrom.parse(rollin.created_at).getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
                } catch (ParseException e) {
                    driverHolder.itemOwnRollinTxCreated.setText(R.string.date_format_error);
                    e.printStackTrace();
                }

                DecimalFormat myFormatter = new DecimalFormat("$###,###");
                NumberFormat formatter = new DecimalFormat("#.#");
                // The cast binds to distance before the integer division, so metres truncate to
                // whole km, while duration is divided by 3600.0 and keeps one decimal: distance
                // 12345.6 and duration 8280 give "12km, 2.3h".
                driverHolder.itemOwnRollinTxTravelInfo.setText(String.format("%skm, %sh", formatter.format((int) rollin.cityRoute.distance / 1000),
                        formatter.format(rollin.cityRoute.duration / 3600.0)));

                // Counters appear only with contextOption 0: requests received, invitations sent
                // and confirmed seats as seat_count - seat_left, e.g. 4 seats with 1 left shows 3.
                // Other values hide the container; because contextOption never changes, no row of
                // this adapter needs it shown again.
                switch (contextOption) {
                    case 0: {
                        driverHolder.itemOwnRollinTxRequestGroupReceivedCount.setText(String.valueOf(rollin.request_received_count));
                        driverHolder.itemOwnRollinTxInvitationSentCount.setText(String.valueOf(rollin.invitation_sent_count));
                        driverHolder.itemOwnRollinTxConfirmedCount.setText(String.valueOf(rollin.seat_count - rollin.seat_left));
                        break;
                    }
                    case 2:
                        driverHolder.itemOwnRollinContainerCounts.setVisibility(View.GONE);
                        break;
                    default: {
                        driverHolder.itemOwnRollinContainerCounts.setVisibility(View.GONE);
                        break;
                    }
                }

                // CANCELED, PROGRESS, FINISHED and INTERRUPTED show a badge drawable while CREATED
                // and PREPARED hide it; a switch on a String compares with equals, and a null
                // status throws NullPointerException.
                switch (rollin.status) {
                    case "CANCELED": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.VISIBLE);
                        driverHolder.itemOwnRollinImgStatus.setImageResource(R.drawable.canceled);
                        break;
                    }
                    case "CREATED": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.GONE);
                        break;
                    }
                    case "PROGRESS": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.VISIBLE);
                        driverHolder.itemOwnRollinImgStatus.setImageResource(R.drawable.in_progress);
                        break;
                    }
                    case "FINISHED": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.VISIBLE);
                        driverHolder.itemOwnRollinImgStatus.setImageResource(R.drawable.finalized);
                        break;
                    }
                    case "PREPARED": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.GONE);
                        break;
                    }
                    case "INTERRUPTED": {
                        driverHolder.itemOwnRollinImgStatus.setVisibility(View.VISIBLE);
                        driverHolder.itemOwnRollinImgStatus.setImageResource(R.drawable.interrupted);
                        break;
                    }
                }
                break;
            }
            // Room rows follow the same image rule as rollin rows: event image, then destination
            // city image, else the request is cancelled and the image cleared.
            case MyRoomViewHolder.TYPE: {
                MyRoomViewHolder passengerHolder = (MyRoomViewHolder) holder;
                Room room = (Room) models.get(position);
                if (room.event != null) {
                    passengerHolder.itemOwnRoomTxEventName.setText(room.event.title);
                    Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.event.image.id)))
                            .into(passengerHolder.itemOwnRoomImg);
                } else {
                    passengerHolder.itemOwnRoomTxEventName.setText("");
                    if (room.cityTo.image != null) {
                        Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(room.cityTo.image.id)))
                                .into(passengerHolder.itemOwnRoomImg);
                    } else {
                        Picasso.with(mInflater.getContext()).cancelRequest(passengerHolder.itemOwnRoomImg);
                        passengerHolder.itemOwnRoomImg.setImageDrawable(null);
                    }
                }
                try {
                    passengerHolder.itemOwnRoomTxCreated.setText(DateUtils.getRelativeTimeSpanString(
                            dateFormatFrom.parse(room.created_at).getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
                } catch (ParseException e) {
                    passengerHolder.itemOwnRoomTxCreated.setText(R.string.date_format_error);
                }
                passengerHolder.itemOwnRoomTxCityFrom.setText(room.cityFrom.name);
                passengerHolder.itemOwnRoomTxCityTo.setText(room.cityTo.name);
                // Same description rule as own rollins, with the asking strings: description
                // first, singular for seat_left 1, plural format with Locale.US digits otherwise.
                if (room.description == null) {
                    if (room.seat_left == 1) {
                        passengerHolder.itemOwnRoomTxDesc.setText(mInflater.getContext().getString(R.string.i_ask_one_seat));
                    } else {
                        passengerHolder.itemOwnRoomTxDesc.setText(
                                String.format(Locale.US, mInflater.getContext().getString(R.string.i_ask_seats), room.seat_left));
                    }
                } else {
                    passengerHolder.itemOwnRoomTxDesc.setText(room.description);
                }
                try {
                    passengerHolder.itemOwnRoomTxCreated.setText(DateUtils.getRelativeTimeSpanString(
                            dateFormatFrom.parse(room.created_at).getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
                } catch (ParseException e) {
                    passengerHolder.itemOwnRoomTxCreated.setText(R.string.date_format_error);
                    e.printStackTrace();
                }
                // The until text formats tentative_end as day and full month name inside the
                // room_until format string.
                try {
                    passengerHolder.itemOwnRoomTxTo.setText(String.format(mInflater.getContext().getString(R.string.room_until),
                            dateFormatToShorter.format(dateFormatFrom.parse(room.tentative_end))));
                } catch (ParseException e) {
                    passengerHolder.itemOwnRoomTxTo.setText(R.string.date_format_error);
                    e.printStackTrace();
                }
                Context context = mInflater.getContext();
                // Seat summary: 0 left reads full; none taken passes seat_count to the
                // all-available string; otherwise seat_count and the taken count are passed, e.g.
                // 4 seats with 1 left passes 4 and 3.
                if (room.seat_left == 0) {
                    passengerHolder.itemOwnRoomTxTakenDesc.setText(R.string.text_seat_full);
                } else {
                    if (room.seat_count == room.seat_left) {
                        passengerHolder.itemOwnRoomTxTakenDesc.setText(String.format(context.getString(R.string.text_all_seat_available),
                                room.seat_count));
                    } else {
                        passengerHolder.itemOwnRoomTxTakenDesc.setText(String.format(context.getString(R.string.text_seat_count),
                                room.seat_count, room.seat_count - room.seat_left));
                    }
                }
                // contextOption 1 hides the invitations counter with INVISIBLE, so it keeps its
                // space in the layout; any other value fills it with invitationsReceivedCount.
                if (contextOption == 1) {
                    passengerHolder.itemView.findViewById(R.id.item_own_room_container_count).setVisibility(View.INVISIBLE);
                } else {
                    passengerHolder.itemOwnRoomTxïnvitationsReceivedCount.setText(String.valueOf(room.invitationsReceivedCount));
                }
                // EXPIRED and USED share the finalized badge, ACTIVE hides it.
                switch (room.status) {
                    case "EXPIRED":
                    case "USED": {
                        passengerHolder.itemOwnRoomImgStatus.setVisibility(View.VISIBLE);
                        passengerHolder.itemOwnRoomImgStatus.setImageResource(R.drawable.finalized);
                        break;
                    }
                    case "ACTIVE": {
                        passengerHolder.itemOwnRoomImgStatus.setVisibility(View.GONE);
                        break;
                    }
                }
                // The requests-sent counter is filled with every contextOption, unlike the
                // invitations counter above.
                passengerHolder.itemOwnRollinTxRequestsSentCount.setText(String.valueOf(room.requestsSentCount));
                break;
            }
            case InsideRollinViewHolder.TYPE: {
                InsideRollinViewHolder insideRollinHolder = (InsideRollinViewHolder) holder;
                final Rollin rollin = (Rollin) models.get(position);
                insideRollinHolder.itemPassengerRollinTxCityFrom.setText(rollin.cityFrom.name);
                insideRollinHolder.itemPassengerRollinTxCityTo.setText(rollin.cityTo.name);
                // Same in-trip texts as the own-rollin row: PREPARED against any other status,
                // then the arrival time.
                if (contextOption == 2) {
                    if (rollin.status.equals("PREPARED")) {
                        insideRollinHolder.itemPassengerRollinTxDesc.setText(R.string.preparing_travel);
                    } else {
                        insideRollinHolder.itemPassengerRollinTxDesc.setText(R.string.traveling);
                    }
                    try {
                        float duration = rollin.cityRoute.duration;
                        Calendar date = Calendar.getInstance();
                        date.setTime(dateFormatFrom.parse(rollin.rollin_date));
                        // Same arrival rule as the own-rollin row: duration in seconds is rounded up
                        // to whole hours, so 8280 (2.3 h) adds 3 hours.
                        date.add(Calendar.HOUR, (int) Math.ceil(duration / 3600));
                        insideRollinHolder.itemPassengerRollinTxRollinDate.setText(String.format(mInflater.getContext().getString(R.string.arrive_at),
                                dateFormatToTime.format(date.getTime())));
                    } catch (ParseException e) {
                        insideRollinHolder.itemPassengerRollinTxRollinDate.setText(R.string.not_determinated);
                    }
                } else {
                    // For the other values both texts come from rollin_date: the description joins
                    // the start string with the day and full month, and the date line shows only
                    // the time; each failed parse puts date_format_error in its own field.
                    try {
                        insideRollinHolder.itemPassengerRollinTxDesc
                                .setText(mInflater.getContext().getString(R.string.the_travel_start_at) + " "
                                        + dateFormatToShort.format(dateFormatFrom.parse(rollin.rollin_date)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        insideRollinHolder.itemPassengerRollinTxDesc.setText(R.string.date_format_error);
                    }
                    try {
                        insideRollinHolder.itemPassengerRollinTxRollinDate.setText(dateFormatToTime.format(dateFormatFrom.parse(rollin.rollin_date)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        insideRollinHolder.itemPassengerRollinTxRollinDate.setText(R.string.date_format_error);
                    }
                }
                if (rollin.event != null) {
                    insideRollinHolder.itemPassengerRollinTxEventName.setText(rollin.event.title);
                    Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.event.image.id)))
                            .into(insideRollinHolder.itemPassengerRollinImg);
                } else {
                    insideRollinHolder.itemPassengerRollinTxEventName.setText("");
                    if (rollin.cityTo.image != null) {
                        Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(rollin.cityTo.image.id)))
                                .into(insideRollinHolder.itemPassengerRollinImg);
                    } else {
                        Picasso.with(mInflater.getContext()).cancelRequest(insideRollinHolder.itemPassengerRollinImg);
                        insideRollinHolder.itemPassengerRollinImg.setImageDrawable(null);
                    }
                }
                // roller is non-null here because getItemViewType gives this type only to rollins
                // that have a roller.
                insideRollinHolder.itemPassengerRollinTxDriverName.setText(String.format("%s %s", rollin.roller.first_name, rollin.roller.last_name));
                // Loads the first profile image at profileImageSize, or else the bundled roller
                // drawable through Picasso, which also takes over any request still pending on
                // this reused view.
                if (rollin.roller.profileImages != null && !rollin.roller.profileImages.isEmpty()) {
                    Picasso.with(mInflater.getContext())
                            .load(ResourceService.getImageUrl(String.valueOf(rollin.roller.profileImages.get(0).id), profileImageSize, true))
                            .into(insideRollinHolder.itemPassengerRollinImgProfile);
                } else {
                    Picasso.with(mInflater.getContext()).load(R.drawable.roller)
                            .into(insideRollinHolder.itemPassengerRollinImgProfile);
                }
                // This row dates itself from seatCreatedAt, not from created_at as the other row
                // types do.
                try {
                    insideRollinHolder.itemPassengerRollinTxCreated.setText(DateUtils.getRelativeTimeSpanString(
                            dateFormatFrom.parse(rollin.seatCreatedAt).getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
                } catch (ParseException e) {
                    insideRollinHolder.itemPassengerRollinTxCreated.setText(R.string.date_format_error);
                }
                if (contextOption == 1) {
                    // Any status other than finished or interrupted is shown as canceled
                    switch (rollin.status) {
                        case "FINISHED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.finalized);
                            break;
                        }
                        case "INTERRUPTED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.interrupted);
                            break;
                        }
                        default: {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.canceled);
                            break;
                        }
                    }
                } else {
                    // Other contextOption values use the full status map: CREATED and PREPARED
                    // hide the badge, the other four listed statuses show theirs.
                    switch (rollin.status) {
                        case "CANCELED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.canceled);
                            break;
                        }
                        case "CREATED":
                        case "PREPARED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.GONE);
                            break;
                        }
                        case "PROGRESS": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.in_progress);
                            break;
                        }
                        case "FINISHED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.finalized);
                            break;
                        }
                        case "INTERRUPTED": {
                            insideRollinHolder.itemPassengerRollinImgStatus.setVisibility(View.VISIBLE);
                            insideRollinHolder.itemPassengerRollinImgStatus.setImageResource(R.drawable.interrupted);
                            break;
                        }
                    }
                }
                break;
            }
            // Request-group rows show city names, creation time, pending request count and an
            // image.
            case MyRequestGroupViewHolder.TYPE: {
                MyRequestGroupViewHolder sentHolder = (MyRequestGroupViewHolder) holder;
                RequestGroup requestGroup = (RequestGroup) models.get(position);
                // from_city and to_city are format strings into which the plain city names are
                // inserted.
                sentHolder.itemRequestGroupSentTxCityFrom.setText(String.format(mInflater.getContext().getString(R.string.from_city),
                        requestGroup.cityFromName));
                sentHolder.itemRequestGroupSentTxCityTo.setText(String.format(mInflater.getContext().getString(R.string.to_city),
                        requestGroup.cityToName));
                try {
                    sentHolder.itemRequestGroupSentTxCreated.setText(DateUtils.getRelativeTimeSpanString(
                            dateFormatFrom.parse(requestGroup.created_at).getTime(), new Date().getTime(), DateUtils.DAY_IN_MILLIS));
                } catch (ParseException e) {
                    sentHolder.itemRequestGroupSentTxCreated.setText(R.string.date_format_error);
                }
                sentHolder.itemRequestGroupSentTxRequestSentCount.setText(String.valueOf(requestGroup.request_pending_count));
                // The image is always loaded from requestGroup.image, so it must be non-null here;
                // this row has no city or event fallback.
                Picasso.with(mInflater.getContext()).load(ResourceService.getImageUrl(String.valueOf(requestGroup.image.id)))
                        .into(sentHolder.itemRequestGroupSentImg);
                break;
            }
        }
    }

    /**
     * One row per element of models, so the count changes only together with the notify calls in
     * setPosts and remove.
     */
    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * Removes elements of the same class as item that are equal to it, announcing each removal at
     * its index so later positions shift in step; an item of any other class changes nothing.
     */
    public void remove(Object item) {
        if (item instanceof Rollin) {
            for (int i = 0; i < models.size(); i++) {
                Object o = models.get(i);
                if (o instanceof Rollin) {
                    if (((Rollin) o).equals(item)) {
                        models.remove(i);
                        notifyItemRemoved(i);
                    }
                }
            }
        } else {
            if (item instanceof Room) {
                for (int i = 0; i < models.size(); i++) {
                    Object o = models.get(i);
                    if (o instanceof Room) {
                        if (((Room) o).equals(item)) {
                            models.remove(i);
                            notifyItemRemoved(i);
                        }
                    }
                }
            } else {
                if (item instanceof RequestGroup) {
                    for (int i = 0; i < models.size(); i++) {
                        Object o = models.get(i);
                        if (o instanceof RequestGroup) {
                            if (((RequestGroup) o).equals(item)) {
                                models.remove(i);
                                notifyItemRemoved(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces each equal element with the given instance and announces the change so the row
     * rebinds with the new data. The element keeps its index with no re-sort, even if its date
     * changed, and only Rollin and Room items are handled, so a RequestGroup changes nothing.
     */
    public void updateItem(Object item) {
        if (item instanceof Rollin) {
            Rollin rollin = (Rollin) item;
            for (int i = 0; i < models.size(); i++) {
                Object o = models.get(i);
                if (o instanceof Rollin) {
                    if (((Rollin) o).equals(item)) {
                        models.set(i, rollin);
                        notifyItemChanged(i);
                    }
                }
            }
        } else {
            if (item instanceof Room) {
                Room room = (Room) item;
                for (int i = 0; i < models.size(); i++) {
                    Object o = models.get(i);
                    if (o instanceof Room) {
                        if (((Room) o).equals(item)) {
                            models.set(i, room);
                            notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the Posts given to the constructor, not a Posts later passed to setPosts.
     */
    public Posts getPosts() {
        return posts;
    }

    /**
     * Holder for room rows; it looks up its child views once at creation so binding only sets
     * their content.
     */
    public static class MyRoomViewHolder extends RecyclerView.ViewHolder {

        /**
         * The four TYPE values (1 here, 0, 2 and 3 below) must stay distinct compile-time
         * constants, since they serve as case labels in both getItemViewType and the two switch
         * statements.
         */
        static final int TYPE = 1;
        private ImageView itemOwnRoomImg;
        private TextView itemOwnRoomTxCityFrom;
        private TextView itemOwnRoomTxCityTo;
        private TextView itemOwnRoomTxTakenDesc;
        private TextView itemOwnRoomTxDesc;
        private TextView itemOwnRoomTxCreated;
        private TextView itemOwnRoomTxEventName;
        private TextView itemOwnRoomTxTo;
        private TextView itemOwnRoomTxïnvitationsReceivedCount;
        private TextView itemOwnRollinTxRequestsSentCount;
        private ImageView itemOwnRoomImgStatus;

        public MyRoomViewHolder(View itemView) {
            super(itemView);
            itemOwnRoomImg = (ImageView) itemView.findViewById(R.id.item_own_room_img);
            itemOwnRoomTxCityFrom = (TextView) itemView.findViewById(R.id.item_own_room_tx_city_from);
            itemOwnRoomTxCityTo = (TextView) itemView.findViewById(R.id.item_own_room_tx_city_to);
            itemOwnRoomTxTakenDesc = (TextView) itemView.findViewById(R.id.item_own_room_tx_taken_desc);
            itemOwnRoomTxDesc = (TextView) itemView.findViewById(R.id.item_own_room_tx_desc);
            itemOwnRoomTxCreated = (TextView) itemView.findViewById(R.id.item_own_room_tx_created);
            itemOwnRoomTxEventName = (TextView) itemView.findViewById(R.id.item_own_room_tx_event_name);
            itemOwnRoomTxTo = (TextView) itemView.findViewById(R.id.item_own_room_tx_to);
            itemOwnRoomTxïnvitationsReceivedCount = (TextView) itemView.findViewById(R.id.item_own_room_tx_ïnvitations_received_count);
            itemOwnRollinTxRequestsSentCount = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_requests_sent_count);
            itemOwnRoomImgStatus = (ImageView) itemView.findViewById(R.id.item_own_room_img_status);
            // Below API 23 the left drawables of the two counters are replaced with white-tinted
            // copies; from API 23 on they stay as the layout sets them.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Context context = itemOwnRoomTxïnvitationsReceivedCount.getContext();
                itemOwnRoomTxïnvitationsReceivedCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.receipt),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
                itemOwnRollinTxRequestsSentCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.sent),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
            }
        }

    }

    /**
     * Holder for rows of rollins without a roller, including the counters container that binding
     * shows or hides.
     */
    public static class MyRollinViewHolder extends RecyclerView.ViewHolder {
        static final int TYPE = 0;
        private ImageView itemOwnRollinImg;
        private TextView itemOwnRollinTxCityFrom;
        private TextView itemOwnRollinTxCityTo;
        private TextView itemOwnRollinTxTravelInfo;
        private TextView itemOwnRollinTxDesc;
        private TextView itemOwnRollinTxRollinDate;
        private TextView itemOwnRollinTxCreated;
        private TextView itemOwnRollinTxEventName;
        private ViewGroup itemOwnRollinContainerCounts;
        private TextView itemOwnRollinTxRequestGroupReceivedCount;
        private TextView itemOwnRollinTxInvitationSentCount;
        private TextView itemOwnRollinTxConfirmedCount;
        private ImageView itemOwnRollinImgStatus;

        public MyRollinViewHolder(View itemView) {
            super(itemView);
            itemOwnRollinImg = (ImageView) itemView.findViewById(R.id.item_own_rollin_img);
            itemOwnRollinTxCityFrom = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_city_from);
            itemOwnRollinTxCityTo = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_city_to);
            itemOwnRollinTxTravelInfo = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_travel_info);
            itemOwnRollinTxDesc = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_desc);
            itemOwnRollinTxRollinDate = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_rollin_date);
            itemOwnRollinTxCreated = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_created);
            itemOwnRollinTxEventName = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_event_name);
            itemOwnRollinContainerCounts = (ViewGroup) itemView.findViewById(R.id.item_own_rollin_container_counts);
            itemOwnRollinTxRequestGroupReceivedCount = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_request_received_count);
            itemOwnRollinTxInvitationSentCount = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_invitation_sent_count);
            itemOwnRollinTxConfirmedCount = (TextView) itemView.findViewById(R.id.item_own_rollin_tx_confirmed_count);
            itemOwnRollinImgStatus = (ImageView) itemView.findViewById(R.id.item_own_rollin_img_status);
            // Below API 23 the confirmed, sent and received counters get white-tinted left
            // drawables; the context comes from the counters container.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Context context = itemOwnRollinContainerCounts.getContext();
                itemOwnRollinTxConfirmedCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.rollins),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
                itemOwnRollinTxInvitationSentCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.sent),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
                itemOwnRollinTxRequestGroupReceivedCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.receipt),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
            }
        }
    }

    /**
     * Holder for rows of rollins with a roller; it adds the driver name and circular profile image
     * and applies no API-dependent tinting.
     */
    public static class InsideRollinViewHolder extends RecyclerView.ViewHolder {
        static final int TYPE = 2;
        private TextView itemPassengerRollinTxCreated;
        private ImageView itemPassengerRollinImg;
        private TextView itemPassengerRollinTxCityFrom;
        private TextView itemPassengerRollinTxCityTo;
        private TextView itemPassengerRollinTxDesc;
        private TextView itemPassengerRollinTxRollinDate;
        private TextView itemPassengerRollinTxEventName;
        private CircleImageView itemPassengerRollinImgProfile;
        private TextView itemPassengerRollinTxDriverName;
        private ImageView itemPassengerRollinImgStatus;

        public InsideRollinViewHolder(View itemView) {
            super(itemView);
            itemPassengerRollinTxCreated = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_created);
            itemPassengerRollinImg = (ImageView) itemView.findViewById(R.id.item_passenger_rollin_img);
            itemPassengerRollinTxCityFrom = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_city_from);
            itemPassengerRollinTxCityTo = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_city_to);
            itemPassengerRollinTxDesc = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_desc);
            itemPassengerRollinTxRollinDate = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_rollin_date);
            itemPassengerRollinTxEventName = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_event_name);
            itemPassengerRollinImgProfile = (CircleImageView) itemView.findViewById(R.id.item_passenger_rollin_img_profile);
            itemPassengerRollinTxDriverName = (TextView) itemView.findViewById(R.id.item_passenger_rollin_tx_driver_name);
            itemPassengerRollinImgStatus = (ImageView) itemView.findViewById(R.id.item_passenger_rollin_img_status);
        }
    }

    /**
     * Holder for request-group rows.
     */
    public static class MyRequestGroupViewHolder extends RecyclerView.ViewHolder {

        static final int TYPE = 3;
        private ImageView itemRequestGroupSentImg;
        private TextView itemRequestGroupSentTxCityFrom;
        private TextView itemRequestGroupSentTxCityTo;
        private TextView itemRequestGroupSentTxCreated;
        private TextView itemRequestGroupSentTxRequestSentCount;

        public MyRequestGroupViewHolder(View itemView) {
            super(itemView);
            itemRequestGroupSentImg = (ImageView) itemView.findViewById(R.id.item_request_group_sent_img);
            itemRequestGroupSentTxCityFrom = (TextView) itemView.findViewById(R.id.item_request_group_sent_tx_city_from);
            itemRequestGroupSentTxCityTo = (TextView) itemView.findViewById(R.id.item_request_group_sent_tx_city_to);
            itemRequestGroupSentTxCreated = (TextView) itemView.findViewById(R.id.item_request_group_sent_tx_created);
            itemRequestGroupSentTxRequestSentCount = (TextView) itemView.findViewById(R.id.item_request_group_sent_tx_request_sent_count);
            // Below API 23 the pending-count text gets a white-tinted sent drawable on its left.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Context context = itemRequestGroupSentTxRequestSentCount.getContext();
                itemRequestGroupSentTxRequestSentCount.setCompoundDrawablesWithIntrinsicBounds(
                        Utils.tintDrawable(ContextCompat.getDrawable(context, R.drawable.sent),
                                ContextCompat.getColor(context, android.R.color.white)), null, null, null);
            }
        }
    }

}
