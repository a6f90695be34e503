/*
 * Keeps nine yes/no vehicle options and presents them in several shapes: a key map, localized
 * labels, a boolean array and a count. Every view uses the same field order, has_plug first and
 * allow_eat last, which must also be the order of R.array.vehicle_additional.
 */
package com.evmevia.rollin.models;

import android.content.Context;

import com.evmevia.rollin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VehiclePreferences {

    public boolean has_plug;
    public boolean has_bluetooth;
    public boolean has_cooler;
    public boolean has_back_screen;
    public boolean has_sunroof;
    public boolean big_trunk;
    public boolean allow_child;
    public boolean allow_pets;
    public boolean allow_eat;

    /**
     * Copies all nine flags; a null argument throws NullPointerException on the first field read.
     */
    public VehiclePreferences(VehiclePreferences preferences) {
        has_plug = preferences.has_plug;
        has_bluetooth = preferences.has_bluetooth;
        has_cooler = preferences.has_cooler;
        has_back_screen = preferences.has_back_screen;
        has_sunroof = preferences.has_sunroof;
        big_trunk = preferences.big_trunk;
        allow_child = preferences.allow_child;
        allow_pets = preferences.allow_pets;
        allow_eat = preferences.allow_eat;
    }

    public VehiclePreferences() {}

    /**
     * Keys match the field names, giving the String-to-Boolean map shape that Vehicle's parameter
     * builders place under preferences.
     */
    public HashMap<String, Boolean> toMap() {
        HashMap<String, Boolean> res = new HashMap<>();
        res.put("has_plug", has_plug);
        res.put("has_bluetooth", has_bluetooth);
        res.put("has_cooler", has_cooler);
        res.put("has_back_screen", has_back_screen);
        res.put("has_sunroof", has_sunroof);
        res.put("big_trunk", big_trunk);
        res.put("allow_child", allow_child);
        res.put("allow_pets", allow_pets);
        res.put("allow_eat", allow_eat);
        return res;
    }

    /**
     * Adds labels by fixed index, so the resource array needs at least nine entries; for example,
     * only has_plug and allow_pets set gives [preferences[0], preferences[7]].
     */
    public List<String> toList(Context context) {
        String[] preferences = context.getResources().getStringArray(R.array.vehicle_additional);
        List<String> res = new ArrayList<>();
        if (has_plug)
            res.add(preferences[0]);
        if (has_bluetooth)
            res.add(preferences[1]);
        if (has_cooler)
            res.add(preferences[2]);
        if (has_back_screen)
            res.add(preferences[3]);
        if (has_sunroof)
            res.add(preferences[4]);
        if (big_trunk)
            res.add(preferences[5]);
        if (allow_child)
            res.add(preferences[6]);
        if (allow_pets)
            res.add(preferences[7]);
        if (allow_eat)
            res.add(preferences[8]);
        return res;
    }

    /**
     * Index i holds the flag whose label sits at index i of vehicle_additional.
     */
    public boolean[] getArray() {
        return new boolean[]{has_plug, has_bluetooth, has_cooler, has_back_screen, has_sunroof, big_trunk, allow_child, allow_pets, allow_eat};
    }

    /**
     * Always equals the size of the list toList would return for the same flags.
     */
    public int countSelected() {
        int count = 0;
        if (has_plug) count++;
        if (has_bluetooth) count++;
        if (has_cooler) count++;
        if (has_back_screen) count++;
        if (has_sunroof) count++;
        if (big_trunk) count++;
        if (allow_child) count++;
        if (allow_pets) count++;
        if (allow_eat) count++;
        return count;
    }
}
