/*
 * Supplies interest suggestions for a text field. Its filter sends the typed text to
 * ResourceService.getInterests and replaces the adapter's items with the returned strings.
 */
package com.evmevia.rollin.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evmevia.rollin.interfaces.InternetErrorInterface;
import com.evmevia.rollin.services.ResourceService;

import java.util.List;

public class InterestAdapter extends ArrayAdapter implements Filterable {

	private final Object mLock;
	private Filter mFilter;
	private class InterestFilter extends Filter{
		private ResourceService service;

		InterestFilter(InternetErrorInterface context){
			service = new ResourceService(context);
		}

		@Override
		protected FilterResults performFiltering(CharSequence chars) {
			FilterResults res = new FilterResults();
			// performFiltering runs on the Filter's worker thread, and the lock keeps two lookups
			// from running at once.
			synchronized (mLock){
				// A null constraint is sent as an empty string.
				List<String> list = service.getInterests(chars != null ? chars.toString() : "");

				res.values = list;
				res.count = list.size();

				return res;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List values = (List) results.values;

			// When no results come back, the old items stay and the data set is only marked
			// invalid.
			if(results.count > 0){
				clear();

				for(String s : (List<String>) values){
					add(s);
					notifyDataSetChanged();
				}
			}else{
				notifyDataSetInvalidated();
			}
		}
	}

	public InterestAdapter(Context context, int resource, InternetErrorInterface iface) {
		super(context, resource);
		mFilter = new InterestFilter(iface);
		mLock = new Object();
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
}
