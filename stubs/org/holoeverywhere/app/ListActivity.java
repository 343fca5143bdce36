// Stand-in for HoloEverywhere's ListActivity: an HE Activity around the HE ListView with id
// android.R.id.list found in its content (and the view android.R.id.empty, shown while the list
// is empty).
package org.holoeverywhere.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import org.holoeverywhere.widget.ListView;

public class ListActivity extends Activity {
	private ListView mList;
	private ListAdapter mAdapter;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View view = findViewById(android.R.id.list);
		mList = view instanceof ListView ? (ListView) view : null;
		if (mList != null) {
			View empty = findViewById(android.R.id.empty);
			if (empty != null) {
				mList.setEmptyView(empty);
			}
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onListItemClick((ListView) parent, v, position, id);
				}
			});
			if (mAdapter != null) {
				mList.setAdapter(mAdapter);
			}
		}
	}

	public ListView getListView() {
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
