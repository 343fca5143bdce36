/*
 * Refreshes the first page of one user's stories from the server and shows the result in a
 * pull-to-refresh list. doInBackground fetches from offset 0, writes each story and its author to
 * the database, and notifies observers of that user's story URI. onPostExecute then queries the
 * provider with the current row count as the limit, with a floor of 25, gives the cursor to the
 * adapter and ends the refresh animation. A null account sends no token and passes no selection
 * arguments.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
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

public class UserStoriesFetchTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "NewStoryFetchTask";
	private Account userAccount;
	private Context context;
	private PullToRefreshListView list;
	private int userID;
	
	public UserStoriesFetchTask(Account userAccount, Context context, PullToRefreshListView list,int userID) {
		this.userAccount=userAccount;
		this.context=context;
		this.list=list;
		this.userID=userID;
	}
	
	public UserStoriesFetchTask(Context context, PullToRefreshListView list,int userID) {
		this(null, context, list,userID);
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken=null;
		String userAccountName=null;
		if(userAccount!=null){
			final AccountManager accountManager=AccountManager.get(context);
			// The account's stored password is sent to the server as the auth token.
			authToken=accountManager.getPassword(userAccount);
			userAccountName=userAccount.name;
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String language = SettingsActivity.getLanguagesAsString(context);
		String categories = SettingsActivity.getCategoriesAsString(context);
		if(categories.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12"))
			categories="";
		boolean adult = prefs.getBoolean("adult", false);
		
		try{
			// Offset 0 asks for the newest page, not a continuation.
			JSONArray arr = NetworkUtilities.getUserStories(context, authToken, userID,adult,context,0);
			if(arr!=null && arr.length()>0){
			for(int i=0;i<arr.length();i++){
					try {
						// A JSONException on one item skips only that item; the loop goes on.
						JSONObject obj =(JSONObject) arr.get(i);
						JSONObject authorObj = obj.getJSONObject("author");
						DatabaseClient.updateAuthor(authorObj, context, userAccountName);
						DatabaseClient.updateStory(obj, context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
		// The change notice is sent only when the fetch and the loop finish without an uncaught
		// exception.
		Uri url_update = Uri.parse("content://com.torravio/users/stories/" + userID);
		ContentResolver contentResolver = context.getContentResolver();		
		contentResolver.notifyChange(url_update, null);
		}catch (Exception e) {
			// The exception is logged and nothing is notified, but onPostExecute still re-queries
			// the local data.
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(list!=null){
			ListAdapter oldAdapter= list.getRefreshableView().getAdapter();
			if(oldAdapter instanceof WrapperListAdapter)
				oldAdapter = ((WrapperListAdapter)oldAdapter).getWrappedAdapter();
			StoryCursorAdapter adapter = (StoryCursorAdapter)oldAdapter;
			// 25 stays the limit if reading the count throws.
			int limit = 25;
			try{
			limit = adapter.getCount();
			}catch (Exception e) {}
			// The row count is kept so a refresh does not shrink the list: 40 rows give limit 40,
			// and 5 rows give 25.
			if(limit<25) limit = 25;
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String language = SettingsActivity.getLanguagesAsString(context);
			String categories = SettingsActivity.getCategoriesAsString(context);
			boolean adult = prefs.getBoolean("adult", false);
			
			Uri sortUri = Uri.parse("content://com.torravio/users/stories/" + userID 
												  +"?limit=" + limit
												  + "&lang=" + language
												  + "&adult=" + adult);
			
			ContentResolver cr = context.getContentResolver();
			// The account name, when present, is the only selection argument, and the sort is
			// newest first.
			Cursor updateCursor = cr.query(sortUri, null, null, userAccount==null? null: new String[] {userAccount.name}, "date_created DESC");
			// Errors while handing over the cursor are ignored, so onRefreshComplete below is
			// still reached.
			try{
			// With no story adapter the new cursor is closed.
			if(adapter==null){
				if(updateCursor!=null) updateCursor.close();
			}else if(adapter.getCursor()!=null)
				adapter.changeCursor(updateCursor);	
			else
				adapter.swapCursor(updateCursor);
			}catch (Exception e) {}
			// Ends the pull-to-refresh animation.
			list.onRefreshComplete();
		}
		super.onPostExecute(result);
	}
	
	

}
