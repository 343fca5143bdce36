/*
 * Uploads a picture as the user's avatar off the UI thread, then starts a ProfileLoaderTask for
 * the same account and user id and clears the action view set on the given menu item.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.provider.NetworkUtilities;

public class AvatarUploader extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private Account userAccount;
	private int userId;
	private MenuItem item;
	private Uri pic;
	
	public AvatarUploader(Account userAccount, Context context, int userId, Uri uri, MenuItem item) {
		
		this.pic = uri;
		this.userId = userId;
		this.context = context;
		this.userAccount = userAccount;
		this.item = item;
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		String authToken = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			// The password stored for the account is sent as the auth token; with no account the
			// upload goes out with a null token.
			authToken = accMan.getPassword(userAccount);
		}
		
		NetworkUtilities.upload_avatar(context, authToken, pic);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		new ProfileLoaderTask(userAccount, context, userId).execute();
		
		if(this.item != null)
			item.setActionView(null);
		
		super.onPostExecute(result);
	}

}
