/*
 * Fetches the users a given user follows and shows them in a pull-to-refresh list, reusing
 * FollowerJSONAdapter for the rows. onPreExecute shows a loading text and spinner. doInBackground
 * stores the fetch in the following field. onPostExecute builds the adapter and hides the spinner.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.listview.FollowerJSONAdapter;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;

public class FollowingLoadTask extends AsyncTask<Void,Void,Void>{

	private Context context;
	private PullToRefreshListView listView;
	private Account userAccount;
	private JSONArray following;
	private TextView message;
	private ProgressBar progress;
	private int userId;
	
	public FollowingLoadTask(Account _userAccount,Context _context,PullToRefreshListView _listView,int _userId,TextView _message,ProgressBar _progress){
		userId = _userId;
		listView = _listView;
		context = _context;
		userAccount = _userAccount;
		message = _message;
		progress = _progress;
	}
	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;
		
		if(userAccount != null){
			AccountManager am = AccountManager.get(context);
			// The token is the account's stored password, or null when no account was given.
			authToken = am.getPassword(userAccount);
		}
				
		following = NetworkUtilities.getFollowing(context, authToken, userId);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		FollowerJSONAdapter adapter = new FollowerJSONAdapter(following, context);
		listView.setAdapter(adapter);
		// Set after each load regardless of how many users came back; the text's visibility is
		// left as it is.
		if(message != null) message.setText("Not following anyone");
		if(progress!=null)progress.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPreExecute() {
		if(message != null) message.setText("Loading users...");
		if(progress!=null) progress.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

}
