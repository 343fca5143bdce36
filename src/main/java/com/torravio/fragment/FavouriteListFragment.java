package com.torravio.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.melrilia.writers.R;
import com.torravio.listview.FavouriteCursorTreeAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FavouritesFetchTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.TextView;

/**
 * Shows the stories with favourited chapters, each with those chapters beneath it, from a
 * CursorLoader with id 1005 on the activity's loader manager. The fetch task notifies the
 * loader's URI; there is no task that loads more, so a pull from either end fetches again.
 */
public class FavouriteListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_ID = 1005;

	public interface Callbacks {
		public void onFavouriteListItemSelected(FavouriteCursorTreeAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	/** Takes the clicks while detached, so they go nowhere. */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onFavouriteListItemSelected(FavouriteCursorTreeAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	/** Whether the view's first fetch has started. */
	private boolean mFetched;

	public FavouriteListFragment() {
	}

	public PullToRefreshExpandableListView getRefreshListView() {
		return (PullToRefreshExpandableListView) getView().findViewById(R.id.list_view);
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
		View v = inflater.inflate(R.layout.favourite_list_single, container, false);
		ExpandableListView list = ((PullToRefreshExpandableListView) v.findViewById(R.id.list_view)).getRefreshableView();
		list.setEmptyView(v.findViewById(android.R.id.empty));
		// A story opens at its first chapter, a chapter beneath it at that chapter. Both rows
		// carry their holder as the tag.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				mCallbacks.onFavouriteListItemSelected((FavouriteCursorTreeAdapter.StoryHolder) v.getTag(), false, null);
				return true;
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				mCallbacks.onFavouriteListItemSelected((FavouriteCursorTreeAdapter.StoryHolder) v.getTag(), false, null);
				return true;
			}
		});
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((TextView) getView().findViewById(R.id.empty_text)).setText("Loading favourites...");
		Uri uri = Uri.parse("content://com.torravio/favourites/stories");
		return new CursorLoader(getActivity(), uri, null, null, null, "date_created DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can still arrive after another list took this one's place.
		if (getView() == null) {
			return;
		}
		ExpandableListView list = getRefreshListView().getRefreshableView();
		FavouriteCursorTreeAdapter adapter = new FavouriteCursorTreeAdapter(cursor, getActivity(), true);
		list.setAdapter(adapter);
		// A click on a story opens it, so its chapters are always shown.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			list.expandGroup(i);
		}
		// The first fetch waits for the loader's cursor, which the task's notification reloads.
		if (!mFetched) {
			mFetched = true;
			new FavouritesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), getRefreshListView()).execute();
		}
		((TextView) getView().findViewById(R.id.empty_text)).setText("No favourites to show");
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (getView() != null) {
			getRefreshListView().getRefreshableView().setAdapter((ExpandableListAdapter) null);
		}
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		mFetched = false;
		final PullToRefreshExpandableListView lv = getRefreshListView();
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				new FavouritesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv).execute();
			}
		});
		lv.setRefreshing();
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}
}
