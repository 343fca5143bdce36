/*
 * Fetches the popular-author list, stores each author locally under the current account name, and
 * notifies the top-authors URI so observers reload. The last step ends the pull-to-refresh
 * indicator on the UI thread.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopAuthorLoadTask extends AsyncTask<Void, Void, Void> {
	private int userId;
	private Account userAccount;
	private PullToRefreshListView listView;
	private Context context;
	private JSONArray authors;
	
	public TopAuthorLoadTask(Account account, Context context, PullToRefreshListView pullListView, int userId){
		this.userId = userId;
		this.listView = pullListView;
		this.context = context;
		this.userAccount = account;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		String accessToken = null;
		if (userAccount != null){
			accessToken = AccountManager.get(context).getPassword(userAccount);
		} 
		
		// No checked exception is handled here. A null result skips both the storing and the
		// notification.
		authors = NetworkUtilities.getPopular(context, accessToken);
		if (authors != null){
			for (int i = 0; i<authors.length(); i++){
				try{
					JSONObject author = authors.getJSONObject(i);
					// The account name comes from NetworkUtilities, not from the account passed to
					// the constructor.
					DatabaseClient.updateAuthor(author, context, NetworkUtilities.getCurrentAccountName(context));
				} catch (JSONException e){ e.printStackTrace(); }
			}
			Uri query = Uri.parse("content://com.torravio/top-authors");
			// The notification is sent for any non-null result, including an empty array.
			context.getContentResolver().notifyChange(query, null);
		}
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs whether or not the fetch returned data.
		if (listView != null) listView.onRefreshComplete();
	}
	
}
