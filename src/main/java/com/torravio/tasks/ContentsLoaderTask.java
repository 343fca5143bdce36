/*
 * Fetches a table of contents from the server keyed by chapterId, stores each listed chapter in
 * the local database, and notifies the matching contents URI once so observers requery. When
 * offline it skips the fetch and leaves the cache as it is. The activity's indeterminate progress
 * indicator is shown in onPreExecute and hidden in onPostExecute, which runs in both cases.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentsLoaderTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	private ProgressDialog pd;
	private int chapterId;
	ListActivity activity;
	JSONArray chapters;
	
	public ContentsLoaderTask(Account userAccount, Context context, int chapterId, ListActivity activity) {
		
		this.chapterId = chapterId;
		this.context = context;
		this.userAccount = userAccount;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
		}
		
		// Offline, the task exits before any network call; onPostExecute still hides the progress
		// indicator.
		if(!NetworkUtilities.isOnline(context))
			return null;
		
		chapters = NetworkUtilities.getContents(context, chapterId, authToken);
		
		if(chapters != null) {
			
			for(int i = 0; i < chapters.length(); i++) {
				
				try {
					// A bad element is printed and skipped, so one malformed chapter does not stop
					// the rest.
					JSONObject chapter = chapters.getJSONObject(i);
					DatabaseClient.updateChapterList(chapter, context);
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				
			}
			
			// Sent only when the server returned a list, even an empty one.
			context.getContentResolver().notifyChange(Uri.parse("content://com.torravio/contents/" + chapterId), null);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {

		if(pd != null)
			try {
				pd.dismiss();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		
		if(activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(false);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		
		if(activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(true);
		
		super.onPreExecute();
		
	}

}
