/*
 * Refreshes the first page of classic stories. When the device is online it downloads the list,
 * stores each story with its author in the local database, and then rebuilds the list's cursor
 * from the cache. onPostExecute runs even when offline or after a failed download, so the list is
 * always requeried from what is cached and the pull-to-refresh is ended. The query limit is the
 * number of rows already shown, but at least 25, so a refresh asks for no fewer rows than are on
 * screen.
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

public class ClassicStoriesFetchTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "ClassicStoryFetchTask";

	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;

	public ClassicStoriesFetchTask(Context context, PullToRefreshListView list) {
		this(null, context, list);
	}

	public ClassicStoriesFetchTask(Account userAccount, Context context,
			PullToRefreshListView list) {
		this.userAccount = userAccount;
		this.context = context;
		this.list = list;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;
		String authenticationAccountName = null;
		
		if (userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
			authenticationAccountName = userAccount.name;
		}
			
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.context);

		String categories = null;
		String languages = SettingsActivity.getLanguagesAsString(this.context);
		categories = SettingsActivity.getCategoriesAsString(context);
		
		categories = null;
		
		boolean adult = sp.getBoolean("adult", false);
		
		JSONArray newStoryList = null;

		try {
		    
		    // Offline, nothing is fetched or stored; onPostExecute still reloads the list from the
		    // cache.
		    if(!NetworkUtilities.isOnline(context))
		    	return null;
		    
			newStoryList = NetworkUtilities.getClassicStories(context,
					authToken, adult, languages, categories);
			
			if(newStoryList != null && newStoryList.length() > 0) {
				
				for(int i = 0; i < newStoryList.length(); i++)
				{
					try {
						// A JSONException on one story skips only that story; the others are still
						// stored.
						JSONObject storyJSONObject = (JSONObject)newStoryList.get(i);
						JSONObject authorJSONObject = storyJSONObject.getJSONObject("author");
						
						// The author is stored before the story, with the signed-in account name
						// or null.
						DatabaseClient.updateAuthor(authorJSONObject, context, authenticationAccountName);
						DatabaseClient.updateStory(storyJSONObject, context);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}
		} catch (InvalidResponseException e) {
			
			// A bad response is printed and the task finishes like a success, with nothing stored.
			e.printStackTrace();
		} catch (ConnectionException e) {
			
			e.printStackTrace();

			return null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		if (list != null) {

			ListAdapter la = list.getRefreshableView().getAdapter();

			if (la instanceof WrapperListAdapter)
				la = ((WrapperListAdapter) la).getWrappedAdapter();

			// If the cast or the count fails, rows stays 25. If adapter stays null, the new cursor is
			// closed below.
			StoryCursorAdapter adapter = null;
			int rows = 25;
			
			try {
				adapter = (StoryCursorAdapter) la;
				try {
					rows = adapter.getCount();
				} catch(Exception ex) {
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			// Example: 12 rows shown gives limit 25; 60 rows shown gives limit 60.
			if (rows < 25)
				rows = 25;

			// reload the classic stories from the local cache
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this.context);

			String categories = null;
			String languages = SettingsActivity.getLanguagesAsString(context);
			categories = SettingsActivity.getCategoriesAsString(context);
			boolean adult = sp.getBoolean("adult", false);

			Uri uri = Uri.parse("content://com.torravio/stories/classic?limit="
									+ rows + "&lang=" + languages + "&adult=" + adult + "&genre=" + categories);

			// The account name, when there is one, is the selection argument; rows come newest
			// first.
			Cursor c = context.getContentResolver().query(
					uri,
					null,
					null,
					(userAccount == null) ? null
							: new String[] { userAccount.name },
					"date_created DESC");

			try {
				// An absent cursor is swapped in; otherwise changeCursor replaces the old cursor
				// and closes it. With no story adapter the new cursor is closed.
				if (adapter == null) {
					if (c != null)
						c.close();
				} else if (adapter.getCursor() == null) {
					adapter.swapCursor(c);
				} else {
					adapter.changeCursor(c);
				}

				// Ends the refresh after the cursor change; if anything above throws, the
				// exception is printed and the check below ends the refresh instead.
				list.onRefreshComplete();
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
			// Second guard for when the try block threw before onRefreshComplete ran.
			if (list.isRefreshing()) {
				list.onRefreshComplete();
			}
		}

		super.onPostExecute(result);
	}

}
