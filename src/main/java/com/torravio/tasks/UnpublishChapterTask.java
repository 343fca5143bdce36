/*
 * onPreExecute opens a progress dialog. doInBackground first calls the server to unpublish the
 * chapter and records any failure in the error flag. It then runs two cleanup passes, for deleted
 * stories and for deleted chapters, each in its own try block, and notifies the story lists after
 * each pass. onPostExecute closes the dialog, starts StartupTasks and NewStoriesFetchTask, and
 * then either shows an error toast or finishes the activity.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reverts a published chapter to draft on the server, clears local stories and chapters reported
 * as deleted, requests a sync, and closes the activity, which stays open when the revert failed.
 */
public class UnpublishChapterTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	int chapter_id;
	int story_id;
	Activity acct;
	ProgressDialog progress;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask makes the write
	 * visible to the UI thread.
	 */
	boolean error = false;
	
	public UnpublishChapterTask(Account account, Context context, Activity activity, int chapter_id, int story_id){
		userAccount = account;
		this.context = context;
		this.chapter_id = chapter_id;
		this.story_id = story_id;
		acct = activity;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		
		String accessToken = null;
		// Only the unpublish call uses this token; the later fetches get theirs from
		// NetworkUtilities.getAccessToken.
		if (userAccount != null){
			accessToken = AccountManager.get(context).getPassword(userAccount);
		}
		try {
			// A failure here is flagged for onPostExecute, and the cleanup steps below still run.
			NetworkUtilities.unpublishChapter(context, accessToken, chapter_id, story_id);
		} catch (InvalidResponseException e) {
			error = true;
			e.printStackTrace();
		} catch (ConnectionException e) {
			error = true;
			e.printStackTrace();
		}
		
		try {
			// A failure in this pass is logged but does not set the error flag, so the activity
			// can still finish.
			JSONArray stories = NetworkUtilities.getDeletedStories(NetworkUtilities.getAccessToken(context), context);
			if (stories != null && stories.length()>0){
				for (int i = 0; i<stories.length(); i++){
					try{
						JSONObject story = stories.getJSONObject(i);
						Uri query = Uri.parse("content://com.torravio/stories/" + story.getInt("story_id"));
						context.getContentResolver().delete(query, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// These notifications sit inside the try block and are skipped if the deleted-story
			// fetch throws.
			Uri u = Uri.parse("content://com.torravio/stories/new");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/popular");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/classic");
			context.getContentResolver().notifyChange(u, null);
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		
		// do delete chapters too...
		
		try{
			// This block catches any Exception, so a failure in the chapter pass also skips the
			// notifications and the sync request below.
			JSONArray chapters = NetworkUtilities.getDeletedChapters(NetworkUtilities.getAccessToken(context), context);
			if (chapters != null && chapters.length()>0){
				for (int i = 0; i<chapters.length(); i++){
					try{
						JSONObject chapter = chapters.getJSONObject(i);
						Uri query = Uri.parse("content://com.torravio/chapter/" + chapter.getInt("chapter_id"));
						context.getContentResolver().delete(query, null, null);
						query = Uri.parse("content://com.torravio/chapter-list/" + chapter.getInt("chapter_id"));
						context.getContentResolver().delete(query, null, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The story lists are notified a second time, after the chapter rows are gone.
			Uri u = Uri.parse("content://com.torravio/stories/new");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/popular");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/classic");
			context.getContentResolver().notifyChange(u, null);
			
			// The sync uses the app's current account, which may differ from the account passed to
			// the constructor.
			Account account = NetworkUtilities.getCurrentAccount(context);
			// Requests a sync for the com.torravio authority with empty extras.
			ContentResolver.requestSync(account, "com.torravio", new Bundle());
			
		}catch(Exception e){ e.printStackTrace(); }
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The dialog is created in onPreExecute, and the null check guards the dismiss.
        if (progress != null) progress.dismiss();
        // StartupTasks repeats the deleted-story and deleted-chapter cleanup and also handles
        // reverted chapters.
        new StartupTasks(context).execute();
        new NewStoriesFetchTask(context, null).execute();
        // The two tasks started above are not tied to this activity and keep running after
        // finish(). A failed revert keeps the activity open and says so.
        if (error)
        	Toast.makeText(context, "There was an error reverting the chapter to draft.", Toast.LENGTH_LONG).show();
        else
        	acct.finish();
	}

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The last two arguments make the dialog indeterminate and cancelable. Cancelling it only
        // closes the dialog; the task keeps running.
        progress = ProgressDialog.show(context, "", "Reverting chapter to draft...", true, true);
	}
	
}
