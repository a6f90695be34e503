/*
 * Supplies city suggestions for an autocomplete view. The Filter asks ResourceService for cities
 * matching the typed text, and the results replace the list the adapter draws. When setCityFromId
 * has set an origin city, the search uses the origin-specific query instead of the general one.
 * Each row shows the full name and an indicator that is visible unless the city's working flag is
 * 1.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evmevia.rollin.R;
import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.models.SimpleCity;
import com.evmevia.rollin.services.ResourceService;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * Replaced whole by publishResults; starts empty so getCount is 0 before the first search.
     */
    private List<SimpleCity> resultList = new ArrayList<>();
    private ResourceService service;
    /**
     * Null selects the general search; a non-null value selects the origin query, and an empty one
     * yields no results.
     */
    private String cityFromId;

    public CityAdapter(Context context, InternetErrorInterface internetErrorListener) {
        this.mContext = context;
        this.service = new ResourceService(internetErrorListener);
    }

    public void setCityFromId(String cityId) {
        this.cityFromId = cityId;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public SimpleCity getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The city id string must parse as a long, or a NumberFormatException is thrown.
        return Long.parseLong(resultList.get(position).id);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_city, parent, false);
        }

        SimpleCity city = getItem(position);
        TextView cityNameTextView = (TextView) convertView.findViewById(R.id.item_city_name);
        cityNameTextView.setText(city.full_name);
        View workingCityIndicator = convertView.findViewById(R.id.item_city_working);
        // The indicator is hidden when working is 1 and shown for any other value.
        workingCityIndicator.setVisibility((city.working == 1) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with count 0.
                if (constraint != null) {
                    List<SimpleCity> cities = findCities(constraint.toString());

                    // Assign the data to the FilterResults
                    filterResults.values = cities;
                    filterResults.count = cities.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results the previous list is kept, but the view is told the data is
                // invalid.
                if (results != null && results.count > 0) {
                    resultList = (List<SimpleCity>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }};
    }

    /**
     * An empty pattern returns an empty list without a request, and a null reply from the service
     * also becomes an empty list; for example, cityFromId "" with pattern "bog" gives an empty
     * list.
     */
    private List<SimpleCity> findCities(String pattern) {
        List<SimpleCity>  response = null;

        if (cityFromId != null) {
            if (!cityFromId.isEmpty() && !pattern.isEmpty()) {
                response = service.getCitiesFromOrigin(pattern, cityFromId);
            }
        } else if (!pattern.isEmpty()) {
            response = service.getCities(pattern, true);
        }

        return (response == null) ? new ArrayList<SimpleCity>() : response;
    }
}
