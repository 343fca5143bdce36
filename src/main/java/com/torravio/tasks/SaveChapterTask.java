/*
 * Saves a chapter draft locally and, when online, on the server, creating the story first when
 * needed. The steps run in order: create the server story if story_id is 0, and create a local
 * story row if local_id is below 1. Next it upserts the local chapter with the edited text, then
 * sends the draft and overwrites the local row with the server's copy. The server's ids flow back
 * into fields and, for NewChapterActivity, into that activity. onPostExecute shows a toast on
 * error and, when publish is set, opens PublishActivity with local_id, story_id and story_title.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.torravio.NewChapterActivity;
import com.torravio.PublishActivity;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveChapterTask extends AsyncTask<Void, Void, Void> {
	/**
	 * local_id and story_id can be rewritten in doInBackground and are later read by onPostExecute
	 * for the publish screen.
	 */
	int local_id, story_id, chapter_id;
	String title, content, lang, story_title;
	Account userAccount;
	Context context;
	Activity activity;
	/**
	 * publish opens the publish screen in onPostExecute whether or not the server save failed.
	 */
	boolean adult = false, error = false, publish = false;
	int parentId, chapterNumber = 1;
	MenuItem menu;
	
	public SaveChapterTask(Activity ac, MenuItem m, Account a, Context c, int l, int ch, int st, String ti, String co,
			String la, int no, boolean ad, int par, String sTit, boolean pub){		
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
		this.story_title = sTit;
		this.publish = pub;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String accessToken = null;
		if (userAccount != null)
			accessToken = AccountManager.get(context).getPassword(userAccount);
		
		// user_id is 0 without an account; otherwise it is parsed from account user data.
		int user_id = userAccount == null ? 0 : Integer.valueOf(AccountManager.get(context).getUserData(userAccount, "user_id"));
		
		// we have a new story
		if (story_id == 0) {
			// A story_id of 0 marks a story not yet on the server; its title is read from the
			// local draft story row and sent to createStory.
			Uri query = Uri.parse("content://com.torravio/localdraftstories/" + local_id);
			Cursor c = context.getContentResolver().query(query, null, null, null, null);
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("title", c.getString(c.getColumnIndex("title")));
				values.put("author_id", user_id);
				
				JSONObject newStories = NetworkUtilities.createStory(context, accessToken, c.getString(c.getColumnIndex("title")));
				try {
					// If the reply lacks story_id, story_id stays 0 and the rows are updated
					// without it.
					story_id = newStories.getInt("story_id");
					values.put("story_id", story_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				query = Uri.parse("content://com.torravio/drafts/"+ local_id);
				// The new server story_id is written to both the drafts and serverdrafts rows for
				// local_id.
				context.getContentResolver().update(query, values, null, null);
				
				query = Uri.parse("content://com.torravio/serverdrafts/"+ String.valueOf(local_id));
				context.getContentResolver().update(query, values, null, null);
			}
			c.close();
		}
		
		// new story
		if (local_id < 1)
		{
			// A local_id below 1 means there is no local story row, so one is inserted under
			// serverdrafts and its _id is read back for the chapter rows below.
			ContentValues vals = new ContentValues();
			vals.put("story_id", story_id);
			vals.put("title", story_title);
			vals.put("first_chapter_title", title);
			vals.put("author_id", user_id);					
			// opening_lines keeps at most the first 200 characters; for example, a 350-character
			// chapter stores characters 0 to 199.
			if (content.length() > 200)
				vals.put("opening_lines", content.substring(0, 200));
			else
				vals.put("opening_lines", content);
			Uri query = Uri.parse("content://com.torravio/serverdrafts/"+ story_id);
			context.getContentResolver().insert(query, vals);
			Cursor c = context.getContentResolver().query(query, null, null, null, null);
			if (c.moveToFirst()) {
				local_id = c.getInt(c.getColumnIndex("_id"));
			}
			c.close();
		}
		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("author_id", user_id);
		
		// This first pass stores the edited text locally before any network call, so it is kept
		// even when offline.
		Uri query = Uri.parse("content://com.torravio/draftchapter/"+ local_id);
		Cursor c = context.getContentResolver().query(query, null, null, null, null);
		
		ContentValues vals = new ContentValues();
		vals.put("story_id", story_id);
		if (c.moveToFirst()) {
			// As in the server pass below, a positive local_id overrides the row's story_sync.
			int localStory = c.getInt(c.getColumnIndex("story_sync"));
			if (local_id > 0)
				localStory = local_id;
			vals.put("story_sync", localStory);
		} else {
			vals.put("story_sync", local_id);
		}
		vals.put("chapter_id", chapter_id);
		try {
			vals.put("parent_id", parentId);
		} catch (Exception e) {
		}
		vals.put("chapter_number", chapterNumber);
		vals.put("title", title);
		vals.put("content", content);
		vals.put("lang", lang);
		vals.put("adult", adult);
		
		Calendar cal = Calendar.getInstance();
		// last_accessed is in whole seconds; for example, 12,345,678 ms becomes 12,345.
		vals.put("last_accessed", cal.getTimeInMillis()/1000);
		values.put("last_accessed", cal.getTimeInMillis()/1000);
		
		query = Uri.parse("content://com.torravio/chapterdrafts/" + local_id);
		// An empty draftchapter result means the chapter row is inserted; otherwise it is updated.
		if (c.getCount() <= 0) {
			context.getContentResolver().insert(query, vals);
		} else {				
			context.getContentResolver().update(query, vals, null, null);
		}
		query = Uri.parse("content://com.torravio/drafts/" + local_id);
		context.getContentResolver().notifyChange(query, null);
		
		c.close();
		JSONObject dchap;
		
		// Offline, the method ends here with the local copy saved and error still false, so no
		// toast appears.
		if (NetworkUtilities.isOnline(context)) {
			try {
				dchap = NetworkUtilities.saveDraft(context, accessToken, story_id, chapter_id, user_id, title, content, lang, chapterNumber, adult, parentId);
			} catch (InvalidResponseException e1) {
				e1.printStackTrace();
				// The early return leaves the local copy from the first pass in place.
				error = true;
				return null;
			} catch (ConnectionException e1) {
				e1.printStackTrace();
				error = true;
				return null;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				error = true;
				return null;
			}
			
			query = Uri.parse("content://com.torravio/draftchapter/"+ local_id);
			// Queried again because the row may have just been inserted above, in which case the
			// server's copy updates it.
			c = context.getContentResolver().query(query, null, null, null, null);
			try {
				ContentValues vals1 = new ContentValues();
				vals1.put("story_id", dchap.getInt("story_id"));
				if (c.moveToFirst()) {
					int localStory = c.getInt(c.getColumnIndex("story_sync"));
					if (local_id > 0)
						localStory = local_id;
					vals1.put("story_sync", localStory);
				} else {
					vals1.put("story_sync", local_id);
				}
				vals1.put("chapter_id", dchap.getInt("id"));
				try {
					// parent_id is optional in the reply; when it is absent, the column is left
					// out.
					vals1.put("parent_id", dchap.getInt("parent_id"));
				} catch (Exception e) {
					// no parent chapter
				}
				vals1.put("owner_id", dchap.getJSONObject("author").getInt("id"));
				vals1.put("chapter_number", dchap.getInt("chapter_number"));
				vals1.put("title", dchap.getString("title"));
				vals1.put("content", dchap.getString("content"));
				vals1.put("lang", dchap.getString("lang"));
				vals1.put("adult", dchap.getBoolean("is_plus_18"));
				vals1.put("story_title", dchap.getString("story_title"));
				
				Calendar calendar = Calendar.getInstance();
				vals1.put("last_accessed", calendar.getTimeInMillis()/1000);
				
				query = Uri.parse("content://com.torravio/chapterdrafts/" + local_id);
				if (c.getCount() <= 0) {
					context.getContentResolver().insert(query, vals1);
				} else {				
					context.getContentResolver().update(query, vals1, null, null);
				}
				query = Uri.parse("content://com.torravio/drafts/" + local_id);
				context.getContentResolver().notifyChange(query, null);
				// Hands the server chapter id and the local ids back to an open NewChapterActivity
				// so its later saves use them.
				if (activity instanceof NewChapterActivity) {
					NewChapterActivity a = ((NewChapterActivity) activity);
					a.local_id = local_id;
					a.local_chapter_id = local_id;
					a.chapter_id = dchap.getInt("id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			c.close();
			
			// Updates last_accessed on the story row only if one exists for story_id.
			query = Uri.parse("content://com.torravio/serverdrafts/"+ story_id);
			c = context.getContentResolver().query(query, null, null, null, null);
			if (c.moveToFirst()) {
				ContentValues vals1 = new ContentValues();
				vals1.put("last_accessed", Calendar.getInstance().getTimeInMillis()/1000);
				context.getContentResolver().update(query, vals1, null, null);
			}
			c.close();
			try {
				// Notifies the whole drafts URI so any list of drafts reloads.
				query = Uri.parse("content://com.torravio/drafts/");
				context.getContentResolver().notifyChange(query, null);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		if (menu != null)
			menu.setActionView(null);
		if (error) {
			Toast.makeText(context, "There was an error saving your draft to the server.", Toast.LENGTH_LONG).show();
		}
		if (publish) {
			Intent intent = new Intent(context, PublishActivity.class);
			Bundle args = new Bundle();
			args.putInt("local_id", local_id);
			args.putInt("story_id", story_id);
			args.putString("story_title", story_title);
			intent.putExtras(args);
			// The current activity, when given, is finished before the publish screen starts from
			// context.
			if (activity != null)
				activity.finish();
			context.startActivity(intent);
		}
    	super.onPostExecute(result);
    }
}
