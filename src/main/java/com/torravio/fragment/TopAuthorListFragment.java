package com.torravio.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.UserHolder;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.TopAuthorLoadTask;

/**
 * Shows the authors with the most likes from a CursorLoader with id 1008 on the activity's loader
 * manager. The load task notifies the loader's URI, so a pull from either end fetches the
 * authors again. (TopAuthorExtendTask is a copy of the popular stories task and can't serve here.)
 */
public class TopAuthorListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onTopAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane);
	}

	public TopAuthorListFragment() {
		// An author opens a profile, never a detail pane.
		super(1008, Callbacks.class, R.layout.list_single, 0, "Loading top authors...", "No authors to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		// The cache holds every user the app has met; as on the server, only authors with a
		// published chapter count, and the rank is the order of likes earned.
		Uri uri = Uri.parse("content://com.torravio/top-authors?limit=25");
		return new CursorLoader(getActivity(), uri, null, "chapters > 0", null, "liked DESC");
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new TopUserCursorAdapter(getActivity(), cursor, true);
	}

	/** The task's user id is not used. */
	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		new TopAuthorLoadTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv, 0).execute();
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onTopAuthorListItemSelected((UserHolder) holder, twoPane, vTwoPane);
	}
}
