/*
 * Sends a like for one chapter and hides the toggle behind a spinner while the request runs.
 * onPreExecute swaps the toggle for the progress bar. doInBackground calls NetworkUtilities.like
 * with the account's stored password as the token. onPostExecute swaps them back.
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

public class LikeTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	ToggleButton toggle;
	ProgressBar progress;
	int chapter_id;

	public LikeTask(Account _userAccount, Context _context, int _chapter_id,
			ToggleButton _toggle, ProgressBar _progress) {
		userAccount = _userAccount;
		context = _context;
		chapter_id = _chapter_id;
		toggle = _toggle;
		progress = _progress;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;

		if (userAccount != null) {
			AccountManager am = AccountManager.get(context);
			authToken = am.getPassword(userAccount);
		}
		// The reply is not checked, and this task does not change the toggle's checked state.
		NetworkUtilities.like(context, authToken, chapter_id);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(toggle!=null){
			toggle.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(toggle!=null){
			toggle.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}
}
