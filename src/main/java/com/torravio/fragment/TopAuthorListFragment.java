package com.torravio.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.UserHolder;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.TopAuthorLoadTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Shows the authors with the most likes from a CursorLoader with id 1008 on the activity's loader
 * manager. The load task notifies the loader's URI, so a pull from either end fetches the
 * authors again. (TopAuthorExtendTask is a copy of the popular stories task and can't serve here.)
 */
public class TopAuthorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_ID = 1008;

	public interface Callbacks {
		public void onTopAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane);
	}

	/** Takes the clicks while detached, so they go nowhere. */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onTopAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	/** Whether the view's first fetch has started. */
	private boolean mFetched;

	public TopAuthorListFragment() {
	}

	public PullToRefreshListView getRefreshListView() {
		return (PullToRefreshListView) getView().findViewById(R.id.list_view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_single, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// An author opens a profile, never a detail pane.
		mCallbacks.onTopAuthorListItemSelected((UserHolder) v.getTag(), false, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((TextView) getView().findViewById(R.id.empty_text)).setText("Loading top authors...");
		// The cache holds every user the app has met; as on the server, only authors with a
		// published chapter count, and the rank is the order of likes earned.
		Uri uri = Uri.parse("content://com.torravio/top-authors?limit=25");
		return new CursorLoader(getActivity(), uri, null, "chapters > 0", null, "liked DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can still arrive after another list took this one's place.
		if (getView() == null) {
			return;
		}
		setListAdapter(new TopUserCursorAdapter(getActivity(), cursor, true));
		// The first fetch waits for the loader's cursor, which the task's notification reloads.
		// (The task's user id is not used.)
		if (!mFetched) {
			mFetched = true;
			new TopAuthorLoadTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), getRefreshListView(), 0).execute();
		}
		((TextView) getView().findViewById(R.id.empty_text)).setText("No authors to show");
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		setListAdapter(null);
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		mFetched = false;
		final PullToRefreshListView lv = getRefreshListView();
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new TopAuthorLoadTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv, 0).execute();
			}
		});
		lv.setRefreshing();
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}
}
