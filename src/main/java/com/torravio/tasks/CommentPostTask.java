/*
 * Posts a comment on one chapter, then downloads the chapter's comments again so the list can
 * include it. The list's adapter is replaced with a CommentsJSONAdapter over the fresh array. A
 * cancelable progress dialog covers the whole exchange.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.listview.CommentsJSONAdapter;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;

public class CommentPostTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	private ProgressDialog pd;
	private int chapterId;
	private PullToRefreshListView list;
	JSONArray comments;
	private String comment;
	
	public CommentPostTask(Account userAccount, Context context, int chapterId, String comment, PullToRefreshListView list) {
		
		this.chapterId = chapterId;
		this.context = context;
		this.userAccount = userAccount;
		this.list = list;
		this.comment = comment;
	}

	@Override
	protected Void doInBackground(Void... params) {

		String authToken = null;
		
		if(userAccount != null) {
			AccountManager accMan = AccountManager.get(context);
			authToken = accMan.getPassword(userAccount);
		}

		// The refetch runs after the post whatever the post did, using the same auth token.
		NetworkUtilities.publish_comment(context, authToken, chapterId, comment);
		
		comments = NetworkUtilities.getChapterComments(context, chapterId, authToken);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		list.setAdapter(new CommentsJSONAdapter(comments, context));	
		
		if(pd != null)
			try {
				// An exception from dismiss is printed and does not stop the task from finishing.
				pd.dismiss();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		
		pd = ProgressDialog.show(context, "", "Posting comment...", true, true);
		
		super.onPreExecute();
		
	}

}
