/*
 * Saves a chapter as a draft on the server and copies the server's version into the local
 * chapterdrafts table. It then asks the server to publish the chapter with its language, adult
 * flag and two categories, and requests a sync for the current account. A failed draft save stops
 * the run before publishing, sets error and clears act. onPostExecute then clears the menu item's
 * action view, shows a toast on error, and otherwise finishes act.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import java.io.UnsupportedEncodingException;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishChapterTask extends AsyncTask<Void, Void, Void> {
	int local_id, story_id, chapter_id;
	String title, content, lang;
	Account userAccount;
	Context context;
	Activity activity;
	/**
	 * The activity that onPostExecute finishes; it is set to null when the draft save fails.
	 */
	Activity act;
	boolean adult = false, error = false;
	/**
	 * cat1 and cat2 are passed only to the publish request.
	 */
	int parentId, chapterNumber = 1, cat1=0,cat2=0;
	MenuItem menu;

	public PublishChapterTask(Activity ac, MenuItem m, Account a, Context c, int l, int ch, int st, String ti, String co,
			String la, int no, boolean ad, int par, int c1, int c2, Activity acti){		
		this.menu = m;
		this.local_id = l;
		this.chapter_id = ch;
		this.title = ti;
		this.content = co;
		this.userAccount = a;
		this.context = c;
		this.activity = ac;
		this.story_id = st;
		this.lang = la;
		this.chapterNumber = no;
		this.adult = ad;
		this.parentId = par;
		this.cat1 = c1;
		this.cat2 = c2;
		this.act = acti;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		if (userAccount != null)
			accessToken = AccountManager.get(context).getPassword(userAccount);
		
		// user_id is 0 without an account; otherwise it is parsed from account user data.
		int user_id = userAccount == null ? 0 : Integer.valueOf(AccountManager.get(context).getUserData(userAccount, "user_id"));
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("author_id", user_id);
		
		JSONObject dchap;

		try {
			dchap = NetworkUtilities.saveDraft(context, accessToken, story_id, chapter_id, user_id, title, content, lang, chapterNumber, adult, parentId);
		} catch (InvalidResponseException e1) {
			// Clearing act keeps onPostExecute from finishing the activity after a failed save.
			act = null;
			error = true;
			e1.printStackTrace();
			return null;
		} catch (ConnectionException e1) {
			act = null;
			error = true;
			e1.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			act = null;
			error = true;
			e.printStackTrace();
			return null;
		}
		
		Uri query = Uri.parse("content://com.torravio/draftchapter/"+ local_id);
		// Reads the local draft chapter row to choose between insert and update and to get its
		// story_sync.
		Cursor c = context.getContentResolver().query(query, null, null, null, null);
		try {
			ContentValues vals = new ContentValues();
			vals.put("story_id", dchap.getInt("story_id"));
			if (c.moveToFirst()) {
				// A positive local_id overrides the row's story_sync; for example, local_id 7
				// writes 7, while local_id 0 keeps the row's value.
				int localStory = c.getInt(c.getColumnIndex("story_sync"));
				if (local_id > 0)
					localStory = local_id;
				vals.put("story_sync", localStory);
			} else {
				vals.put("story_sync", local_id);
			}
			vals.put("chapter_id", dchap.getInt("id"));
			// parent_id is optional in the reply; when it is absent or not an integer, the column
			// is simply left out.
			try {
				vals.put("parent_id", dchap.getInt("parent_id"));
			} catch (Exception e) {
				// no parent chapter
			}
			vals.put("owner_id", dchap.getJSONObject("author").getInt("id"));
			vals.put("chapter_number", dchap.getInt("chapter_number"));
			vals.put("title", dchap.getString("title"));
			vals.put("content", dchap.getString("content"));
			vals.put("lang", dchap.getString("lang"));
			vals.put("adult", dchap.getBoolean("is_plus_18"));
			vals.put("story_title", dchap.getString("story_title"));
			query = Uri.parse("content://com.torravio/chapterdrafts/" + local_id);
			// The insert-or-update choice uses the draftchapter query above, while the write goes
			// to chapterdrafts; both are keyed by local_id.
			if (c.getCount() <= 0) {
				context.getContentResolver().insert(query, vals);
			} else {				
				context.getContentResolver().update(query, vals, null, null);
			}
			query = Uri.parse("content://com.torravio/drafts/" + local_id);
			context.getContentResolver().notifyChange(query, null);
		} catch (JSONException e) {
			// A malformed reply skips the local write, but publishing below still runs.
			e.printStackTrace();
		}
		c.close();
		
		// Publishing runs only after the draft save succeeded; any return value is ignored, so a
		// publish failure sets no error.
		NetworkUtilities.publish(context, accessToken, story_id, chapter_id, lang, adult, cat1, cat2);
		// Asks the sync framework to sync the current account's data under that authority, with no
		// extras.
		ContentResolver.requestSync(NetworkUtilities.getCurrentAccount(context), "com.torravio", new Bundle());
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		if (menu != null)
			menu.setActionView(null);
		if (error) {
			Toast.makeText(context, "There was an error saving your draft to the server.", Toast.LENGTH_LONG).show();
		}
		// act is non-null only when the draft save did not fail.
		if (act != null)
			act.finish();
    	super.onPostExecute(result);
    }
}
