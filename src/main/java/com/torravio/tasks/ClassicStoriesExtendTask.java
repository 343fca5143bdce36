/*
 * Loads the next page of classic stories. The number of rows already in the list is read on the UI
 * thread before the background work and sent to the server as the offset. Each returned story and
 * its author are written to the local database. Afterwards the cached classic stories are queried
 * again with a limit one page of 25 beyond what is shown, the adapter's cursor is replaced, and
 * the pull-to-refresh is ended. The list's adapter, unwrapped from any WrapperListAdapter, must be
 * a StoryCursorAdapter.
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

public class ClassicStoriesExtendTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "ClassicStoryFetchTask";

	private Context context;
	private Account userAccount;
	private PullToRefreshListView list;
	
	/**
	 * Row count captured in onPreExecute and used as the server offset; it stays 0 when no list
	 * was given.
	 */
	private int rows;

	public ClassicStoriesExtendTask(Context context, PullToRefreshListView list) {
		this(null, context, list);
	}

	public ClassicStoriesExtendTask(Account userAccount, Context context, PullToRefreshListView list) {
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
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		String categories = null;
		String languages = SettingsActivity.getLanguagesAsString(context);
		categories = SettingsActivity.getCategoriesAsString(context);
		
		categories = null;
		boolean adult = sp.getBoolean("adult", false);
		
		JSONArray newStoryList = null;

		try {
			newStoryList = NetworkUtilities.getClassicStoriesOffset(context, authToken, adult, languages, categories, rows);
			
			if(newStoryList != null && newStoryList.length() > 0) {
				
				for(int i = 0; i < newStoryList.length(); i++)
				{
					try {
						// A JSONException on this element, such as a missing author, skips only
						// this story; the rest of the page is still stored.
						JSONObject storyJSONObject = (JSONObject)newStoryList.get(i);
						JSONObject authorJSONObject = storyJSONObject.getJSONObject("author");
						
						// The author is written before its story, with the signed-in account name,
						// or null without an account.
						DatabaseClient.updateAuthor(authorJSONObject, context, authenticationAccountName);
						DatabaseClient.updateStory(storyJSONObject, context);
						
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Void result) {
		
		if(list != null) {

			ListAdapter la = list.getRefreshableView().getAdapter();
			
			if(la instanceof WrapperListAdapter) la = ((WrapperListAdapter)la).getWrappedAdapter();
			
			StoryCursorAdapter adapter = (StoryCursorAdapter)la;
			
			// Recounted here rather than reusing the field, then floored at 25. Example: 40 rows
			// gives limit 65; 10 rows becomes 25 and gives limit 50.
			int rows = adapter.getCount();
			
			if(rows < 25)
				rows = 25;
			
			//reload the classic stories with one more page than currently shown
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

			String categories = null;
			String languages = SettingsActivity.getLanguagesAsString(context);
			categories = SettingsActivity.getCategoriesAsString(context);
			boolean adult = sp.getBoolean("adult", false);
			
			// The filters follow the current language, category and adult settings, and the query
			// sorts newest first by date_created.
			Uri uri = Uri.parse("content://com.torravio/stories/classic?limit=" + (rows + 25) + "&lang=" + languages + "&adult=" + adult + "&genre=" + categories);
		
			// The account name, when there is one, is passed as the selection argument.
			Cursor c = context.getContentResolver().query(uri, null, null, (userAccount == null) ? null : new String[]{userAccount.name}, "date_created DESC");

			// An absent cursor is swapped in; otherwise changeCursor replaces the old cursor and
			// closes it.
			if (adapter.getCursor() == null) {
				adapter.swapCursor(c);
			} else {
				adapter.changeCursor(c);
			}

			// Ends the pull-to-refresh indicator once the new cursor is in place.
			list.onRefreshComplete();
		}
				
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(list != null) {

			ListAdapter la = list.getRefreshableView().getAdapter();
			
			if(la instanceof WrapperListAdapter) la = ((WrapperListAdapter)la).getWrappedAdapter();
			
			StoryCursorAdapter adapter = (StoryCursorAdapter)la;
			
			rows = adapter.getCount();
		}
	}
	
}
