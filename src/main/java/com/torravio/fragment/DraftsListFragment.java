package com.torravio.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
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
import com.torravio.listview.DraftsCursorAdapter;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Shows the signed-in user's drafts from a CursorLoader with id 1007 on the activity's loader
 * manager. The drafts sync adapter brings them from the server and notifies the drafts URI, so
 * showing the list and a pull from either end request a sync.
 */
public class DraftsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_ID = 1007;

	public interface Callbacks {
		public void onDraftsListItemSelected(DraftsCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	/** Takes the clicks while detached, so they go nowhere. */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onDraftsListItemSelected(DraftsCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;
	/** Whether the view's first sync has been asked for. */
	private boolean mFetched;

	public DraftsListFragment() {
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
		// A draft opens the editor, never a detail pane.
		mCallbacks.onDraftsListItemSelected((DraftsCursorAdapter.StoryHolder) v.getTag(), false, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		((TextView) getView().findViewById(R.id.empty_text)).setText("Loading drafts...");
		// The drafts sync adapter reads the same URI; the view orders the drafts newest first.
		// Without an account no draft matches.
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		String userId = acc == null ? null : AccountManager.get(getActivity()).getUserData(acc, "user_id");
		Uri uri = Uri.parse("content://com.torravio/drafts?author=" + userId);
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A load can still arrive after another list took this one's place.
		if (getView() == null) {
			return;
		}
		setListAdapter(new DraftsCursorAdapter(getActivity(), cursor, true));
		// The first sync waits for the loader's cursor, which the sync's notification reloads.
		if (!mFetched) {
			mFetched = true;
			requestSync();
		}
		((TextView) getView().findViewById(R.id.empty_text)).setText("No drafts to show");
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
				requestSync();
				// The sync runs on its own time and its notification reloads the list, so the
				// pull ends here.
				lv.onRefreshComplete();
			}
		});
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * Asks for a drafts sync now. (DraftsFetchTask drops what the server answers, so it can't
	 * refresh the list.)
	 */
	private void requestSync() {
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		if (acc != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(acc, "com.torravio", extras);
		}
	}
}
