/*
 * Pulls the reading history from the server into the local database, then requeries the content
 * provider for a longer list. doInBackground fetches history using the "adult" preference and
 * stores each story's author and the story itself through DatabaseClient. onPostExecute, on the UI
 * thread, finds the StoryCursorAdapter behind the list and queries history with a limit 25 rows
 * past the current count, plus the language, genre and adult filters. It then hands the new cursor
 * to the adapter. The network fetch runs even when there is no account.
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

public class HistoryExtendTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "HistoryFetchTask";
	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;
	private int rows;

	public HistoryExtendTask(Account _userAccount, Context _context,
			PullToRefreshListView _list) {
		userAccount = _userAccount;
		context = _context;
		list = _list;
	}

	/**
	 * Builds a task with no account, so the history request gets a null token and the local query
	 * gets no selection arguments.
	 */
	public HistoryExtendTask(Context _context, PullToRefreshListView _list) {
		this(null, _context, _list);
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;

		String userAccountName = null;
		if (userAccount != null) {
			AccountManager am = AccountManager.get(context);
			authToken = am.getPassword(userAccount);
			userAccountName = userAccount.name;
		}

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String cats = SettingsActivity.getCategoriesAsString(context);
		if (cats.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")) {
		}

		// Read from the default shared preferences; false when never set.
		boolean adult = prefs.getBoolean("adult", false);

		try {
			JSONArray newStoryList = NetworkUtilities.getStoryHistory(context,
					authToken, adult);
			if (newStoryList != null && newStoryList.length() > 0) {
				for (int i = 0; i < newStoryList.length(); i++) {
					try {
						JSONObject story = (JSONObject) newStoryList.get(i);
						// The author is written before the story; a story without an "author"
						// object throws here and is skipped without being stored.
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
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		/* Reload the adapter's cursor to show the extended history */
		if (list != null) {
			ListAdapter listAdapter = list.getRefreshableView().getAdapter();
			// The refreshable view may hold a wrapper, so the underlying adapter is unwrapped
			// before the cast.
			if (listAdapter instanceof WrapperListAdapter)
				listAdapter = ((WrapperListAdapter) listAdapter)
						.getWrappedAdapter();
			StoryCursorAdapter adapter = (StoryCursorAdapter) listAdapter;
			int rows = adapter.getCount();
			// For example, 30 rows give a limit of 55, while 10 rows are raised to 25 and give 50.
			if (rows<25) rows = 25;
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String langs = SettingsActivity.getLanguagesAsString(context);
			String cats = SettingsActivity.getCategoriesAsString(context);
			boolean adult = prefs.getBoolean("adult", false);

			String uri = "content://com.torravio/stories/history?limit="+(rows+25)+"&lang="
					+ langs + "&adult="
					+ adult + "&genre=" + cats;

			// The selection arguments carry the account name when there is one and are null
			// otherwise.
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

			// When the old cursor is absent it is swapped. Otherwise changeCursor closes the old
			// cursor.
			if (adapter.getCursor() == null)
				adapter.swapCursor(cursor);
			else
				adapter.changeCursor(cursor);
				
			// Ends the pull-to-refresh animation once the new cursor is in place.
			list.onRefreshComplete();

		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		/*
		 * Remember the current row count
		 */
		if (list != null) {
			ListAdapter listAdapter = list.getRefreshableView().getAdapter();
			if (listAdapter instanceof WrapperListAdapter)
				listAdapter = ((WrapperListAdapter) listAdapter)
						.getWrappedAdapter();
			StoryCursorAdapter adapter = (StoryCursorAdapter) listAdapter;
			// Stores the row count from before the fetch in the rows field, unwrapping the adapter
			// the same way as onPostExecute.
			rows = adapter.getCount();
		}
	}

}
