/*
 * Downloads the comments of one chapter off the UI thread and sets them on the pull-to-refresh
 * list as a new CommentsJSONAdapter. The activity's indeterminate progress indicator is turned on
 * before the download and off afterwards, and any running pull-to-refresh is ended.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.listview.CommentsJSONAdapter;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;

public class CommentLoaderTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	private ProgressDialog pd;
	private int chapterId;
	private PullToRefreshListView list;
	/**
	 * Set in doInBackground and read in onPostExecute on the UI thread.
	 */
	JSONArray comments;
	ListActivity activity;
	
	public CommentLoaderTask(Account userAccount, Context context, int chapterId, PullToRefreshListView list, ListActivity activity) {
		
		this.chapterId = chapterId;
		this.context = context;
		this.userAccount = userAccount;
		this.list = list;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
		}

		// The account's stored password, or null without an account, is used as the auth token.
		comments = NetworkUtilities.getChapterComments(context, chapterId, authToken);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		// A fresh adapter replaces the old one on each load instead of updating it.
		list.setAdapter(new CommentsJSONAdapter(comments, context));
		
		if(list != null)
			list.onRefreshComplete();
		
		if(pd != null)
			pd.dismiss();
		
		if(activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(false);
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		
		if(activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(true);

		super.onPreExecute();
		
	}

}
