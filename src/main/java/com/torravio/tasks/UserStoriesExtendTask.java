/*
 * Loads the next page of one user's stories and then widens the local query so the list shows the
 * stories it already had plus the new ones. doInBackground runs off the UI thread: it takes the
 * list adapter's current row count as the server offset and writes each returned story and its
 * author to the database. onPostExecute runs on the UI thread: it queries the content provider for
 * that user's stories with a limit 25 above the current count, gives the cursor to the adapter and
 * ends the pull-to-refresh animation. A null account sends no token and no account name.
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

public class UserStoriesExtendTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "NewStoryFetchTask";
	private Account userAccount;
	private Context context;
	private PullToRefreshListView list;
	private int userID;
	
	/**
	 * A null account is allowed; it leaves the token and account name null and the provider query
	 * gets no selection arguments.
	 */
	public UserStoriesExtendTask(Account userAccount, Context context, PullToRefreshListView list,int userID) {
		this.userAccount=userAccount;
		this.context=context;
		this.list=list;
		this.userID=userID;
	}
	
	public UserStoriesExtendTask(Context context, PullToRefreshListView list,int userID) {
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
		// A selection of all twelve categories is turned into an empty string.
		if(categories.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12"))
			categories="";
		boolean adult = prefs.getBoolean("adult", false);
		
		// Fetch from the offset of the stories already shown
		int offset = 0;
		if(list!=null){
			ListAdapter oldAdapter= list.getRefreshableView().getAdapter();	
			// The pull-to-refresh list can wrap the adapter, for example to add header views, so
			// it is unwrapped before the cast; any other inner adapter type throws
			// ClassCastException.
			if(oldAdapter instanceof WrapperListAdapter)
				oldAdapter = ((WrapperListAdapter)oldAdapter).getWrappedAdapter();
			StoryCursorAdapter adapter = (StoryCursorAdapter)oldAdapter;
			// The offset is the number of rows already shown, so with 25 rows on screen the server
			// is asked for stories starting at 25.
			offset = adapter.getCount();
		}
		try{
			JSONArray arr = NetworkUtilities.getUserStories(context, authToken, userID,adult,context,offset);
			if(arr!=null && arr.length()>0){
			for(int i=0;i<arr.length();i++){
					// A malformed item is logged and skipped, and the remaining items are still
					// stored.
					try {
						JSONObject obj =(JSONObject) arr.get(i);
						JSONObject authorObj = obj.getJSONObject("author");
						// Each story's author is written before the story itself.
						DatabaseClient.updateAuthor(authorObj, context, userAccountName);
						DatabaseClient.updateStory(obj, context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
			}
		}catch (Exception e) {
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
			int limit = adapter.getCount();
			// The limit is the current count with a floor of 25, plus 25 in the URI; 30 rows give
			// a limit of 55, and 10 rows give 25 + 25 = 50.
			if(limit<25) limit = 25;
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String language = SettingsActivity.getLanguagesAsString(context);
			String categories = SettingsActivity.getCategoriesAsString(context);
			boolean adult = prefs.getBoolean("adult", false);
			
			Uri sortUri = Uri.parse("content://com.torravio/users/stories/" + userID 
												  +"?limit=" + (limit+25)
												  + "&lang=" + language
												  + "&adult=" + adult);
			
			ContentResolver cr = context.getContentResolver();
			// The account name, when there is one, is passed as the only selection argument, and
			// rows come newest first.
			Cursor updateCursor = cr.query(sortUri, null, null, userAccount==null? null : new String[] {userAccount.name}, "date_created DESC");
			// changeCursor closes the old cursor. swapCursor hands it back without closing it, and
			// is used only when the old cursor is null.
			if(adapter.getCursor()!=null)
				adapter.changeCursor(updateCursor);	
			else
				adapter.swapCursor(updateCursor);
			// This stops the refresh spinner only after the adapter has its new cursor.
			list.onRefreshComplete();
		}
		super.onPostExecute(result);
	}
	
	

}
