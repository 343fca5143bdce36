/*
 * Runs the profile update request off the main thread and records any exception in error.
 * onPostExecute then writes the name and biography to the current account's local users row. Only
 * if a row changed does it store the birth date in account user data. It ends by showing a toast
 * on failure and clearing the menu item's action view.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.Toast;

/**
 * Sends the edited name, biography and date of birth to the server, then applies them locally;
 * a failed send applies nothing and says so.
 */
public class ProfileSaveTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Its action view is cleared when the task finishes, whether or not the save worked.
	 */
	MenuItem item;
	String name,biog,dob;
	Account userAccount;
	Context context;
	/**
	 * Set in doInBackground and read in onPostExecute on the main thread.
	 */
	boolean error = false;
	
	public ProfileSaveTask(MenuItem m, String nm, String bi, String dob, Account a, Context c) {
		this.item = m;
		this.name = nm;
		this.biog = bi;
		this.dob = dob;
		this.userAccount = a;
		this.context = c;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		// Without an account the request goes out with a null token.
		if (userAccount != null)
			accessToken = AccountManager.get(context).getPassword(userAccount);
		
		try {
			NetworkUtilities.updateProfile(context, accessToken, name, biog, dob);
			
		} catch (InvalidResponseException e) {
			error = true;
			e.printStackTrace();
		} catch (ConnectionException e) {
			error = true;
			e.printStackTrace();
		} catch (Exception e) {
			error = true;
			e.printStackTrace();
		}
		return null;
	}
    @Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    	// The local row is keyed by the current account's user_id, read from account user data.
    	Account acc = NetworkUtilities.getCurrentAccount(context);
    	int user_id = Integer.valueOf(AccountManager.get(context).getUserData(acc, "user_id"));
    	ContentValues userValues = new ContentValues();
		userValues.put("user_name", name);
		userValues.put("biog", biog);
		String whereClause = "id = ?";
	    String[] whereOptions = new String[]{String.valueOf(user_id)};
		Uri query = Uri.parse("content://com.torravio/users/"+ user_id);
		// After a failed send no row is updated, so the local profile keeps matching the server's.
		int rows = error ? 0 : context.getContentResolver().update( query, userValues, whereClause, whereOptions);
		// The birth date is kept in account data, not the users row, and is saved only when the
		// row update touched at least one row.
		if (rows > 0) {
			AccountManager.get(context).setUserData( acc, "user_dob", dob);
		}
		
		if (error)
			Toast.makeText(context, "There was an error saving your profile to the server.", Toast.LENGTH_LONG).show();
		// The item may be null, and the action view is then left alone.
		if (this.item != null)
			this.item.setActionView(null);
    }
}
