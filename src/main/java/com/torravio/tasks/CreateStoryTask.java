/*
 * Saves a story's title on the server and in the local drafts store, then opens the chapter editor
 * for it. In the background it creates the story on the server when no server id exists yet and
 * the device is online, or renames the existing story. It then inserts or updates the local
 * serverdrafts row and copies the title into the matching draftchapter row. Back on the UI thread
 * it starts NewChapterActivity with the resulting ids and finishes the calling activity.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.NewChapterActivity;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateStoryTask extends AsyncTask<Void, Void, Void> {
	
	String title;
	int local_id;
	int story_id;
	Account userAccount;
	Context context;
	Activity activity;
	MenuItem menu;

    
    public CreateStoryTask(Activity act, MenuItem item, 
    		Account new_account, Context ctx, int id, int storyId, 
    		String t)
    {
    	menu = item;
    	local_id = id;
    	story_id = storyId;
    	title = t;
        userAccount = new_account;
        context = ctx;
        activity = act;
    }
    
	@Override
    protected Void doInBackground(Void... arg0) {
		String user_accessToken = null;
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		
		
		// The account must carry numeric "user_id" user data, because Integer.valueOf fails on
		// anything else; without an account the author id written is 0.
		int user_id = userAccount == null ? 0 : Integer.valueOf(AccountManager.get(context).getUserData(userAccount, "user_id"));
		
		Uri arUri;
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("author_id", user_id);
		
		// A story_id below 1 means the story has no server id yet; when offline nothing is sent,
		// story_id keeps its constructor value and no story_id column is written.
		if(story_id < 1){
		
			if(NetworkUtilities.isOnline(context)){
				JSONObject respReg = NetworkUtilities.createStory(context, user_accessToken, title);
				
				try {
					story_id = respReg.getInt("story_id");
					values.put("story_id", story_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
		}else{
			
			NetworkUtilities.renameStory(context, user_accessToken, title, story_id);
			
		}

			arUri = Uri.parse("content://com.torravio/serverdrafts/" + local_id);
		
			// A local_id below 1 inserts a new row, and the returned row URI replaces arUri;
			// otherwise the existing row is updated through its own URI.
			if(local_id < 1){
				arUri = Uri.parse("content://com.torravio/serverdrafts/");
				arUri = context.getContentResolver().insert(arUri, values);
			}else{
				context.getContentResolver().update(arUri, values, null, null);
			}
		
			Cursor cur = context.getContentResolver().query(arUri, null, null, null, null);
			if (cur.moveToFirst()) {
				local_id =  cur.getInt(cur.getColumnIndex("_id"));
			}
			// local_id ends up as the last path segment of arUri: an insert returning
			// .../serverdrafts/17 gives the path "/serverdrafts/17", then "17", then local_id 17.
			String id_str = arUri.getPath();
			id_str = id_str.substring(id_str.lastIndexOf('/') + 1);
			local_id = Integer.parseInt(id_str);

			cur.close();
		
		
			// The draftchapter row under the same local id gets the new title, and observers of
			// the drafts URI are told to reload.
			arUri = Uri.parse("content://com.torravio/draftchapter/" + local_id);
			values = new ContentValues();
			values.put("story_title", title);
			context.getContentResolver().update(arUri, values, null, null);
			
			arUri = Uri.parse("content://com.torravio/drafts");
			context.getContentResolver().notifyChange(arUri, null);
		
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
        
    	if(menu != null) menu.setActionView(null);
    	// The editor receives local_id, story_id and the title; if the story was created while
    	// offline, story_id still holds the constructor value.
    	Intent intent = new Intent(context, NewChapterActivity.class);
    	Bundle extras = new Bundle();
    	try{
    		extras.putInt("local_id", local_id);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			extras.putInt("story_id", story_id);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			extras.putString("story_title", title);
		}catch(Exception e){
			e.printStackTrace();
		}
		// The writer goes on with the story's first chapter
		extras.putInt("chapter_number", 1);
    	intent.putExtras(extras);
    	activity.finish();
		context.startActivity(intent);
        super.onPostExecute(result);
    }

}
