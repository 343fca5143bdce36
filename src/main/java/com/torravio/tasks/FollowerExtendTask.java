/*
 * Loads the next page of a user's followers and appends it to a pull-to-refresh list.
 * doInBackground reads how many rows the current FollowerJSONAdapter holds and fetches followers
 * starting from that count. onPostExecute joins the caller's oldFollowers with the new page,
 * installs a fresh adapter, ends the refresh and scrolls to where the new rows begin.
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

import org.holoeverywhere.widget.ListAdapterWrapper;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;
import org.json.JSONException;

public class FollowerExtendTask extends AsyncTask<Void,Void,Void>{

	private Context context;
	private PullToRefreshListView listView;
	private Account userAccount;
	private JSONArray followers;
	private JSONArray oldFollowers;
	private TextView message;
	private ProgressBar progress;
	private int userId;
	private int count;
	
	public FollowerExtendTask(Account _userAccount,Context _context,PullToRefreshListView _listView,int _userId,TextView _message,ProgressBar _progress,int _count, JSONArray _oldFollowers){
		userId = _userId;
		listView = _listView;
		context = _context;
		userAccount = _userAccount;
		message = _message;
		progress = _progress;
		count = _count;
		oldFollowers= _oldFollowers;
	}
	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;
		
		if(userAccount != null){
			AccountManager am = AccountManager.get(context);
			authToken = am.getPassword(userAccount);
		}
				
		// The list's adapter must be a ListAdapterWrapper around a FollowerJSONAdapter; any other
		// adapter makes these casts throw.
		ListAdapterWrapper law = (ListAdapterWrapper) listView.getRefreshableView().getAdapter();
		FollowerJSONAdapter ad = (FollowerJSONAdapter) law.getWrappedAdapter();
		int itemCount = ad.getCount();
		// Replaces the count given to the constructor with the current row count, which
		// onPostExecute uses as the scroll target.
		count = itemCount;
		followers = NetworkUtilities.getFollowersExtend(context, authToken, userId, itemCount);
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		try {
			// If the join throws, followers stays as only the new page.
			followers = concatArray(oldFollowers,followers);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		FollowerJSONAdapter adapter = new FollowerJSONAdapter(followers, context);
		listView.setAdapter(adapter);
		listView.onRefreshComplete();
		if(message != null) message.setText("No followers");
		if(progress!=null) progress.setVisibility(View.GONE);
		// With 20 existing rows, count is 20: the list scrolls toward row 20, the first new one,
		// and selects row 19, the last old one.
		listView.getRefreshableView().smoothScrollToPosition(count);
		listView.getRefreshableView().setSelection(count-1);
	}
	
	@Override
	protected void onPreExecute() {
		if(message != null) message.setText("Loading followers...");
		if(progress!=null) progress.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}
	
	private JSONArray concatArray(JSONArray... arrs)
			throws JSONException {
	    JSONArray result = new JSONArray();
	    // Copies the arrays in argument order into one new array, so old followers come before the
	    // new page.
	    for (JSONArray arr : arrs) {
	        for (int i = 0; i < arr.length(); i++) {
	            result.put(arr.get(i));
	        }
	    }
	    return result;
	}

}
