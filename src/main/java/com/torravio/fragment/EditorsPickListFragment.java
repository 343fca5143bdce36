package com.torravio.fragment;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.EditorsStoriesFetchTask;

/**
 * Shows the editors' picks from a CursorLoader with id 1004 on the activity's loader manager. There
 * is no task that loads more picks, so a pull from either end fetches them again. The large-screen
 * layout's detail container is the one popular stories use.
 */
public class EditorsPickListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onPickListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	public EditorsPickListFragment() {
		super(1004, Callbacks.class, R.layout.popular_list_single, R.id.popular_detail_container,
				"Loading editors' picks...", "No editors' picks to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		return storiesLoader("picks", "date_created DESC");
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new StoryCursorAdapter(getActivity(), cursor, true);
	}

	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		new EditorsStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onPickListItemSelected((StoryCursorAdapter.StoryHolder) holder, twoPane, vTwoPane);
	}
}
