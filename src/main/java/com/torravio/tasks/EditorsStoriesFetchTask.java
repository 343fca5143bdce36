/*
 * Refreshes the editors' picks list. In the background it fetches picked stories filtered by the
 * language, category and adult settings, and stores each story and its author through
 * DatabaseClient. On the UI thread it then queries the local stories/picks URI with the same
 * settings and a row limit. It hands the cursor to the list's StoryCursorAdapter and ends the
 * pull-to-refresh animation.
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

public class EditorsStoriesFetchTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "EditorsStoryFetchTask";
	
	private Account userAccount;
	private Context context;
	private PullToRefreshListView list;
	
	public EditorsStoriesFetchTask(Account new_account, Context ctx, PullToRefreshListView new_list) 
	{
		userAccount = new_account;
		context = ctx;
		list = new_list;
	}
	
	public EditorsStoriesFetchTask(Context ctx, PullToRefreshListView new_list) 
	{
		this(null, ctx, new_list);
	}
	
    @Override
    protected Void doInBackground(Void... arg0) {
    	String user_accessToken = null;
    	String userAccountName = null;
    	
		// The account name is passed to updateAuthor; it stays null when there is no account.
		if(userAccount != null) {
			user_accessToken = AccountManager.get(context).getPassword(userAccount);
			userAccountName = userAccount.name;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String langs = SettingsActivity.getLanguagesAsString(context);
		String cats = SettingsActivity.getCategoriesAsString(context);
		// When all categories 1 through 12 are selected, cats becomes null and the server call
		// gets null instead of the full list.
		if(cats.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")) cats = null;
		boolean adult = settings.getBoolean("adult", false);
        
        try {
        	
            // Network failures end the task early, but onPostExecute still runs and reloads from
            // the local store.
            JSONArray stories = NetworkUtilities.getEditorsStories(context, user_accessToken, adult, langs, cats);
            if(stories != null && stories.length() > 0){ //If there are results
	            for (int i=0; i < stories.length(); i++) { //Each story
	            	try {
	            		JSONObject story  = (JSONObject) stories.get(i);
						
						JSONObject author = story.getJSONObject("author");
						DatabaseClient.updateAuthor(author, context, userAccountName);
						
						DatabaseClient.updateStory(story, context);
					} catch (JSONException e) { //Skip a malformed story without stopping the whole update
						e.printStackTrace();
					}
	            }
            }
        } catch (InvalidResponseException e1) {
			e1.printStackTrace();
			return null;
		} catch (ConnectionException e1) {
			e1.printStackTrace();
			return null;
		}
        
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
    	//Load the most recent items (at least 25) into the list
		if(list != null) { 
			ListAdapter la = list.getRefreshableView().getAdapter();
			// When the adapter is a wrapper, the inner adapter is used for the cast below.
			if (la instanceof WrapperListAdapter)
		        la = ((WrapperListAdapter) la).getWrappedAdapter();
			StoryCursorAdapter adap = null;
			int lim = 25;
    		try{
    			// If the adapter is not a StoryCursorAdapter, the cast throws, adap stays null and
    			// lim stays 25. A list showing 40 rows gives lim 40, and one showing 10 rows gives
    			// 25.
    			adap = (StoryCursorAdapter) la;
    			lim = adap.getCount();
    			//Show at least 25 rows
    			if(adap.getCount() < 25){
    	    		lim = 25;
    	    	}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		Cursor cur = null;
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    		String langs = SettingsActivity.getLanguagesAsString(context);
    		String cats = SettingsActivity.getCategoriesAsString(context);
    		boolean adult = settings.getBoolean("adult", false);
			// Unlike the fetch, cats is sent here as the full string even when all twelve
			// categories are selected. The account name is the only selection argument, and there
			// is none without an account.
			Uri arUri = Uri.parse("content://com.torravio/stories/picks?limit=" + lim + "&lang=" + langs + "&adult=" + adult + "&genre=" + cats);
	    	cur = context.getContentResolver().query(arUri, null, null, (userAccount == null ? null : new String[] {userAccount.name}), "date_created DESC");
	    	try{
	    		// swapCursor is used only when there is no old cursor; otherwise changeCursor
	    		// closes the old one. With no story adapter the new cursor is closed.
	    		if(adap == null){
	    			if(cur != null) cur.close();
	    		}else if(adap.getCursor() == null){
	    			adap.swapCursor(cur);
	    		}else{
	    			adap.changeCursor(cur);
	    		}
	    		// This runs in every branch, so the refresh indicator stops even when no adapter
	    		// could take the cursor.
	    		list.onRefreshComplete();
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
		}
        super.onPostExecute(result);
    }

}
