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
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.SettingsActivity;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * What the main screen's cursor lists share: a CursorLoader on the activity's loader manager, a
 * first fetch once the loader has delivered, a pull that fetches again, and a row's click handed
 * to the activity through the list's Callbacks.
 */
abstract class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private final int loaderId;
	private final Class<?> callbacks;
	private final int layout;
	private final int detailContainer;
	private final String loadingText;
	private final String emptyText;
	private View vTwoPane;
	/** Whether the view's first fetch has started. */
	private boolean mFetched;

	/** detailContainer is the large-screen layout's detail pane, or 0 for a list without one. */
	CursorListFragment(int loaderId, Class<?> callbacks, int layout, int detailContainer, String loadingText,
			String emptyText) {
		this.loaderId = loaderId;
		this.callbacks = callbacks;
		this.layout = layout;
		this.detailContainer = detailContainer;
		this.loadingText = loadingText;
		this.emptyText = emptyText;
	}

	/** The loader for the list's rows. */
	abstract Loader<Cursor> createLoader();

	abstract ListAdapter createAdapter(Cursor cursor);

	/** Fetches the list again, or with more a page more of it. */
	abstract void fetch(PullToRefreshListView lv, boolean more);

	/** Hands the clicked row's holder to the activity. */
	abstract void select(Object holder, boolean twoPane, View vTwoPane);

	/**
	 * The stories of the list under the settings' language, genre and adult filters: the same query
	 * the list's tasks run, so their refreshed cursors match this one.
	 */
	Loader<Cursor> storiesLoader(String list, String sortOrder) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String languages = SettingsActivity.getLanguagesAsString(getActivity().getApplicationContext());
		String categories = SettingsActivity.getCategoriesAsString(getActivity().getApplicationContext());
		boolean adult = preferences.getBoolean("adult", false);
		Uri uri = Uri.parse("content://com.torravio/stories/" + list + "?limit=25&lang=" + languages
				+ "&adult=" + adult + "&genre=" + categories);
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		return new CursorLoader(getActivity(), uri, null, null,
				acc == null ? null : new String[] { acc.name }, sortOrder);
	}

	public PullToRefreshListView getRefreshListView() {
		return (PullToRefreshListView) getView().findViewById(R.id.list_view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!callbacks.isInstance(activity)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(layout, container, false);
		// Only a large-screen layout holds the detail container.
		vTwoPane = detailContainer == 0 ? null : v.findViewById(detailContainer);
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		select(v.getTag(), vTwoPane != null, vTwoPane);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((TextView) getView().findViewById(R.id.empty_text)).setText(loadingText);
		return createLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can still arrive after another list took this one's place.
		if (getView() == null) {
			return;
		}
		// The tasks' changeCursor closes the loader's cursor; a closed one is loaded anew.
		if (cursor.isClosed()) {
			getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
			return;
		}
		setListAdapter(createAdapter(cursor));
		// The first fetch waits for the adapter, whose cursor the task replaces with the
		// refreshed rows or whose loader the task's notification reloads.
		if (!mFetched) {
			mFetched = true;
			fetch(getRefreshListView(), false);
		}
		((TextView) getView().findViewById(R.id.empty_text)).setText(emptyText);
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
				fetch(lv, refreshView.getCurrentMode() != PullToRefreshBase.Mode.PULL_FROM_START);
			}
		});
		lv.setRefreshing();
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
	}
}
