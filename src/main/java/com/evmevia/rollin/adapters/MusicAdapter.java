/*
 * Supplies autocomplete suggestions by passing the typed text to a ResourceService and replacing
 * the adapter's contents with the list of strings that getMusicStyles returns. Android's Filter
 * runs performFiltering on a worker thread and publishResults on the UI thread, so the service
 * call stays off the UI thread and only the list update touches the adapter.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.services.ResourceService;

import java.util.List;

public class MusicAdapter extends ArrayAdapter implements Filterable {

    private final Object mLock;
    private Filter mFilter;

    public MusicAdapter(Context context, int textViewResourceId, final InternetErrorInterface ei) {
        super(context, textViewResourceId);
        // The filter is built once and reused, so every query goes through the same
        // ResourceService and error callback.
        mFilter = new InterestFilter(ei);
        mLock = new Object();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class InterestFilter extends Filter {

        private ResourceService service;

        InterestFilter(final InternetErrorInterface ei) {
            service = new ResourceService(ei);
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence text) {
            Filter.FilterResults results = new Filter.FilterResults();
            // Only this method takes mLock, so calls into the service made here never overlap.
            synchronized (mLock) {
                // A null constraint is sent to the service as an empty string.
                List<String> cities = service.getMusicStyles(text != null ? text.toString() : "");
                results.values = cities;
                results.count = cities.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence text, Filter.FilterResults results) {
            List<String> cities = (List<String>) results.values;
            // An empty result keeps the previous suggestions and only invalidates the list.
            if (results.count > 0) {
                clear();
                for (String city : cities) {
                    add(city);
                    notifyDataSetChanged();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
