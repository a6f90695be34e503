/*
 * Groups four lists of rooms, rollins and request groups that arrive together.
 */
package com.evmevia.rollin.models;

import java.util.List;

public class Posts {

    public List<Room> myRooms;
    public List<Rollin> myRollins;
    public List<RequestGroup> myRequest;
    public List<Rollin> insideRollins;

    /**
     * Counts as empty when each of the four lists is either null or has no items, so a single
     * non-empty list makes it false.
     */
    public boolean isEmpty() {
        return (myRooms == null || myRooms.isEmpty())
                && (myRequest == null || myRequest.isEmpty())
                && (myRollins == null || myRollins.isEmpty())
                && (insideRollins == null || insideRollins.isEmpty());
    }
}
