/*
 * Removes the user's like from a chapter on the server. While the call runs, the toggle is hidden
 * and a progress bar is shown in its place, and both are swapped back afterwards.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.ProgressBar;

public class UnlikeTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	int chapter_id;
	ToggleButton toggle;
	ProgressBar progress;

	public UnlikeTask(Account account, Context context, int chapterId, ToggleButton toggle, ProgressBar progress){
		userAccount = account;
		this.context = context;
		chapter_id = chapterId;
		this.toggle = toggle;
		this.progress = progress;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		
		String accessToken = null;
		if (userAccount != null){
			// The stored account password is the token; it stays null without an account.
			accessToken = AccountManager.get(context).getPassword(userAccount);
		}
		
		// The outcome is not checked, and no content URI is notified afterwards.
		NetworkUtilities.unlike(context, accessToken, chapter_id);
		
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Only toggle is null-checked, so progress must be non-null whenever toggle is.
        if (toggle != null){
        	toggle.setVisibility(View.VISIBLE);
        	progress.setVisibility(View.GONE);
        }
    }

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (toggle != null){
        	toggle.setVisibility(View.GONE);
        	progress.setVisibility(View.VISIBLE);
        }
    }
	
}
