/*
 * Deletes a chapter on the server while a progress dialog is shown, then reconciles the local
 * store with the server's lists of deleted stories and chapters. Each server call catches its own
 * network errors, so a failed delete still runs both cleanups before onPostExecute dismisses the
 * dialog and finishes the activity. Local rows are removed one id at a time through content URIs.
 * After each cleanup the new, popular and classic story lists are notified so their views reload.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteChapterTask extends AsyncTask<Void, Void, Void> {
	
	Account userAccount;
	Context context;
	
	int chapter_id;
	int story_id;
	
	Activity acct;
    ProgressDialog progress;

    
    public DeleteChapterTask(Account new_account, Context ctx, Activity acc, int ch_id, int s_id)
    {
        userAccount = new_account;
        context = ctx;
        chapter_id = ch_id;
        story_id = s_id;
        acct = acc;
    }
    
	@Override
    protected Void doInBackground(Void... arg0) {
		String user_accessToken = null;
		// The account password is the access token for the delete; the two listing calls below get
		// their token through NetworkUtilities.getAccessToken instead.
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		
		try {
			NetworkUtilities.deleteChapter(context, user_accessToken, chapter_id, story_id);
		} catch (InvalidResponseException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
			e1.printStackTrace();
		}
		
		Uri arUri;
		
		try {
			JSONArray storyList = NetworkUtilities.getDeletedStories(NetworkUtilities.getAccessToken(context), context);
			// Each listed story id maps to one stories/<id> row; an entry without an integer
			// story_id is skipped and the loop continues.
			if(storyList != null && storyList.length() > 0){ //If there are results
				for (int i=0; i < storyList.length(); i++) { //Each story
					try {
						JSONObject story  = storyList.getJSONObject(i);
						arUri = Uri.parse("content://com.torravio/stories/" + story.getInt("story_id"));
						context.getContentResolver().delete(arUri, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			arUri = Uri.parse("content://com.torravio/stories/new");
			context.getContentResolver().notifyChange(arUri, null);
			arUri = Uri.parse("content://com.torravio/stories/popular");
			context.getContentResolver().notifyChange(arUri, null);
			arUri = Uri.parse("content://com.torravio/stories/classic");
			context.getContentResolver().notifyChange(arUri, null);
	
		} catch (InvalidResponseException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
			e1.printStackTrace();
		}
		
		try {
			JSONArray chapterList = NetworkUtilities.getDeletedChapters(NetworkUtilities.getAccessToken(context), context);
			if(chapterList != null && chapterList.length() > 0){ //If there are results
				for (int i=0; i < chapterList.length(); i++) { //Each chapter
					try {
						JSONObject chapter  = chapterList.getJSONObject(i);
						// Each deleted chapter is removed from both the chapter and chapter-list
						// tables, keyed by its chapter_id.
						arUri = Uri.parse("content://com.torravio/chapter/" + chapter.getInt("chapter_id"));
						context.getContentResolver().delete(arUri, null, null);
						
						arUri = Uri.parse("content://com.torravio/chapter-list/" + chapter.getInt("chapter_id"));
						context.getContentResolver().delete(arUri, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			arUri = Uri.parse("content://com.torravio/stories/new");
			context.getContentResolver().notifyChange(arUri, null);
			arUri = Uri.parse("content://com.torravio/stories/popular");
			context.getContentResolver().notifyChange(arUri, null);
			arUri = Uri.parse("content://com.torravio/stories/classic");
			context.getContentResolver().notifyChange(arUri, null);
	
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        if (progress != null) progress.dismiss();
        acct.finish();
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is created on the UI thread before the background work starts, and its
		// reference is kept so onPostExecute can dismiss it.
		progress = ProgressDialog.show(context, "", "Deleting chapter...", true, true);
	}

}
