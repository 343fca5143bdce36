package com.torravio.fragment;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.ClassicStoriesExtendTask;
import com.torravio.tasks.ClassicStoriesFetchTask;

/**
 * Shows the classic stories from a CursorLoader with id 1003 on the activity's loader manager.
 * A pull from the start fetches them again, a pull from the end loads 25 more.
 */
public class ClassicsListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onClassicsListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	public ClassicsListFragment() {
		super(1003, Callbacks.class, R.layout.classic_list_single, R.id.classic_detail_container,
				"Loading classic stories...", "No classic stories to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		return storiesLoader("classic", "date_created DESC");
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new StoryCursorAdapter(getActivity(), cursor, true);
	}

	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		if (more) {
			new ClassicStoriesExtendTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
		} else {
			new ClassicStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
		}
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onClassicsListItemSelected((StoryCursorAdapter.StoryHolder) holder, twoPane, vTwoPane);
	}
}
