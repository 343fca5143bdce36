/*
 * Pushes locally created drafts to the server, then mirrors the server's draft list into the local
 * provider. Step 1 creates a server story for each local draft of this author that has no
 * story_id, and writes back the returned story and author ids. Step 2 fetches the server drafts.
 * Step 3 compares each story's local last_accessed with the server's modified time: a newer local
 * copy uploads its first chapter, equal times do nothing, and otherwise the story row and its
 * chapter are refreshed from the server. Finally, rows for stories missing from the listing are
 * deleted and drafts observers are notified.
 */
package com.torravio.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torravio.tasks.SaveChapterTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DraftsSyncAdapter extends AbstractThreadedSyncAdapter {
 
	/**
	 * Account user-data key under which a long marker is stored as a decimal string.
	 */
	private static final String SYNC_MARKER_KEY = "com.melrilia.writers.drafts";

	private final AccountManager mAccountManager;
	private final Context mContext;
	
	public DraftsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}
		
    /**
     * Returns the stored marker, or 0 when none is stored or the value is empty; a non-numeric
     * value makes Long.parseLong throw.
     */
    private long getServerSyncMarker(Account account) {    	
    	String markerString = mAccountManager.getUserData(account, SYNC_MARKER_KEY);
    	if (!TextUtils.isEmpty(markerString)) {
    		return Long.parseLong(markerString);
    	}
    	return 0;
    }
    
    private void setServerSyncMarker(Account account, long marker) {
    	mAccountManager.setUserData(account, SYNC_MARKER_KEY, Long.toString(marker));
    }

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
        // The account password holds the access token that every NetworkUtilities call below
        // receives.
        String access_token = AccountManager.get(mContext).getPassword(account);
        String uid = AccountManager.get(mContext).getUserData(account, "user_id");
        Uri update_uri = Uri.parse("content://com.torravio/drafts?author=" + uid);
        // The author query parameter limits the rows to this account's drafts.
        Cursor draftsCursor = mContext.getContentResolver().query(update_uri, null, null, null, null);    	
        if (draftsCursor != null && draftsCursor.getCount() > 0) {
        	// Step 1: Check local DB for new stories that have not been uploaded
        	while (draftsCursor.moveToNext()) {	      	    		
	            try {
	            	int story_id = draftsCursor.getInt(draftsCursor.getColumnIndex("story_id"));
	            	// A story_id below 1 means the draft has no server story yet, so one is
	            	// created from its title.
	            	if (story_id < 1) {	            		
	            		JSONObject story = NetworkUtilities.createStory(mContext, access_token, draftsCursor.getString(draftsCursor.getColumnIndex("title")));
	            		if (story.has("story_id")) {	      	            				
		    				// The row to update is addressed by its local _id, because it has no
		    				// story_id yet.
		    				update_uri = Uri.parse("content://com.torravio/drafts/" + draftsCursor.getInt(draftsCursor.getColumnIndex("_id")));
		    				ContentValues storyValues = new ContentValues();
		    				// A JSON error leaves only the fields read so far in storyValues, and the
		    				// update still runs with them.
		    				try {
		    					storyValues.put("story_id", story.getInt("story_id"));
		    					storyValues.put("author_id", story.getJSONObject("author").getInt("id"));    					
			    				
		    				} catch (JSONException e) { e.printStackTrace(); }
		    				mContext.getContentResolver().update(update_uri, storyValues, null, null);
            	        }
	            	}
	            	
	            } catch (Exception e) { e.printStackTrace(); };	            
        	}
        }
    	
        try {
        	draftsCursor.close();
        } catch (Exception e) { e.printStackTrace(); }
        
        // Step 2: Get all draft stories from the server
        JSONArray server_stories = null;
        // A comma-separated list of every server story id seen in step 3, used at the end to
        // delete local stories that are no longer listed.
        String draft_story_ids = "";
        try {
	        // A null result or a network exception ends the sync here, before step 3 and the
	        // pruning, so local rows stay as they are.
	        server_stories = NetworkUtilities.getDrafts(mContext, access_token, true);
	        if (server_stories == null) {
	        	return;
	        }        
	    } catch (InvalidResponseException e1) {
	    	e1.printStackTrace();
	    	return;
	    } catch (ConnectionException e1) {
	    	e1.printStackTrace();
	    	return;
	    }
        // Step 3: Sync dbase with new info retrieved from server.
		for (int i = 0; i < server_stories.length(); i++) {
			try {
				JSONObject story = server_stories.getJSONObject(i);
				// 3a: Check local stories for modification time
				update_uri = Uri.parse("content://com.torravio/serverdrafts/" + story.getInt("story_id"));
				Cursor story_cursor = mContext.getContentResolver().query(update_uri, null, null, null, null);
				// A comma is placed before every id but the first: ids 5 then 9 give "5,9".
				if (draft_story_ids.length() > 0) {
					draft_story_ids += ",";
				}
				draft_story_ids = draft_story_ids + story.getInt("story_id");
				
                // check local last update time vs. server            	
            	boolean update = false;
            	boolean unchanged = false;
            	if (story_cursor != null && story_cursor.moveToFirst()) {
                	try {
                		// last_accessed is stored in seconds and is converted to milliseconds. The
                		// cast to long happens before the multiply, so 1,700,000,000 seconds
                		// becomes 1,700,000,000,000 rather than overflowing int.
                		long udTime = 1000 * (long)story_cursor.getInt(story_cursor.getColumnIndex("last_accessed"));
    					// The server time is parsed in the device's default time zone.
    					long reTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(story.getString("modified")).getTime();
    					// Example: local 5000 ms against server 4000 ms sets update, so the local
    					// chapter is uploaded. Equal times set unchanged. A newer server time, no
    					// local row, or a parse failure leaves both flags false, which refreshes
    					// the row from the server.
    					if (udTime > reTime) {
    						update = true;
    						unchanged = false;
    					} else if (udTime < reTime) {
    						update = false;
    						unchanged = false;
    					} else {
    						unchanged = true;
    					}
    				} catch (Exception e) { e.printStackTrace(); }
            	}
            	
            	// Both flags false falls through to the else branch, which writes the server data
            	// locally.
            	if (update || unchanged) {
            		if (!unchanged && update) {
            			// 3b: Upload modified local chapters		            			
    	            	update_uri = Uri.parse("content://com.torravio/chapterdrafts/" + story.getInt("id"));
    	            	try {
    	            		story_cursor.close();
    	            	} catch (Exception e) { e.printStackTrace(); }
    	            	story_cursor = mContext.getContentResolver().query(update_uri, null, null, null, null);
    	            	
    	            	// Only the first chapter row returned for that key is handed to
    	            	// SaveChapterTask.
    	            	if (story_cursor.moveToFirst()) {
    	            		SaveChapterTask saveChapterTask = new SaveChapterTask(null, null,
    	            				NetworkUtilities.getCurrentAccount(getContext()), 
    	            				getContext(), story_cursor.getInt(story_cursor.getColumnIndex("_id")), 
    								story_cursor.getInt(story_cursor.getColumnIndex("chapter_id")), 
    								story_cursor.getInt(story_cursor.getColumnIndex("story_id")),
    								story_cursor.getString(story_cursor.getColumnIndex("title")),
    								story_cursor.getString(story_cursor.getColumnIndex("content")),
    								story_cursor.getString(story_cursor.getColumnIndex("lang")),
    								story_cursor.getInt(story_cursor.getColumnIndex("chapter_number")),
    								story_cursor.getInt(story_cursor.getColumnIndex("adult"))==1,
    								story_cursor.getInt(story_cursor.getColumnIndex("parent_id")),
    								story_cursor.getString(story_cursor.getColumnIndex("story_title")),
    								false);
    							saveChapterTask.execute();
    	            	}
    	            	story_cursor.close();
            		} else {
            			// Equal times only close the cursor, and nothing is written.
            			story_cursor.close();
            		}
            	} else {
            		ContentValues values = new ContentValues();
            		values.put("story_id", story.getInt("story_id")); 
					values.put("title", story.getString("story_title"));
					try {
						// The time is stored back in seconds, matching the conversion above. On a
						// parse error, last_accessed is left out of the values.
						values.put("last_accessed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(story.getString("modified")).getTime() / 1000);
					} catch (ParseException e) { e.printStackTrace(); }
					values.put("first_chapter_title", story.getString("title"));
					// A JSON null title is replaced with an empty string.
					if (story.isNull("title")) {
						values.put("first_chapter_title", "");						
					}
					values.put("author_id", story.getJSONObject("author").getInt("id"));
	
					values.put("opening_lines", story.getString("opening_lines"));
					// The row count of the earlier serverdrafts query decides between insert and
					// update.
					if (story_cursor.getCount() <= 0) {
						mContext.getContentResolver().insert(update_uri, values);
					} else {
						mContext.getContentResolver().update(update_uri, values, null, null);
					}
					
					story_cursor.close();
					
	    			// 3b: Get newly added chapters
					story_cursor = mContext.getContentResolver().query(update_uri, null, null, null, null);
					story_cursor.moveToFirst();
					int parent = story_cursor.getInt(story_cursor.getColumnIndex("_id"));
					story_cursor.close();
					JSONObject sChapter = null;
					try {
						
						if (!story.isNull("id")) {
							int cChapter_id = story.getInt("id");
	    					try {
	    						sChapter = NetworkUtilities.getDraftChapter(mContext, story.getInt("story_id"), cChapter_id, access_token);
	    					} catch (InvalidResponseException e) {
	    						e.printStackTrace();
	    						// A network failure for one chapter skips to the next story;
	    						// pruning at the end still runs.
	    						continue;
	    					} catch (ConnectionException e) {
	    						e.printStackTrace();
	    						continue;
	    					}
							update_uri = Uri.parse("content://com.torravio/chapterdrafts/" + sChapter.getInt("id"));
							story_cursor = mContext.getContentResolver().query(update_uri, null, null, null, null);
							values = new ContentValues();
	    					values.put("story_id", sChapter.getInt("story_id"));
	    					values.put("story_sync", parent);
	    					values.put("chapter_id", sChapter.getInt("id"));
	    					try {
	    						// parent_id is optional; if it is absent or non-numeric, it is
	    						// left out of the values.
	    						values.put("parent_id", sChapter.getInt("parent_id"));
	    					} catch (Exception e) {}	    					
	    					values.put("owner_id", sChapter.getJSONObject("author").getInt("id"));
	    					values.put("chapter_number", sChapter.getInt("chapter_number"));
	    					values.put("title", sChapter.getString("title"));
	    					values.put("content", sChapter.getString("content"));
	    					values.put("lang", sChapter.getString("lang"));
	    					// The boolean goes into the adult column, which the upload path reads
	    					// back as adult==1.
	    					values.put("adult", sChapter.getBoolean("is_plus_18"));
	    					values.put("story_title", sChapter.getString("story_title"));
	    					update_uri = Uri.parse("content://com.torravio/draftchapter/" + parent);
	
	    					// Upsert: update first, and insert only when no row was changed.
	    					if (mContext.getContentResolver().update(update_uri, values, null, null) < 1) {
	    						mContext.getContentResolver().insert(update_uri, values);
							}
	    					story_cursor.close();
		    			} else {
		    				update_uri = Uri.parse("content://com.torravio/draftchapter/" + parent);
		    				mContext.getContentResolver().delete(update_uri, null, null);
		    			}					
	    			} catch (ClientProtocolException e) {
	    				e.printStackTrace();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
            	}
            	
			} catch (JSONException e) {
				e.printStackTrace();				
			}
		}
		
		// Clear drafts not in server stories listing
    	update_uri = Uri.parse("content://com.torravio/serverdrafts");
    	if (draft_story_ids.length() > 0) {
    		mContext.getContentResolver().delete(update_uri, "story_id NOT IN (" + draft_story_ids + ")", null);
    	} else {
    		mContext.getContentResolver().delete(update_uri, null, null);
    	}
    	
    	// update the UI
		update_uri = Uri.parse("content://com.torravio/drafts");
		// One notification after all writes lets drafts observers reload once.
		mContext.getContentResolver().notifyChange(update_uri, null);
	}

}
