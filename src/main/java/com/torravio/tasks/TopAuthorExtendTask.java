/*
 * Fetches the next page of popular stories for a pull-to-refresh list. onPreExecute stores the
 * adapter's current row count in rows, and doInBackground uses it as the server offset.
 * doInBackground reads the language, category and adult settings, fetches stories from that
 * offset, and writes each author and story to the local database. onPostExecute then queries the
 * provider for the popular list with a larger limit, puts the new cursor into the adapter and ends
 * the refresh.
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
import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopAuthorExtendTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;
	/**
	 * Written in onPreExecute on the UI thread and read in doInBackground as the fetch offset.
	 */
	private int rows;
	private final static String TAG = "PopularStoryFetchTask";

	public TopAuthorExtendTask(Account account, Context context, PullToRefreshListView list){
		userAccount = account;
		this.context = context;
		this.list = list;
	}
	
	/**
	 * Without an account, both the token and the account name passed to updateAuthor stay null.
	 */
	public TopAuthorExtendTask(Context context, PullToRefreshListView list){
		this(null, context, list);
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		String accessToken = null;
		String userAccountName = null;
		
		if (userAccount != null){
			accessToken = AccountManager.get(context).getPassword(userAccount);
			userAccountName = userAccount.name;
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String languages = SettingsActivity.getLanguagesAsString(context);
		String categories = SettingsActivity.getCategoriesAsString(context);
		// When all twelve categories are selected, the fetch sends null instead of the full list.
		// The query in onPostExecute still uses the unreduced string.
		if (categories.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")) categories = null;
		boolean adult = preferences.getBoolean("adult", false);
		
		try {
			// Example: with 25 rows already shown, the request asks for stories starting at offset
			// 25.
			JSONArray newStoryList = NetworkUtilities.getPopularStoriesOffset(context, accessToken, adult, languages, categories, rows);
			
			if (newStoryList != null && newStoryList.length()>0){
				for (int i = 0; i<newStoryList.length(); i++){
					try{
						JSONObject story = (JSONObject) newStoryList.get(i);
						JSONObject author = story.getJSONObject("author");
						// The author is written before its story, and a JSON error on either one
						// skips only that entry.
						DatabaseClient.updateAuthor(author, context, userAccountName);
						DatabaseClient.updateStory(story, context);
					}catch (JSONException e){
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
		
		if (list != null){
			ListAdapter la = list.getRefreshableView().getAdapter();
			// The pull-to-refresh list may wrap the adapter, so it is unwrapped to reach the
			// StoryCursorAdapter; any other adapter type makes the cast throw.
			if (la instanceof WrapperListAdapter){ la = ((WrapperListAdapter)la).getWrappedAdapter(); }
			StoryCursorAdapter adapter = (StoryCursorAdapter) la;
			// The limit grows by 25 from a floor of 25. A count of 10 gives 50, and a count of 40
			// gives 65.
			int rows = adapter.getCount();
			if (rows < 25) rows = 25;
			rows += 25;
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String languages = SettingsActivity.getLanguagesAsString(context);
			String categories = SettingsActivity.getCategoriesAsString(context);
			boolean adult = preferences.getBoolean("adult", false);
			
			// The limit and filters travel as query parameters. The selection arguments carry the
			// account name, or null when there is no account.
			Uri query = Uri.parse("content://com.torravio/stories/popular?limit="+rows+"&lang="+languages+"&adult="+adult+"&genre="+categories);
			Cursor cursor = context.getContentResolver().query(
					query,
					null,
					null,
					(userAccount == null) ? null : new String[] { userAccount.name },
							"likes DESC, date_created DESC");
			// changeCursor closes the old cursor, while swapCursor does not. The old cursor is
			// closed whenever it exists.
			if (adapter.getCursor() != null){
				adapter.changeCursor(cursor);
			}else{
				adapter.swapCursor(cursor);
			}
			// Ends the pull-to-refresh indicator once the new cursor is in place.
			list.onRefreshComplete();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (list != null){
			ListAdapter la = list.getRefreshableView().getAdapter();
			if (la instanceof WrapperListAdapter){ la = ((WrapperListAdapter)la).getWrappedAdapter(); }
			StoryCursorAdapter adapter = (StoryCursorAdapter) la;
			// This count becomes the server offset for doInBackground.
			rows = adapter.getCount();
		}
	}

}
