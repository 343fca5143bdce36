/*
 * Unfollows a user on the server, deletes that user's local following row, and then refetches the
 * current user's following list. The refetch refreshes the local author and following rows and
 * prunes any rows the server no longer lists. On the UI thread, the callbacks then refresh
 * whichever adapters, options menu, menu item and progress controls were passed in; each of these
 * may be null.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnfollowTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	int user_id;
	/**
	 * Either adapter may be null; onPostExecute notifies whichever ones are set.
	 */
	CursorAdapter list;
	BaseAdapter list2;
	Activity activity;
	MenuItem item;
	ProgressBar pb;
	ImageButton button;
	
	public UnfollowTask(Account account, Context context, int user, CursorAdapter list, BaseAdapter list2, 
			Activity activity, MenuItem item,
			ProgressBar pb, ImageButton button){
		userAccount = account;
		this.context = context;
		this.user_id = user;
		this.list = list;
		this.list2 = list2;
		this.activity = activity;
		this.item = item;
		this.pb = pb;
		this.button = button;
	}
	
	@Override
	protected Void doInBackground(Void... args) {
		String accessToken = null;
		if (userAccount != null){
			accessToken = AccountManager.get(context).getPassword(userAccount);
		}
		
		// The result of the unfollow call is not checked; the local cleanup below runs regardless.
		NetworkUtilities.unfollowUser(context, accessToken, user_id);
		// The unfollowed user's local row goes at once, since the refresh below deletes nothing
		// when the server lists no follows any more.
		context.getContentResolver().delete(Uri.parse("content://com.torravio/following"), "following_id = ?",
				new String[] { String.valueOf(user_id) });
		
		// get following list
		
		int my_user_id = userAccount == null ? 0 : Integer.valueOf(AccountManager.get(context).getUserData(userAccount, "user_id"));
		// Fetched after the unfollow call returns, using the user_id stored in the account's user
		// data; with no account the id is 0, which names no user.
		JSONArray following = NetworkUtilities.getFollowing(context, accessToken, my_user_id);
		// An empty or null list skips the pruning delete entirely, which is why the unfollowed row
		// was removed earlier.
		if (following != null && following.length()>0){
			String fList = "";
			for (int i = 0; i<following.length(); i++){
				try {
					JSONObject follower = (JSONObject) following.get(i);
					DatabaseClient.updateAuthor(follower, context, userAccount.name);
					int fId = follower.getInt("user_id");
					// Builds the id list for the NOT IN clause. Ids 4 and 9 give "4,9".
					if (fList.length()>0) fList +=",";
					fList += fId;
					// An entry that throws before its id is added is left out of fList, so the
					// prune below also deletes its row.
					DatabaseClient.updateFollowing(userAccount, fId, context);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Deletes every following row whose id the server did not return.
			context.getContentResolver().delete(Uri.parse("content://com.torravio/following"), "(following_id NOT IN ("+fList+"))", null);
			context.getContentResolver().notifyChange(Uri.parse("content://com.torravio/following"), null);
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (list != null){
        	list.notifyDataSetChanged();
        }
        if (list2 != null) list2.notifyDataSetChanged();
        // Rebuilds the options menu so its items are created again.
        if (activity != null) activity.invalidateOptionsMenu();
        // Clearing the action view takes the menu item out of its in-progress display.
        if (item != null){ item.setActionView(null); }
        if (pb != null){ 
        	pb.setVisibility(View.GONE);
        	// Only pb is checked, so button must be non-null whenever pb is.
        	button.setVisibility(View.VISIBLE);
        }
    }

	@Override
    protected void onPreExecute() {
		if (pb != null){ 
			pb.setVisibility(View.VISIBLE);
        	button.setVisibility(View.GONE);
        }
        super.onPreExecute();
    }
}
