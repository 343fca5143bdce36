/*
 * Loads the current user's activity timeline off the UI thread and binds it to a list.
 * onPreExecute shows a loading message and the progress bar. doInBackground reads the token and
 * fetches the timeline. onPostExecute wraps the result in a TimelineJSONAdapter, leaves the "No
 * activity" text visible only when no entries came back, and hides the progress bar.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.torravio.listview.TimelineJSONAdapter;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;

public class TimelineLoadTak extends AsyncTask<Void, Void, Void> {
	private Context context;
	private Account userAccount;
	/**
	 * Starts as an empty array, so when the fetch throws, the adapter still receives an empty
	 * timeline instead of null.
	 */
	private JSONArray timeline = new JSONArray();
	private ListView listView;
	private TextView message;
	private ProgressBar progress;
	
	public TimelineLoadTak(Account account, Context context, ListView listView, TextView message, ProgressBar progress){
		this.listView = listView; 
		this.context = context;
		userAccount = account;
		this.message = message;
		this.progress = progress;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		
		String accessToken = null;
		if (userAccount != null){
			// The account's stored password is used as the access token; without an account, a
			// null token is sent.
			accessToken = AccountManager.get(context).getPassword(userAccount);
		}
		
		try {
			// This replaces the field only when the call returns, so an exception keeps the empty
			// initial array.
			timeline = NetworkUtilities.getTimeline(context, accessToken);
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
        TimelineJSONAdapter adapter = new TimelineJSONAdapter(timeline, context);
        listView.setAdapter(adapter);
        if (message != null){
        	// The text is always set first. It is hidden on the next step only when entries exist,
        	// so an empty or null timeline leaves "No activity" on screen.
        	try{ message.setText("No activity"); } catch(Exception e){ e.printStackTrace(); }
        }
        if (timeline != null && timeline.length()>0){
        	try{ message.setVisibility(View.GONE); } catch(Exception e) { e.printStackTrace(); }
        }
        if (progress != null){
        	progress.setVisibility(View.GONE);
        }
    }

	@Override
    protected void onPreExecute() {
		if (message != null){
			message.setText("Loading activity...");
        	message.setVisibility(View.VISIBLE);
		}
		if (progress != null){
			progress.setVisibility(View.VISIBLE);
		}
        super.onPreExecute();
    }
	
}
