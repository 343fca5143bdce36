// Stand-in for HoloEverywhere's ListFragment: an HE Fragment around the HE ListView with id
// android.R.id.list in its view (and the view android.R.id.empty, shown while the list is empty).
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.holoeverywhere.widget.ListView;

public class ListFragment extends Fragment {
	private ListAdapter mAdapter;

	/** The list is looked up here and not through getListView(), which subclasses may replace. */
	private ListView findList(View root) {
		View view = root == null ? null : root.findViewById(android.R.id.list);
		return view instanceof ListView ? (ListView) view : null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView list = findList(view);
		if (list != null) {
			View empty = view.findViewById(android.R.id.empty);
			if (empty != null) {
				list.setEmptyView(empty);
			}
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((ListView) parent, v, position, id);
				}
			});
			if (mAdapter != null) {
				list.setAdapter(mAdapter);
			}
		}
		super.onViewCreated(view, savedInstanceState);
	}

	public ListView getListView() {
		return findList(getView());
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		ListView list = findList(getView());
		if (list != null) {
			list.setAdapter(adapter);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}
}
