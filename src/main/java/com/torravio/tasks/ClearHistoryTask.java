/*
 * Clears the user's reading history and bookmarks on the server behind a cancelable progress
 * dialog. It then deletes the local history and notifies the history, new, popular and classic
 * story URIs so each list requeries. A connection or response failure only sets the error flag,
 * which is checked after the local work to decide whether to show a toast.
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

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

	Context context;
	Account userAccount;
	ProgressDialog pd;
	/**
	 * Set in doInBackground on the background thread and read in onPostExecute on the UI thread.
	 */
	boolean error = false;
	
	public ClearHistoryTask(Account userAccount, Context context) {
		
		this.userAccount = userAccount;
		this.context = context;
		
	}

	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
		}

		try {
			NetworkUtilities.clearHistory(context, authToken);
			
		} catch (InvalidResponseException e) {
			error = true;
			e.printStackTrace();
		} catch (ConnectionException e) {
			error = true;
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		
		// The local delete runs even when the server call failed; a toast then tells of the
		// failure.
		Uri uri = Uri.parse("content://com.torravio.history/user");
		
		context.getContentResolver().delete(uri, null, null);
		
		uri = Uri.parse("content://com.torravio/stories/history");
		
		// Notifies each story list URI after the delete so observers of every list reload.
		context.getContentResolver().notifyChange(uri, null);
		
		uri = Uri.parse("content://com.torravio/stories/new");
		
		context.getContentResolver().notifyChange(uri, null);
		
		uri = Uri.parse("content://com.torravio/stories/popular");
		
		context.getContentResolver().notifyChange(uri, null);
		
		uri = Uri.parse("content://com.torravio/stories/classic");
		
		context.getContentResolver().notifyChange(uri, null);
		
		// The dialog is closed only after the local cleanup, just before any error toast.
		if(pd != null)
			pd.dismiss();
		if (error)
			Toast.makeText(context, "There was an error clearing your history on the server.", Toast.LENGTH_LONG).show();
		
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		pd = ProgressDialog.show(context, "", "Clearing history and bookmarks...", true, true);
		
	}
	
}
