/*
 * Sends a favourite request for a chapter to the server while the toggle button is swapped for a
 * progress bar. onPreExecute hides the button and shows the bar, doInBackground calls
 * NetworkUtilities.favourite with the account password as the token, and onPostExecute restores
 * the button.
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

public class FavouriteTask extends AsyncTask<Void, Void, Void>{
	Account userAccount;
	Context context;
	ToggleButton toggle;
	ProgressBar progress;
	
	int chapter_id;

    
    public FavouriteTask(Account new_account, Context ctx, int id, ToggleButton t, ProgressBar p)
    {
        userAccount = new_account;
        context = ctx;
        chapter_id = id;
        toggle = t;
        progress = p;
    }
    
	@Override
    protected Void doInBackground(Void... arg0) {
		String user_accessToken = null;
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		NetworkUtilities.favourite(context, user_accessToken, chapter_id);
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
        if(toggle != null) {
        	toggle.setVisibility(View.VISIBLE);
        	// When a toggle is given, a progress bar must be given too, because only toggle is
        	// checked for null.
        	progress.setVisibility(View.GONE);
        }
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(toggle != null) {
			toggle.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		}
	}

}
