// Stand-in for the old Places API's AutocompleteFilter (not served): the stand-in picker takes the filter but does not search.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
    public static final int TYPE_FILTER_ESTABLISHMENT = 34;

    private AutocompleteFilter() {
    }

    public static class Builder {

        public Builder setCountry(String country) {
            return this;
        }

        public Builder setTypeFilter(int typeFilter) {
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter();
        }
    }
}
