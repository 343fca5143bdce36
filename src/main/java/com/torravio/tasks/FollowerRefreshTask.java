/*
 * Brings the local followers table in line with the server for one user, with no UI.
 * doInBackground fetches the follower list and writes each entry's author and follower row through
 * DatabaseClient. It then deletes followers not in the list and notifies observers of both the
 * followers and following URIs.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerRefreshTask extends AsyncTask<Void, Void, Void> {

	private Context context;
	private Account userAccount;
	/* Id of the user that we want to get followers for */
	private int userId;

	public FollowerRefreshTask(Account _userAccount, Context _context,
			int user) {
		userId = user;
		context = _context;
		userAccount = _userAccount;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		String userAccountName = null;
		if (userAccount != null) {
			AccountManager am = AccountManager.get(context);
			accessToken = am.getPassword(userAccount);
			userAccountName = userAccount.name;
		}

		try {
			JSONArray followers = NetworkUtilities.getFollowers(context,
					accessToken, userId);

			// Nothing is written or deleted when the fetch returns null or no entries, so stored
			// followers survive an empty reply.
			if (followers != null && followers.length() > 0) {
				String fList = "";
				for (int i = 0; i < followers.length(); i++) {
					try {
						JSONObject follower = (JSONObject) followers.get(i);
						DatabaseClient.updateAuthor(follower, context,
								userAccountName);

						int fId = follower.getInt("user_id");
						if (fList.length() > 0)
							fList += ",";
						// Builds the NOT IN list; for example, followers 3 and 7 give
						// "(follower_id NOT IN (3,7))".
						fList += fId;
						DatabaseClient.updateFollower(userAccount,
								follower.getInt("user_id"), context);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				context.getContentResolver()
						.delete(Uri.parse("content://com.torravio/followers"),
								"(follower_id NOT IN (" + fList + "))", null);

				context.getContentResolver()
						.notifyChange(
								Uri.parse("content://com.torravio/followers"), null);
				context.getContentResolver()
						.notifyChange(
								Uri.parse("content://com.torravio/following"), null);
			}

		} catch (Exception e) {
			// Any other failure, including one from the delete or notify calls, is printed and the
			// task ends.
			e.printStackTrace();
		}

		return null;
	}

}
