package com.torravio.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.DraftsCursorAdapter;
import com.torravio.provider.NetworkUtilities;

/**
 * Shows the signed-in user's drafts from a CursorLoader with id 1007 on the activity's loader
 * manager. The drafts sync adapter brings them from the server and notifies the drafts URI, so
 * showing the list and a pull from either end request a sync.
 */
public class DraftsListFragment extends CursorListFragment {

	public interface Callbacks {
		public void onDraftsListItemSelected(DraftsCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane);
	}

	public DraftsListFragment() {
		// A draft opens the editor, never a detail pane.
		super(1007, Callbacks.class, R.layout.list_single, 0, "Loading drafts...", "No drafts to show");
	}

	@Override
	Loader<Cursor> createLoader() {
		// The drafts sync adapter reads the same URI; the view orders the drafts newest first.
		// Without an account no draft matches.
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		String userId = acc == null ? null : AccountManager.get(getActivity()).getUserData(acc, "user_id");
		Uri uri = Uri.parse("content://com.torravio/drafts?author=" + userId);
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	ListAdapter createAdapter(Cursor cursor) {
		return new DraftsCursorAdapter(getActivity(), cursor, true);
	}

	/**
	 * Asks for a drafts sync now. (DraftsFetchTask drops what the server answers, so it can't
	 * refresh the list.) The sync runs on its own time and its notification reloads the list, so
	 * the pull ends here.
	 */
	@Override
	void fetch(PullToRefreshListView lv, boolean more) {
		Account acc = NetworkUtilities.getCurrentAccount(getActivity());
		if (acc != null) {
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			ContentResolver.requestSync(acc, "com.torravio", extras);
		}
		lv.onRefreshComplete();
	}

	@Override
	void select(Object holder, boolean twoPane, View vTwoPane) {
		((Callbacks) getActivity()).onDraftsListItemSelected((DraftsCursorAdapter.StoryHolder) holder, twoPane, vTwoPane);
	}
}
