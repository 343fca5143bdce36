// Stand-in for HoloEverywhere's ListAdapterWrapper: a ListAdapter that passes every call to the
// adapter it wraps.
package org.holoeverywhere.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class ListAdapterWrapper implements WrapperListAdapter {
	private final ListAdapter mWrapped;

	public ListAdapterWrapper(ListAdapter wrapped) {
		mWrapped = wrapped;
	}

	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	public boolean areAllItemsEnabled() {
		return mWrapped.areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		return mWrapped.isEnabled(position);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		mWrapped.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		mWrapped.unregisterDataSetObserver(observer);
	}

	public int getCount() {
		return mWrapped.getCount();
	}

	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}

	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mWrapped.getView(position, convertView, parent);
	}

	public int getItemViewType(int position) {
		return mWrapped.getItemViewType(position);
	}

	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	public boolean isEmpty() {
		return mWrapped.isEmpty();
	}
}
