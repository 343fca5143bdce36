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
import com.torravio.tasks.WeeklyAuthorLoadTask;

/**
 * Shows the authors with the most likes in the last 7 days from a CursorLoader with id 1009 on the
 * activity's loader manager. The load task notifies the loader's URI; there is no task that loads
 * more, so a pull from either end fetches the authors again.
 */
public class WeeklyAuthorListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onWeeklyAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane);
	}

	public WeeklyAuthorListFragment() {
		// An author opens a profile, never a detail pane.
		super(1009, Callbacks.class, R.layout.list_single, 0, "Loading this week's top authors...", "No authors to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		// The cache holds every user the app has met; as on the server, only authors liked this
		// week count, ranked by this week's likes and then by all their likes.
		Uri uri = Uri.parse("content://com.torravio/top-authors/weekly?limit=25");
		return new CursorLoader(getActivity(), uri, null, "weekly_likes > 0", null, "weekly_likes DESC, liked DESC");
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new TopUserCursorAdapter(getActivity(), cursor, true);
	}

	/** The task's user id is not used. */
	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		new WeeklyAuthorLoadTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv, 0).execute();
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onWeeklyAuthorListItemSelected((UserHolder) holder, twoPane, vTwoPane);
	}
}
