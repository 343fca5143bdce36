/*
 * Two-way sync of reading history. Local user_history rows changed since the stored sync_time are
 * sent as a JSON array to NetworkUtilities.syncHistory along with that time. Each entry the server
 * returns is then written into story_history by update, falling back to insert. sync_time moves
 * forward only when the server returned at least one entry.
 */
package com.torravio.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorySyncAdapter extends AbstractThreadedSyncAdapter {
 
	private static final String TAG = "HistorySyncAdapter";
	
	/**
	 * Account user-data key for a long marker, stored as a decimal string.
	 */
	private static final String SYNC_MARKER_KEY = "com.melrilia.writers.history";

	private final AccountManager mAccountManager;
	private final Context mContext;
	
	public HistorySyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}
		
    /**
     * Returns 0 when no marker is stored or the value is empty.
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
		
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);        
        Calendar c = Calendar.getInstance();
        // The time is taken in seconds before the upload starts, so rows changed during the sync
        // are still newer than the next since value.
        long updatedCheckTime = c.getTimeInMillis() / 1000;
        // The default of 0 on the first run sends every local row.
        long lastUpdatedCheckTime = preferences.getLong("sync_time", 0);
        
        Uri update_uri = Uri.parse("content://com.torravio.history/user?since=" + lastUpdatedCheckTime);
        
        Cursor seriesCursor = mContext.getContentResolver().query(update_uri, null, null, null, null);        
        
        JSONArray series = new JSONArray(); 
        // Walks every row; a row that fails to convert is logged and left out of the array.
        if (seriesCursor.moveToFirst()) {
        	boolean done = false;
        	while (!done) {
        		JSONObject inSeries = new JSONObject();
        		try {
        			// The local _id is sent as the story_id.
        			inSeries.put("story_id", seriesCursor.getInt(seriesCursor.getColumnIndex("_id")));
        			inSeries.put("last_read", seriesCursor.getInt(seriesCursor.getColumnIndex("last_read")));
        			inSeries.put("last_chapter", seriesCursor.getInt(seriesCursor.getColumnIndex("last_chapter")));
        			inSeries.put("position", seriesCursor.getString(seriesCursor.getColumnIndex("position")));
        			inSeries.put("char_pos", seriesCursor.getInt(seriesCursor.getColumnIndex("char_pos")));
        			
                	series.put(inSeries);
        		} catch (Exception e) { e.printStackTrace(); }
            	
                if (!seriesCursor.moveToNext()) {
                	done = true;
                }
        	}        	        	
        }
        seriesCursor.close();
        
        String access_token = AccountManager.get(mContext).getPassword(account);
        
        JSONArray remoteSeries = null;
        remoteSeries = NetworkUtilities.syncHistory(access_token, series, lastUpdatedCheckTime, mContext);
        // A null reply ends the sync without moving sync_time.
        if (remoteSeries == null) {
        	return;
        }

        for (int i = 0; i < remoteSeries.length(); i++) {
        	try {
				JSONObject remoteS = remoteSeries.getJSONObject(i);
            	ContentValues values = new ContentValues();
            	values.put("story_id", remoteS.getInt("story_id"));
            	values.put("last_read", remoteS.getInt("last_read"));
            	values.put("last_chapter", remoteS.getInt("last_chapter"));
            	values.put("position", remoteS.getString("position"));
            	values.put("char_pos", remoteS.getInt("char_pos"));
            	values.put("user_name", NetworkUtilities.getCurrentAccountName(mContext));
            	
            	// Each story URI is upserted: update first, and insert when no row matched.
            	update_uri = Uri.parse("content://com.torravio.history/story/" + remoteS.getInt("story_id"));
            	
            	int updated = mContext.getContentResolver().update(update_uri, values, null, null); 
            	if (updated < 1) {
            		mContext.getContentResolver().insert(update_uri, values);
            	}            	
        	} catch (JSONException e) {
					e.printStackTrace();				
				}
			}
        // An empty reply leaves sync_time unchanged, so the next sync resends the same window.
        if (remoteSeries.length() > 0) {
	        SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("sync_time", updatedCheckTime);
            editor.commit();
        }
	}

}
