/*
 * Loads a further page of popular stories into a pull-to-refresh list. onPreExecute records how
 * many rows the list's adapter holds, and doInBackground passes that count to
 * getPopularStoriesOffset. doInBackground then stores each returned story and its author in the
 * local database. onPostExecute queries stories/popular with one more page than is shown, sorted
 * by likes and then by date, and hands the cursor to the adapter. No follow-up task is started.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularStoriesExtendTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;
	private static final String TAG = "PopularStoryFetchTask";
	/**
	 * Set in onPreExecute on the UI thread and read later by doInBackground; it stays 0 when no
	 * list was given.
	 */
	private int rows;
	public PopularStoriesExtendTask(Account userAccount, Context context,
			PullToRefreshListView l) {
		this.userAccount = userAccount;
		this.context = context;
		list = l;
	}

	/**
	 * Without an account no access token is sent, and the local query gets no selection arguments.
	 */
	public PopularStoriesExtendTask(Context context, PullToRefreshListView l) {
		this(null, context, l);
	}

	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		String userAccountName = null;
		// Both values stay null without an account, so authors are stored with a null account
		// name.
		if (userAccount != null) {
			accessToken = AccountManager.get(context).getPassword(userAccount);
			userAccountName = userAccount.name;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String languageIds = SettingsActivity.getLanguagesAsString(context);
		String genreIds = SettingsActivity.getCategoriesAsString(context);
		// every genre selected means no genre filter
		if(genreIds.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12"))
			genreIds = null;
		boolean adult = prefs.getBoolean("adult", false);

		try {
			// There is no online check before the request; only the two checked exceptions below
			// are caught.
			JSONArray stories = NetworkUtilities.getPopularStoriesOffset(context,
					accessToken, adult, languageIds, genreIds, rows);

			if (stories != null && stories.length() > 0) {
				for (int i = 0; i < stories.length(); i++) {
					JSONObject story;
					try {
						// A JSONException on one entry, such as a missing author object, is logged
						// and skips only that story.
						story = (JSONObject) stories.get(i);
						JSONObject author = story.getJSONObject("author");
						DatabaseClient.updateAuthor(author, context,
								userAccountName);
						DatabaseClient.updateStory(story, context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (list != null) {
			// A WrapperListAdapter around the list's adapter is unwrapped to reach the
			// StoryCursorAdapter.
			StoryCursorAdapter adapter = (StoryCursorAdapter) (list
					.getRefreshableView().getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list
					.getRefreshableView().getAdapter()).getWrappedAdapter()
					: list.getRefreshableView().getAdapter());
			// For example, 12 shown rows are raised to 25 and become 50 after the extra page; 30
			// rows become 55.
			int limit = adapter.getCount();
			if (limit < 25)
				limit = 25;
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String languageIds = SettingsActivity
					.getLanguagesAsString(context);
			// A full genre selection is not cleared here, unlike in the network request, so the
			// whole list goes into the URI.
			String genreIds = SettingsActivity.getCategoriesAsString(context);
			boolean adult = prefs.getBoolean("adult", false);

			// load one more page than is currently shown
			limit = limit + 25;
			Uri data = Uri.parse("content://com.torravio"
					+ "/stories/popular" + "?limit=" + limit + "&lang="
					+ languageIds + "&adult=" + adult + "&genre=" + genreIds);
			// When there is an account, its name is the only selection argument. The sort order
			// matches the popular listing: likes first, newest first among equal likes.
			Cursor c = context.getContentResolver().query(
					data,
					null,
					null,
					userAccount == null ? null : new String[] { userAccount.name },
					"likes DESC, date_created DESC");
			// An absent cursor is swapped in; otherwise changeCursor replaces the old cursor and
			// closes it.
			if (adapter.getCursor() == null) {
				adapter.swapCursor(c);
			} else
				adapter.changeCursor(c);
			// Stops the refresh indicator only after the new cursor is in place.
			list.onRefreshComplete();
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (list != null) {
			StoryCursorAdapter adapter = (StoryCursorAdapter) (list
					.getRefreshableView().getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list
					.getRefreshableView().getAdapter()).getWrappedAdapter()
					: list.getRefreshableView().getAdapter());
			// Taken before the background step, so the count matches what the adapter showed when
			// the task began.
			rows = adapter.getCount();
		}

	}

}
