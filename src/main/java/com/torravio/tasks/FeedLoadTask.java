/*
 * Loads a user's activity feed over the network and shows it in a list. onPreExecute shows a
 * loading text and spinner on the UI thread. doInBackground fetches the feed into the timeline
 * field on a worker thread. onPostExecute, back on the UI thread, wraps timeline in a
 * FeedJSONAdapter and hides the spinner.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.torravio.listview.FeedJSONAdapter;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;

public class FeedLoadTask extends AsyncTask<Void,Void,Void>{

	private Context context;
	private ListView listView;
	private Account userAccount;
	private JSONArray timeline;
	private TextView message;
	private ProgressBar progress;
	private int userId;
	
	public FeedLoadTask(Account _userAccount,Context _context,ListView _listView,TextView _message,ProgressBar _progress,int _userId){
		// Starts as an empty array, so if the fetch throws, onPostExecute still builds an adapter
		// over no rows.
		timeline = new JSONArray();
		listView = _listView;
		context = _context;
		userAccount = _userAccount;
		message = _message;
		progress = _progress;
		userId = _userId;
	}
	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;
		
		if(userAccount != null){
			AccountManager am = AccountManager.get(context);
			// The account's stored password is passed as the auth token; with no account a null
			// token is passed.
			authToken = am.getPassword(userAccount);
		}
		
		try {
			timeline = NetworkUtilities.getFeed(context, authToken, userId);
			
		
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		FeedJSONAdapter adapter = new FeedJSONAdapter(timeline,context);
		listView.setAdapter(adapter);
		// The text is first set to the empty-state message and is hidden only when the feed has at
		// least one entry, so an empty or null feed leaves "No activity" showing.
		if(message != null) message.setText("No activity");
		if(message != null && timeline!=null && timeline.length()>0) message.setVisibility(View.GONE);
		if(progress != null) progress.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPreExecute() {
		if(message != null){
			message.setText("Loading activity...");
			message.setVisibility(View.VISIBLE);
		}
		if(progress != null) progress.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

}
