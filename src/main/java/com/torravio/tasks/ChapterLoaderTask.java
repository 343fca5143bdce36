/*
 * Fetches one chapter from the server, writes it to the local database and notifies the chapter
 * and history URIs so their observers requery. A progress dialog appears only when the local query
 * for the chapter returns no row, and the like and favorite toggles stay disabled until the task
 * ends. The server's unpublishable flag is copied onto the reader activity, whose options menu is
 * rebuilt afterwards. On a network failure the activity's initialLoad is cleared and the chapter
 * URI is still notified, so observers react even without new data.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ToggleButton;

import com.torravio.ReaderActivity;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterLoaderTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	private ProgressDialog pd;
	private int chapterId;
	/**
	 * onPreExecute and onPostExecute test only tglLike for null before using both toggles, so pass
	 * both or neither.
	 */
	private ToggleButton tglFav, tglLike;
	private ReaderActivity activity;
	
	public ChapterLoaderTask(Account userAccount, Context context, int chapterId, ToggleButton tglLike, ToggleButton tglFav, ReaderActivity activity) {
		
		this.chapterId = chapterId;
		this.context = context;
		this.userAccount = userAccount;
		this.tglLike = tglLike;
		this.tglFav = tglFav;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		String authenticationAccountName = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
			authenticationAccountName = userAccount.name;
		}
		
		try {
			
			JSONObject chapter = NetworkUtilities.getChapter(chapterId, authToken, context);
			
			if(chapter != null) {
				
				try {
					
					Uri uri;
					
					uri = Uri.parse("content://com.torravio/chapter/" + chapterId);
					
					// A failure while storing the chapter or notifying is printed and swallowed,
					// so the unpublishable flag below is still read.
					DatabaseClient.updateChapter(chapter, context);
					
					context.getContentResolver().notifyChange(uri, null);
					
					//update history uri as well
					uri = Uri.parse("content://com.torravio/stories/history");
					
					context.getContentResolver().notifyChange(uri, null);
					
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				
				if(this.activity != null)
				{
					try {
						// Written from the background thread; a missing key leaves the activity's
						// previous value.
						this.activity.unpublishable = chapter.getBoolean("unpublishable");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		} catch (ClientProtocolException e) {
			// Both network failures take the same path: initialLoad is cleared and the chapter URI
			// is notified without any database write.
			e.printStackTrace();
			
			if(this.activity != null)
				this.activity.initialLoad = false;
			
			Uri uri;
			
			uri = Uri.parse("content://com.torravio/chapter/" + chapterId);
			
			context.getContentResolver().notifyChange(uri, null);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			if(this.activity != null)
				this.activity.initialLoad = false;
			
			Uri uri;
			
			uri = Uri.parse("content://com.torravio/chapter/" + chapterId);
			
			context.getContentResolver().notifyChange(uri, null);
		
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled() {
		
		if(pd != null)
			pd.dismiss();
			
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		//re-enable the toggle buttons
		if(tglLike != null) {
			tglLike.setEnabled(true);
			tglFav.setEnabled(true);
		}
		
		// Any exception from dismiss is swallowed so the menu refresh below still runs.
		if(pd != null) {
			try {
				pd.dismiss();
			} catch(Exception ex) {
				
			}
		}
		
		if(this.activity != null) {
			
			try {
				// Asks the activity to rebuild its options menu once the load, and any
				// unpublishable value, is in.
				this.activity.invalidateOptionsMenu();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		
		}
			
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		//disable the toggle buttons
		if(tglLike != null) {
			tglLike.setEnabled(false);
			tglFav.setEnabled(false);
		}
		
		Uri uri;
		Cursor cursor;
		
		uri = Uri.parse("content://com.torravio/chapter/" + chapterId);
		
		cursor = context.getContentResolver().query(uri, null, null, null, null);
		
		// A null cursor counts like a cached row, so no dialog is shown; only an empty result
		// opens the cancelable progress dialog.
		if(cursor == null || cursor.moveToFirst()) {
			//ok, there's something in the cache
		} else {
			pd = ProgressDialog.show(context, "", "Loading chapter...", true, true);
		}

		if(cursor != null)
			cursor.close();
		
	}

}
