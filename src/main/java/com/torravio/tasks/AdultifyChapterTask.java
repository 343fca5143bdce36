package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

/**
 * Marks one chapter as adult on the server behind a progress dialog, then closes the calling
 * activity, or keeps it open and says so when the server call failed.
 */
public class AdultifyChapterTask extends AsyncTask<Void, Void, Void> {

	Context context;
	Account userAccount;
	ProgressDialog progress;
	Activity activity;
	boolean error = false;
	
	int chapter_id;
	int story_id;
	
	public AdultifyChapterTask(Account userAccount, Context context, Activity activity, int chapter_id, int story_id) {
		
		this.userAccount = userAccount;
		this.context = context;
		
		this.chapter_id = chapter_id;
		this.story_id = story_id;
		this.activity = activity;
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		
		// With no account, authToken stays null and the request is sent without a token.
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
		}

		try {
			NetworkUtilities.markChapterAdult(context, authToken, chapter_id, story_id);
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
		
		if(progress != null)
			progress.dismiss();
		
		// A failed server call keeps the activity open and says so.
		if (error)
			Toast.makeText(context, "There was an error marking the chapter as adult.", Toast.LENGTH_LONG).show();
		else
			activity.finish();
		
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
		// The last argument makes the dialog cancelable.
		progress = ProgressDialog.show(context, "", "Marking chapter as adult...", true, true);
		
	}
	
}
