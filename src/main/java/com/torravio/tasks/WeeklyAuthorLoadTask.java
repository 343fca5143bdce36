/*
 * Downloads the week's popular authors in the background, writes each one to the database and
 * notifies observers of the weekly top-authors URI so they can reload. After the background work,
 * the optional list's refresh animation is stopped. The downloaded array is kept in a field.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyAuthorLoadTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private int userId;
	private Account userAccount;
	private PullToRefreshListView listView;
	private JSONArray authors;
	
	public WeeklyAuthorLoadTask(Account userAccount,Context context, PullToRefreshListView listView,int userId) {
		this.userId = userId;
		this.listView=listView;
		this.context=context;
		this.userAccount=userAccount;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken=null;
		if(userAccount!=null){
			final AccountManager accountManager=AccountManager.get(context);
			// The account's stored password serves as the token; with no account, null is sent.
			authToken=accountManager.getPassword(userAccount);			
		}
		authors = NetworkUtilities.getPopularWeekly(context, authToken);
		if(authors!=null){
			for(int i=0;i<authors.length();i++){
				try {
					JSONObject author = authors.getJSONObject(i);
					// The account name comes from NetworkUtilities.getCurrentAccountName, not from
					// the userAccount field; a bad entry is logged and skipped.
					DatabaseClient.updateAuthor(author, context, NetworkUtilities.getCurrentAccountName(context));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}				
		}
		else
			return null;
		// An empty but non-null array still triggers the notice.
		Uri url_update = Uri.parse("content://com.torravio/top-authors/weekly");
		ContentResolver contentResolver = context.getContentResolver();		
		contentResolver.notifyChange(url_update, null);
	
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The list is optional, and the spinner stops whether or not the download worked.
		if(listView!=null)
			listView.onRefreshComplete();
	}
	
	

}
