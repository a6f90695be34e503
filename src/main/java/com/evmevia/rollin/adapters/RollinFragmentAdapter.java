/*
 * Builds the pages of a pager for one rollin, choosing which fragments appear, and in what order,
 * from the rollin's status, seat status, whether it has a roller, its seat counts and typeRoller.
 * While building, it appends letters to internalOption, and that string is the only record of the
 * layout. setRollin and setRollinUpdate switch on it to know which list index holds which fragment
 * type before casting. instantiateItem writes back the fragment the pager actually shows, so later
 * casts reach the live instance. Page titles are chosen by fragment class.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evmevia.rollin.R;
import com.evmevia.rollin.fragments.demands.ConfirmedListFragment;
import com.evmevia.rollin.fragments.demands.InvitationListFragment;
import com.evmevia.rollin.fragments.details.RollinDetailFragment;
import com.evmevia.rollin.fragments.posts.ChatFragment;
import com.evmevia.rollin.fragments.posts.InRollinDriverFragment;
import com.evmevia.rollin.fragments.posts.InRollinPassengerFragment;
import com.evmevia.rollin.fragments.posts.RequestReceivedFromRollinFragment;
import com.evmevia.rollin.fragments.profile.ProfileDetailFragment;
import com.evmevia.rollin.fragments.profile.VehicleDetailFragment;
import com.evmevia.rollin.models.Rollin;

import java.util.ArrayList;
import java.util.List;

public class RollinFragmentAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragmentList;
    private Context context;

    /**
     * Letter code of the layout built in the constructor: 'a', 'ac', 'b', 'e', 'h', 'f', 'fc',
     * 'fg' or 'fcg'. It stays empty when no branch matches, which leaves zero pages.
     */
    private String internalOption = "";

    public RollinFragmentAdapter(FragmentManager fm, Context context, int typeRoller, Rollin rollin, int currentUserId) {
        super(fm);
        this.context = context;

        fragmentList = new ArrayList<>();
        // PREPARED and FINISHED always take this branch, and PROGRESS does only when seatStatus is
        // null or anything other than CANCELED. Every other case, including a canceled seat in
        // progress, falls to the typeRoller pages.
        if(rollin.status.equals("PREPARED") || rollin.status.equals("FINISHED") ||
            (rollin.status.equals("PROGRESS") && (rollin.seatStatus == null || !rollin.seatStatus.equals("CANCELED")))) {
            // A null roller gives the driver layout; a non-null one gives the passenger layout.
            if (rollin.roller == null) {
                internalOption += "a";
                fragmentList.add(InRollinDriverFragment.getInstance());
                fragmentList.add(RollinDetailFragment.getInstance(5));
                //  chat
                if (rollin.seat_count != rollin.seat_left) {
                    fragmentList.add(ChatFragment.getInstance(rollin.id, currentUserId));
                    internalOption += "c";
                }
            } else {
                // The passenger layout always includes chat, yet its code stays 'b' with no 'c',
                // so setRollin only touches indices 0 and 1.
                internalOption += "b";
                fragmentList.add(InRollinPassengerFragment.getInstance());
                fragmentList.add(ProfileDetailFragment.getInstance(3));
                //  chat
                fragmentList.add(ChatFragment.getInstance(rollin.id, currentUserId));
            }
        } else {
            // Letters are appended in the order f, then c, then g, which yields the four case
            // labels used by setRollin. The confirmed-passengers page sits at index 1 without chat
            // and at index 2 with it.
            if (typeRoller == 5) {
                internalOption += "f";
                fragmentList.add(RollinDetailFragment.getInstance(typeRoller));
                //  chat
                if (rollin.seat_count != rollin.seat_left) {
                    internalOption += "c";
                    fragmentList.add(ChatFragment.getInstance(rollin.id, currentUserId));
                }
                //  passenger confirmed
                fragmentList.add(ConfirmedListFragment.getInstance(typeRoller));
                // Request and invitation pages exist only while the rollin is CREATED.
                if (rollin.status.equals("CREATED")) {
                    internalOption += "g";
                    //  requests to join
                    fragmentList.add(RequestReceivedFromRollinFragment.getInstance());
                    //  invitations sent
                    fragmentList.add(InvitationListFragment.getInstance("invitations_sent"));
                }
            } else if(typeRoller == 3) {
                // Chat at index 1 puts profile at index 2 and vehicle at index 3, matching case
                // 'h' in setRollin.
                internalOption += "h";
                fragmentList.add(RollinDetailFragment.getInstance(typeRoller));
                //  chat
                fragmentList.add(ChatFragment.getInstance(rollin.id, currentUserId));
                fragmentList.add(ProfileDetailFragment.getInstance(typeRoller));
                fragmentList.add(VehicleDetailFragment.getInstance(typeRoller));
            } else if(typeRoller == 1) {
                internalOption += "e";
                fragmentList.add(RollinDetailFragment.getInstance(typeRoller));
                fragmentList.add(ProfileDetailFragment.getInstance(typeRoller));
                fragmentList.add(VehicleDetailFragment.getInstance(typeRoller));
            }
        }
        // Must run after the list is complete, since it reads internalOption to find the fragments
        // to fill.
        setRollin(rollin);
    }

    public String getInternalOption() {
        return internalOption;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance, so the pager uses the fragments built in the constructor
        // rather than creating new ones.
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment restored from saved state instead of the one built
        // here; storing it keeps getPageTitle and the setters working on the instance actually
        // shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentList.set(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The InRollin titles are read at call time from isPreparing, so they follow that
        // fragment's current state; any other type falls back to the base PagerAdapter title,
        // which is null.
        Fragment f = fragmentList.get(position);
        if (f instanceof RollinDetailFragment) {
            return context.getString(R.string.description);
        } else if (f instanceof ProfileDetailFragment) {
            return context.getString(R.string.vehicle_profile);
        } else if (f instanceof VehicleDetailFragment) {
            return context.getString(R.string.vehicle);
        } else if (f instanceof RequestReceivedFromRollinFragment) {
            return context.getString(R.string.requests_received);
        } else if (f instanceof InvitationListFragment) {
            return context.getString(R.string.invitations_sent);
        } else if (f instanceof ConfirmedListFragment) {
            return context.getString(R.string.passengers_confirmed);
        } else if (f instanceof InRollinDriverFragment) {
            if (((InRollinDriverFragment) f).isPreparing())
                return context.getString(R.string.preparing_travel);
            else
                return context.getString(R.string.passengers);
        } else if (f instanceof InRollinPassengerFragment) {
            if (((InRollinPassengerFragment) f).isPreparing())
                return context.getString(R.string.preparing_travel);
            else
                return context.getString(R.string.traveling);
        } else if (f instanceof ChatFragment) {
            return context.getString(R.string.chat);
        }
        return super.getPageTitle(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    /**
     * Gives each built fragment its model according to the layout code. Chat pages are never set
     * here, and an empty code matches no case, so nothing is set.
     */
    private void setRollin(Rollin rollin) {
        switch (internalOption) {
            case "a":
            case "ac":
                ((InRollinDriverFragment)fragmentList.get(0)).setRollin(rollin);
                ((RollinDetailFragment)fragmentList.get(1)).setRollin(rollin);
                break;
            case "b":   //  rollin passenger
                ((InRollinPassengerFragment)fragmentList.get(0)).setRollin(rollin);
                ((ProfileDetailFragment)fragmentList.get(1)).setModel(rollin.roller);
                break;
            case "e":
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ProfileDetailFragment)fragmentList.get(1)).setModel(rollin.roller);
                ((VehicleDetailFragment)fragmentList.get(2)).setModel(rollin.roller);
                break;
            case "h":
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ProfileDetailFragment)fragmentList.get(2)).setModel(rollin.roller);
                ((VehicleDetailFragment)fragmentList.get(3)).setModel(rollin.roller);
                break;
            case "f":   //  without chat, not CREATED
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ConfirmedListFragment)fragmentList.get(1)).setRollinId(rollin.id);
                break;
            case "fc":  //  with chat, not CREATED
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ConfirmedListFragment)fragmentList.get(2)).setRollinId(rollin.id);
                break;
            case "fg":  //  CREATED without chat
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ConfirmedListFragment)fragmentList.get(1)).setRollinId(rollin.id);
                ((RequestReceivedFromRollinFragment) fragmentList.get(2)).setRollin(rollin);
                ((InvitationListFragment) fragmentList.get(3)).setModelId(rollin.id);
                break;
            case "fcg":     //  CREATED with chat
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                ((ConfirmedListFragment)fragmentList.get(2)).setRollinId(rollin.id);
                ((RequestReceivedFromRollinFragment) fragmentList.get(3)).setRollin(rollin);
                ((InvitationListFragment) fragmentList.get(4)).setModelId(rollin.id);
                break;

        }
    }

    /**
     * Refreshes only the detail or profile page with newer data; the first in-rollin page, the
     * confirmed list, requests and invitations are left as they were.
     */
    public void setRollinUpdate(Rollin rollin) {
        switch (internalOption) {
            case "a":
            case "ac":
                ((RollinDetailFragment)fragmentList.get(1)).setRollin(rollin);
                break;
            case "b":
                ((ProfileDetailFragment)fragmentList.get(1)).setModel(rollin.roller);
                break;
            case "e":
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                break;
            case "h":
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
            case "f":
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                break;
            case "fc":  //  with chat, not CREATED
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                break;
            case "fg":  //  CREATED without chat
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                break;
            case "fcg":     //  CREATED with chat
                ((RollinDetailFragment)fragmentList.get(0)).setRollin(rollin);
                break;
        }
    }

    /**
     * Assumes page 0 is the driver page, which holds only for layouts 'a' and 'ac'; with any other
     * layout the cast throws ClassCastException.
     */
    public void setPassengerConfirmed(String passengerId) {
        ((InRollinDriverFragment)fragmentList.get(0)).setConfirmedPassenger(passengerId);
    }

    /**
     * Has the same precondition as setPassengerConfirmed: only layouts 'a' and 'ac' have the
     * driver page at index 0.
     */
    public void setInProgressRollin(Rollin rollin) {
        ((InRollinDriverFragment)fragmentList.get(0)).setRollin(rollin);
    }
}
