package com.torravio.fragment;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.HistoryExtendTask;
import com.torravio.tasks.HistoryFetchTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Shows the stories the user has read, last read first, from a CursorLoader with id 1006 on the
 * activity's loader manager. A pull from the start fetches them again, a pull from the end shows
 * 25 more.
 */
public class HistoryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_ID = 1006;

	public interface Callbacks {
		public void onHistoryListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	/** Takes the clicks while detached, so they go nowhere. */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onHistoryListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	private boolean mTwoPane = false;
	private View vTwoPane;
	/** Whether the view's first fetch has started. */
	private boolean mFetched;

	public HistoryListFragment() {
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
		View v = inflater.inflate(R.layout.history_list_single, container, false);
		// Only the large-screen layout holds the detail container.
		vTwoPane = v.findViewById(R.id.history_detail_container);
		mTwoPane = vTwoPane != null;
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mCallbacks.onHistoryListItemSelected((StoryCursorAdapter.StoryHolder) v.getTag(), mTwoPane, vTwoPane);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((TextView) getView().findViewById(R.id.empty_text)).setText("Loading history...");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String languages = SettingsActivity.getLanguagesAsString(getActivity().getApplicationContext());
		String categories = SettingsActivity.getCategoriesAsString(getActivity().getApplicationContext());
		boolean adult = preferences.getBoolean("adult", false);
		// The same query the history tasks run, so their refreshed cursors match this one. The
		// provider already orders the history by last_read.
		Uri uri = Uri.parse("content://com.torravio/stories/history?limit=25&lang=" + languages
				+ "&adult=" + adult + "&genre=" + categories);
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		return new CursorLoader(getActivity(), uri, null, null,
				acc == null ? null : new String[] { acc.name }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can still arrive after another list took this one's place.
		if (getView() == null) {
			return;
		}
		// The tasks' changeCursor closes the loader's cursor; a closed one is loaded anew.
		if (cursor.isClosed()) {
			getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
			return;
		}
		setListAdapter(new StoryCursorAdapter(getActivity(), cursor, true));
		// The first fetch waits for the adapter, whose cursor the task replaces with the
		// refreshed rows.
		if (!mFetched) {
			mFetched = true;
			new HistoryFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), getRefreshListView()).execute();
		}
		((TextView) getView().findViewById(R.id.empty_text)).setText("No history to show");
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
				// From the start: fetch the list again. From the end: 25 more.
				if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					new HistoryFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
				} else {
					new HistoryExtendTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
				}
			}
		});
		lv.setRefreshing();
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}
}
