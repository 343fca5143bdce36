/*
 * Deletes a draft chapter on the server while a progress dialog is shown, then dismisses the
 * dialog and finishes the given activity. Server failures are only logged, so the activity
 * finishes whether or not the delete succeeded. No local rows are touched here.
 */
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

public class DeleteDraftTask extends AsyncTask<Void, Void, Void> {
	
	Account userAccount;
	Context context;
	
	int chapter_id;
	int story_id;
	
	Activity acct;
	
	ProgressDialog progress;

    
    public DeleteDraftTask(Account new_account, Context ctx, Activity acc, int ch_id, int s_id)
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
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		
		try {
			// Without an account the token passed is null.
			NetworkUtilities.deleteDraftChapter(context, user_accessToken, chapter_id, story_id);
		} catch (InvalidResponseException e1) {
			e1.printStackTrace();
		} catch (ConnectionException e1) {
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
		// The dialog is created on the UI thread just before doInBackground starts, and
		// onPostExecute dismisses it.
		progress = ProgressDialog.show(context, "", "Deleting chapter...", true, true);
	}

}
