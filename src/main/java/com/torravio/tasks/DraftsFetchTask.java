/*
 * Downloads the user's drafts in the background through NetworkUtilities.getDrafts. It passes the
 * account password as the token, or null when the task was built without an account. Any exception
 * is logged and the task ends quietly.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.torravio.provider.NetworkUtilities;

public class DraftsFetchTask extends AsyncTask<Void, Void, Void>{
	private static final String TAG = "DraftsFetchTask";
	
	private Account userAccount;
	private Context context;
	private static int iCount = 0;
	
	public DraftsFetchTask(Account new_account, Context ctx) 
	{
		userAccount = new_account;
		context = ctx;
		Throwable t = new Throwable();
		t.printStackTrace();
	}
	
	public DraftsFetchTask(Context ctx) 
	{
		// Delegates with a null account, so the fetch runs with a null token.
		this(null, ctx);
	}
	
    @Override
    protected Void doInBackground(Void... arg0) {
    	String user_accessToken = null;
		if(userAccount != null) user_accessToken = AccountManager.get(context).getPassword(userAccount);
		try {
            NetworkUtilities.getDrafts(context, user_accessToken, true);
        } catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    @Override
    protected void onPostExecute(final Void result) {
        super.onPostExecute(result);
    }

}
