/*
 * Follows a user and then resynchronises the signed-in user's local following table. onPreExecute
 * swaps the button for a spinner. doInBackground sends the follow request, fetches the current
 * following list, writes each entry's author and following row through DatabaseClient, and deletes
 * rows no longer in that list. onPostExecute refreshes the adapters, options menu, menu item and
 * spinner; each of these is skipped when null.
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

public class FollowTask extends AsyncTask<Void, Void, Void> {
	Account userAccount;
	Context context;
	int user_id;
	CursorAdapter list;
	BaseAdapter list2;
	Activity activity;
	MenuItem item;
	ProgressBar pb;
	ImageButton button;

	public FollowTask(Account _userAccount, Context _context, int _user_id,
			CursorAdapter _list, BaseAdapter _list2,
			Activity _activity, MenuItem _item,
			ProgressBar _pb, ImageButton _button) {
		userAccount = _userAccount;
		context = _context;
		user_id = _user_id;
		list = _list;
		list2 = _list2;
		activity = _activity;
		item = _item;
		pb = _pb;
		button = _button;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String authToken = null;

		if (userAccount != null) {
			AccountManager am = AccountManager.get(context);
			authToken = am.getPassword(userAccount);
		}
		// The follow result is not checked; the following list is refetched whatever this returns.
		NetworkUtilities.followUser(context, authToken, user_id);
		
		// Update following list

		int my_user_id = userAccount == null ? 0 : Integer.valueOf(AccountManager.get(context).getUserData(userAccount,
				"user_id"));
		// The list fetched is the signed-in user's, read from the account's "user_id" data, not
		// the list of the user just followed. With no account the id is 0, which names no user.
		JSONArray following = NetworkUtilities.getFollowing(context, authToken,
				my_user_id);

		if (following != null && following.length() > 0) {
			// Collects the ids into a comma-separated string; for example, ids 4 and 9 give "4,9"
			// and the delete selection "(following_id NOT IN (4,9))".
			String fList = "";
			for (int i = 0; i < following.length(); i++) {
				try {
					JSONObject follower = (JSONObject) following.get(i);
					DatabaseClient.updateAuthor(follower, context,
							userAccount.name);
					int fId = follower.getInt("user_id");
					if (fList.length() > 0)
						fList += ",";
					fList += fId;
					DatabaseClient.updateFollowing(userAccount, fId,
							context);
				} catch (JSONException e) {
					// An entry that throws before its id is appended is left out of fList, so its
					// following row is removed by the delete below.
					e.printStackTrace();
				}
			}

			// Runs only when the fetched list has entries, so an empty or failed fetch never
			// clears the table.
			context.getContentResolver().delete(
					Uri.parse("content://com.torravio/following"),
					"(following_id NOT IN (" + fList + "))", null);

			// Notifies observers of the following URI so that anything watching it sees the
			// change.
			context.getContentResolver().notifyChange(
					Uri.parse("content://com.torravio/following"),
					null);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (list != null)
			list.notifyDataSetChanged();
		if (list2 != null)
			list2.notifyDataSetChanged();
		if (activity != null)
			activity.invalidateOptionsMenu();
		// Clearing the action view returns the menu item to its normal look after the request.
		if (item != null)
			item.setActionView(null);
		if(pb != null)
		{
			pb.setVisibility(View.GONE);
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPreExecute() {

		if(pb != null)
		{
			pb.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
		}
		super.onPreExecute();
	}

}
