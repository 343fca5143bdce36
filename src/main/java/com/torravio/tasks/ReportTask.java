/*
 * Sends a report on a chapter, with a reason and a description, in the background while a progress
 * dialog is shown. onPreExecute creates the dialog that onPostExecute dismisses, so the task must
 * be started through execute for pd to exist. onPostExecute also dismisses the report dialog
 * passed in and shows a toast when no response came back.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.melrilia.writers.R;
import com.torravio.dialog.ReportDialog;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONObject;

public class ReportTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Server id of the chapter being reported.
	 */
	int parentChapterId;
	Account userAccount;
	Context context;
	/**
	 * Stays null on any failure, which onPostExecute treats as an error.
	 */
	JSONObject response;
	ProgressDialog pd;
	String reason,desc;
	DialogInterface dialogInterface;
	ReportDialog dialog;
	boolean isCached = false;
	
	public ReportTask(Account userAccount, Context c, int cid, String reason, String desc, DialogInterface dInt) {
		this.parentChapterId = cid;
		this.context = c;
		this.userAccount = userAccount;
		this.reason = reason;
		this.desc = desc;
		this.dialogInterface = dInt;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		try {
			if (userAccount != null) {
				accessToken = AccountManager.get(context).getPassword(userAccount);
			}
			
			// Any failure, including the token lookup, leaves response null. The dialogs are still
			// dismissed afterwards, and a toast tells of the failure.
			response = NetworkUtilities.report(context, accessToken, parentChapterId, reason, desc);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		pd.dismiss();
		dialogInterface.dismiss();
		if (response == null)
			Toast.makeText(context, "There was an error sending your report.", Toast.LENGTH_LONG).show();
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The last two arguments make it indeterminate and not cancelable, so it stays up until
		// the report ends.
		pd = ProgressDialog.show(context, null, context.getResources().getString(R.string.sending_report), true, false);
	}

}
