/*
 * Refreshes one user's profile in the background by fetching it with the account's token, storing
 * it through DatabaseClient and notifying observers of that user's URI. When the user is the
 * signed-in account's own user, it also fetches the follower and following lists. It upserts each
 * listed person and deletes local rows missing from the reply, so each table mirrors the server.
 * Network failures are printed and end the run, and nothing is returned to the caller.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileLoaderTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Server id of the profile to load; it is also compared with the account's stored user_id to
	 * decide whether the lists are synced.
	 */
	private int userId;
	private Context context;
	private Account userAccount;

	public ProfileLoaderTask(Account userAccount, Context context, int user) {
		userId = user;
		this.context = context;
		this.userAccount = userAccount;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// Both stay null without an account, so the profile is requested without a token and
		// authors are stored with a null account name.
		String accessToken = null, userAccountName = null;
        if (userAccount != null) {
            accessToken = AccountManager.get(context).getPassword(userAccount);
            userAccountName = userAccount.name;
        }
        try {
			JSONObject user = NetworkUtilities.getProfile(accessToken, userId, context);
			if (user != null) {
				// Any exception while storing the profile is caught here, so the follower sync
				// below still runs.
				try {
					Uri query = Uri.parse("content://com.torravio/users/"+ userId);
					DatabaseClient.updateAuthor( user, context,  userAccountName);
					context.getContentResolver().notifyChange(query, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (userAccount != null) {
					// user_id is kept in account user data as a string; the lists are synced only
					// when the loaded profile is the account's own.
					int user_id = Integer.valueOf(AccountManager.get(context).getUserData(userAccount, "user_id"));
					if (userId == user_id) {
						JSONArray followers = NetworkUtilities.getFollowers(context, accessToken, userId);
			        	
			        	// An empty or missing list skips both the upserts and the delete, so the
			        	// existing rows stay.
			        	if (followers != null && followers.length() > 0) {
			        		// fList becomes a comma-separated id list; for example, ids 4, 9 and
			        		// 12 give "4,9,12", which is the NOT IN set of the delete below.
			        		String fList = "";
			        		for (int i = 0; i < followers.length(); i++) {
			        			try {
			            			JSONObject follower = (JSONObject) followers.get(i);
			            			DatabaseClient.updateAuthor(follower, context,  userAccountName);
			            			// unfollow all other authors
			            			int fId = follower.getInt("user_id");
			            			if (fList.length() > 0)
			            				fList += ",";
			            			
			            			fList += fId;
			            			
			            			DatabaseClient.updateFollower(userAccount, follower.getInt("user_id"), context);
			            		} catch (JSONException e) {
			            			// A malformed entry is skipped and left out of fList, so the
			            			// delete removes its old row.
			            			e.printStackTrace();
			            		}          
			        		}
			        		// Removes every follower row whose id was not in this reply.
			        		context.getContentResolver().delete(Uri.parse("content://com.torravio/followers"), "(follower_id NOT IN (" + fList + "))", null);
			        		// notify
			        		context.getContentResolver().notifyChange(Uri.parse("content://com.torravio/followers"), null);
			        	}
			        	
			        	JSONArray following = NetworkUtilities.getFollowing(context, accessToken, userId);
		        	
			        	// Same upsert-then-prune pass for the users this user follows, on the
			        	// following table.
			        	if (following != null && following.length() > 0) {
			        		String fList = "";
			        		for (int i = 0; i < following.length(); i++) {
			        			try {
			            			JSONObject follower = (JSONObject) following.get(i);
			            			DatabaseClient.updateAuthor(follower, context,  userAccountName);
			            			// unfollow all other authors
			            			int fId = follower.getInt("user_id");
			            			if (fList.length() > 0)
			            				fList += ",";
			            			
			            			fList += fId;
			            			
			            			DatabaseClient.updateFollowing(userAccount, fId, context);
			            		} catch (JSONException e) {
			            			e.printStackTrace();
			            		}          
			        		}
			        		context.getContentResolver().delete(Uri.parse("content://com.torravio/following"), "(following_id NOT IN (" + fList + "))", null);
			        		// notify
			        		context.getContentResolver().notifyChange(Uri.parse("content://com.torravio/following"), null);
			        	}
					}
				}
			}
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
        
        return null;
	}
}
