/*
 * Refreshes one local draft chapter from the server. It looks up the draftchapter row for the
 * local chapter id, then fetches that chapter's draft from the server using the story id and the
 * row's chapter_id. It writes the server fields into the chapterdrafts row that has the same local
 * _id, inserting the row when it is absent. Observers of the draftchapter URI are notified unless
 * the device is offline or the fetch throws InvalidResponseException or ConnectionException.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DraftLoadTask extends AsyncTask<Void, Void, Void>{
	@SuppressWarnings("unused")
	private static final String TAG = "DraftsFetchTask";
	
	private int story_id;
	/**
	 * This local story id is written as story_sync only when no chapterdrafts row exists yet.
	 */
	private int local_story;
	private int local_chapter_id;
	private Account userAccount;
	private Context context;
	
	public DraftLoadTask(Account new_account, Context ctx, int new_chapter_id, int new_story, int new_local_story) 
	{
		userAccount = new_account;
		context = ctx;
		local_chapter_id = new_chapter_id;
		story_id = new_story;
		local_story = new_local_story;
	}
	
    @Override
    protected Void doInBackground(Void... arg0) {
    	String user_accessToken = null;
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		
		Uri query = Uri.parse("content://com.torravio/draftchapter/" + local_chapter_id);
    	Cursor main_cur = context.getContentResolver().query(query, null, null, null, null);
    	if (main_cur.moveToFirst()) {
    	
    		try {
    			
    			// When offline, the task returns without contacting the server or notifying
    			// anyone; the cursor is closed on every early return.
    			if(!NetworkUtilities.isOnline(context)){
    				main_cur.close();
    				return null;
    			}
    			
    			JSONObject dchap;
    			try {
					dchap = NetworkUtilities.getDraftChapter(context, story_id, main_cur.getInt(main_cur.getColumnIndex("chapter_id")), user_accessToken);
				} catch (InvalidResponseException e1) {
					e1.printStackTrace();
					main_cur.close();
					return null;
				} catch (ConnectionException e1) {
					e1.printStackTrace();
					main_cur.close();
					return null;
				}
    			
    			Uri draftUri = Uri.parse("content://com.torravio/chapterdrafts/" + main_cur.getInt(main_cur.getColumnIndex("_id")));
    			main_cur.close();
    			Cursor cur = context.getContentResolver().query(draftUri, null, null, null, null);
                ContentValues vals = new ContentValues();
                vals.put("story_id", dchap.getInt("story_id"));
                
                // An existing row keeps its own story_sync value, while a new row takes
                // local_story from the constructor.
                if (cur.moveToFirst()) {
                	vals.put("story_sync", cur.getInt(cur.getColumnIndex("story_sync")));
				}else{
					vals.put("story_sync", local_story);
				}
                
                vals.put("chapter_id", dchap.getInt("id"));
                // parent_id is optional in the response; when it is missing or not an integer, the
                // column is left out of the values.
                try{
                	vals.put("parent_id", dchap.getInt("parent_id"));
                }catch(Exception e){
                }
                vals.put("owner_id", dchap.getJSONObject("author").getInt("id"));
                vals.put("chapter_number", dchap.getInt("chapter_number"));
                vals.put("title", dchap.getString("title"));
                vals.put("content", dchap.getString("content"));
                vals.put("lang", dchap.getString("lang"));
                vals.put("story_title", dchap.getString("story_title"));
                
                // The row count decides between insert and update: zero rows inserts at draftUri,
                // and otherwise the existing row is updated.
                if (cur.getCount() <= 0) {
					context.getContentResolver().insert(draftUri, vals);
				} else {
					context.getContentResolver().update(draftUri, vals, null, null);
				}
                
                cur.close();
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}catch (JSONException e){

			}
    		// This is also reached after a JSON failure, so observers reload even when a required
    		// field was missing and nothing was written.
    		context.getContentResolver().notifyChange(query, null);
    	}else{
    		main_cur.close();
    	}
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
    }

}
