package com.torravio.fragment;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.HistoryExtendTask;
import com.torravio.tasks.HistoryFetchTask;

/**
 * Shows the stories the user has read, last read first, from a CursorLoader with id 1006 on the
 * activity's loader manager. A pull from the start fetches them again, a pull from the end shows
 * 25 more.
 */
public class HistoryListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onHistoryListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	public HistoryListFragment() {
		super(1006, Callbacks.class, R.layout.history_list_single, R.id.history_detail_container,
				"Loading history...", "No history to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		// The provider already orders the history by last_read.
		return storiesLoader("history", null);
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new StoryCursorAdapter(getActivity(), cursor, true);
	}

	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		if (more) {
			new HistoryExtendTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
		} else {
			new HistoryFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
		}
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onHistoryListItemSelected((StoryCursorAdapter.StoryHolder) holder, twoPane, vTwoPane);
	}
}
