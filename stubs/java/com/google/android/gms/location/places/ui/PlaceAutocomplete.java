// Stand-in for the old Places API's PlaceAutocomplete (not served): opens PlaceAutocompleteActivity and reads its result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER;
    static final String EXTRA_PLACE_NAME = "place_name";
    static final String EXTRA_PLACE_ADDRESS = "place_address";

    private PlaceAutocomplete() {
    }

    /**
     * @param data the result of PlaceAutocompleteActivity with RESULT_OK.
     */
    public static Place getPlace(Context context, Intent data) {
        return new Place(data.getStringExtra(EXTRA_PLACE_NAME), data.getStringExtra(EXTRA_PLACE_ADDRESS));
    }

    /**
     * The stand-in picker never answers RESULT_ERROR, so this is only a generic error.
     */
    public static Status getStatus(Context context, Intent data) {
        return new Status(CommonStatusCodes.ERROR, "Place picker error");
    }

    /**
     * The filter and bounds are taken but not used: the stand-in picker does not search.
     */
    public static class IntentBuilder {
        /**
         * @param mode only MODE_FULLSCREEN exists here.
         */
        public IntentBuilder(int mode) {
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            return this;
        }

        public IntentBuilder setBoundsBias(LatLngBounds bounds) {
            return this;
        }

        /**
         * Declares the library's exceptions; the stand-in needs no Play services and throws neither.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
