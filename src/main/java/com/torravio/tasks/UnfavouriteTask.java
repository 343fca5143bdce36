/*
 * Removes a chapter from the user's favourites on the server. The toggle is swapped for a progress
 * bar while the call runs. Afterwards the toggle comes back and the favourite-stories URI is
 * notified so that list reloads.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.ProgressBar;

public class UnfavouriteTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	int chapter_id;
	ToggleButton toggle;
	ProgressBar progress;

	public UnfavouriteTask(Account account, Context context, int chapter_id, ToggleButton toggle, ProgressBar progress){
		userAccount = account;
		this.context = context;
		this.chapter_id = chapter_id;
		this.toggle = toggle;
		this.progress = progress;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		
		String accessToken = null;
		if (userAccount != null){
			// The stored account password serves as the token; a null token is sent when there is
			// no account.
			accessToken = AccountManager.get(context).getPassword(userAccount);
		}
		
		// The call's outcome is not checked, so onPostExecute behaves the same on success and
		// failure.
		NetworkUtilities.unfavourite(context, accessToken, chapter_id);
		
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
        Uri query = Uri.parse("content://com.torravio/favourites/stories");
		// Sent on every completion, so observers requery the favourites even if the server call
		// failed.
		context.getContentResolver().notifyChange(query, null);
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
