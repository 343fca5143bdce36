/*
 * Syncs the user's favourite stories and chapters from the server into the local store. Stories
 * and chapters are fetched in two independent steps, and each step logs and skips its own network
 * failure. Every stored item also refreshes its author row. The chapter step then deletes local
 * favourites that are missing from the server's list. Both steps notify the favourite stories URI,
 * and onPostExecute notifies it again before ending the list's refresh.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFetchTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "FavouritesFetchTask";
	
	private Account userAccount;
	private Context context;
	private PullToRefreshExpandableListView list;
	
	public FavouritesFetchTask(Account new_account, Context ctx, PullToRefreshExpandableListView new_list)
	{
		userAccount = new_account;
		context = ctx;
		list = new_list;
	}
	
	public FavouritesFetchTask(Context ctx, PullToRefreshExpandableListView new_list)
	{
		this(null, ctx, new_list);
	}
	
    @Override
    protected Void doInBackground(Void... arg0) {
    	String user_accessToken = null;
    	String userAccountName = null;
		if(userAccount != null) {
			user_accessToken = AccountManager.get(context).getPassword(userAccount);
			userAccountName = userAccount.name;
		}
		
		Uri arUri;
		
		try {
        	//Favourite stories
            JSONArray stories = NetworkUtilities.getFavouriteStories(user_accessToken, context);
            // The notification fires only when at least one story came back.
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
	            
	            arUri = Uri.parse("content://com.torravio/favourites/stories");
        		context.getContentResolver().notifyChange(arUri, null);
            }
        } catch (InvalidResponseException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
			e1.printStackTrace();
		}
        
        try {
            JSONArray chapters = NetworkUtilities.getFavouriteChapters(user_accessToken, context);
            // With a null or empty chapter list nothing is deleted, so local favourites stay as
            // they were.
            if(chapters != null && chapters.length() > 0){ //If there are results
	            //Collect the favourited chapter ids to cull any that are no longer favourites
	            String sql = new String();
	            for (int i=0; i < chapters.length(); i++) {
	            	try {
	            		JSONObject chapter  = (JSONObject) chapters.get(i);
						
						JSONObject author = chapter.getJSONObject("author");
						DatabaseClient.updateAuthor(author, context, userAccountName);
						
						DatabaseClient.updateChapterList(chapter, context);
						DatabaseClient.updateFavourite(chapter.getInt("id"), true, context);
						
						// Builds a comma-separated list of ids, so chapters 4 and 9 give "4,9"; an
						// item that throws before this point is left out of the list.
						if(sql.length() > 0)
							sql += ",";
						sql += chapter.getInt("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	            }
	            // Removes every favourites row whose chapter_id is not among the ids just
	            // collected, for example "(chapter_id NOT IN(4,9))". Only chapters whose ids made
	            // it into the list remain.
	            context.getContentResolver().delete(Uri.parse("content://com.torravio/favourites"), "(chapter_id NOT IN(" + sql + "))", null);
	            
	            arUri = Uri.parse("content://com.torravio/favourites/stories");
        		context.getContentResolver().notifyChange(arUri, null);
            }
        } catch (InvalidResponseException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
			e1.printStackTrace();
		}
        
        
        
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
		// Without a list, nothing is notified or completed here.
		if(list != null) { 
			Uri arUri = Uri.parse("content://com.torravio/favourites/stories");
    		context.getContentResolver().notifyChange(arUri, null);
    		list.onRefreshComplete();
		}
        super.onPostExecute(result);
    }

}
