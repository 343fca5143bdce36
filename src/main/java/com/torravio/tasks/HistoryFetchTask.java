/*
 * Refreshes the reading history by fetching it from the server into the local database, then
 * reloading the list from the content provider. doInBackground does the network work only when an
 * account is set, storing each story's author and then the story through DatabaseClient.
 * onPostExecute finds the StoryCursorAdapter behind the list and queries history with a limit
 * equal to the current row count, at least 25, plus the language, genre and adult filters. It then
 * gives the adapter the new cursor. Without an account, only the local requery happens.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFetchTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "HistoryFetchTask";
	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;

	public HistoryFetchTask(Account _userAccount, Context _context,
			PullToRefreshListView _list) {
		userAccount = _userAccount;
		context = _context;
		list = _list;
	}

	/**
	 * The account-less form: doInBackground then does nothing, and onPostExecute queries with null
	 * selection arguments.
	 */
	public HistoryFetchTask(Context _context, PullToRefreshListView _list) {
		this(null, _context, _list);
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (userAccount != null) {
			String authToken = null;

			String userAccountName = null;
			if (userAccount != null) {
				AccountManager am = AccountManager.get(context);
				// The token is the account's stored password, and the name is passed with each
				// author write.
				authToken = am.getPassword(userAccount);
				userAccountName = userAccount.name;
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String cats = SettingsActivity.getCategoriesAsString(context);
			if (cats.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")) {
			}

			boolean adult = prefs.getBoolean("adult", false);

			try {
				JSONArray newStoryList = NetworkUtilities.getStoryHistory(
						context, authToken, adult);
				if (newStoryList != null && newStoryList.length() > 0) {
					for (int i = 0; i < newStoryList.length(); i++) {
						try {
							JSONObject story = (JSONObject) newStoryList.get(i);
							// A story without an "author" object throws here and is skipped, with
							// nothing stored for it.
							JSONObject author = story.getJSONObject("author");
							DatabaseClient.updateAuthor(author, context,
									userAccountName);
							DatabaseClient.updateStory(story, context);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		/* Reload the adapter's cursor to show the history */
		if (list != null) {
			ListAdapter listAdapter = list.getRefreshableView().getAdapter();
			if (listAdapter instanceof WrapperListAdapter)
				listAdapter = ((WrapperListAdapter) listAdapter)
						.getWrappedAdapter();
			StoryCursorAdapter adapter = null;
			// Defaults to 25 so that a failed cast or count still queries a full first page.
			int rows = 25;
			try {
				adapter = (StoryCursorAdapter) listAdapter;
				try {
					rows = adapter.getCount();
				} catch (Exception e) {
					// keep the default row count
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// For example, 40 rows keep a limit of 40, so the reload covers what is shown; an
			// empty list of 0 rows uses 25.
			if (rows < 25)
				rows = 25;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String langs = SettingsActivity.getLanguagesAsString(context);
			String cats = SettingsActivity.getCategoriesAsString(context);
			boolean adult = prefs.getBoolean("adult", false);

			String uri = "content://com.torravio/stories/history?limit="+rows+"&lang="
					+ langs + "&adult="
					+ adult + "&genre=" + cats;

			// The account name is the only selection argument, or null when there is no account.
			Cursor cursor = context
					.getContentResolver()
					.query(Uri.parse(uri),
							null, // The columns to
									// return for
									// each row
							null, // Selection
									// criteria
							(userAccount == null ? null : new String[] { userAccount.name }),
							null);
			try {
				// When the old cursor is absent it is swapped. Otherwise changeCursor closes the
				// old cursor. With no story adapter the new cursor is closed.
				if (adapter == null) {
					if (cursor != null)
						cursor.close();
				} else if (adapter.getCursor() == null)
					adapter.swapCursor(cursor);
				else
					adapter.changeCursor(cursor);
				// Runs only if the cursor hand-off did not throw; any failure is printed, and the
				// refresh indicator is left as it was.
				list.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		super.onPostExecute(result);
	}
}
