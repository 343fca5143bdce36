/*
 * When the device is online, this fetches three server lists (deleted stories, deleted chapters
 * and reverted chapters) and removes the matching rows from the local content provider. It then
 * notifies the new, popular and classic story URIs so their observers reload. All of it runs on
 * the background thread, with no result and no UI callback. Each list is fetched in its own try
 * block, so a failed fetch does not stop the later ones, and a bad entry only skips itself.
 */
package com.torravio.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupTasks extends AsyncTask<Void, Void, Void> {
	private Context context;
	
	public StartupTasks(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// When offline nothing runs, not even the change notifications at the end.
		if (NetworkUtilities.isOnline(context)){
			try{
				// The token comes from the context rather than from an account passed in; a null
				// or empty array means there is nothing to delete.
				JSONArray stories = NetworkUtilities.getDeletedStories(NetworkUtilities.getAccessToken(context), context);
				if (stories != null && stories.length()>0){
					for (int i = 0; i<stories.length(); i++){
						try{
							JSONObject story = stories.getJSONObject(i);
							Uri query = Uri.parse("content://com.torravio/stories/" + story.getInt("story_id"));
							context.getContentResolver().delete(query, null, null);
						} catch (JSONException e) {
							// A malformed entry is logged and skipped, and the loop goes on with
							// the next index.
							e.printStackTrace();
						}
					}
				}
			} catch (InvalidResponseException e) {
				e.printStackTrace();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
			
			try{
				// This block catches any Exception, so a runtime failure here still lets the
				// reverted-chapter pass run.
				JSONArray chapters = NetworkUtilities.getDeletedChapters(NetworkUtilities.getAccessToken(context), context);
				if (chapters != null && chapters.length()>0){
					for (int i = 0; i<chapters.length(); i++){
						try{
							JSONObject chapter = chapters.getJSONObject(i);
							Uri query = Uri.parse("content://com.torravio/chapter/" + chapter.getInt("chapter_id"));
							context.getContentResolver().delete(query, null, null);
							// A chapter is keyed by the same id in two tables, so both the chapter
							// row and its chapter-list row are deleted.
							query = Uri.parse("content://com.torravio/chapter-list/" + chapter.getInt("chapter_id"));
							context.getContentResolver().delete(query, null, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){ e.printStackTrace(); }
			
			try{
				JSONArray chapters = NetworkUtilities.getRevertedChapters(NetworkUtilities.getAccessToken(context), context);
				if (chapters != null && chapters.length()>0){
					for (int i = 0; i<chapters.length(); i++){
						try{
							JSONObject chapter = chapters.getJSONObject(i);
							Uri query = Uri.parse("content://com.torravio/chapter/" + chapter.getInt("chapter_id"));
							context.getContentResolver().delete(query, null, null);
							query = Uri.parse("content://com.torravio/chapter-list/" + chapter.getInt("chapter_id"));
							context.getContentResolver().delete(query, null, null);
							// Reverted chapters also lose their row under the reverted URI, on top
							// of the two rows removed for deleted chapters.
							query = Uri.parse("content://com.torravio/reverted/" + chapter.getInt("chapter_id"));
							context.getContentResolver().delete(query, null, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}catch(Exception e){ e.printStackTrace(); }
			
			// These notifications go out whenever the device is online, even if every fetch above
			// failed.
			Uri u = Uri.parse("content://com.torravio/stories/new");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/popular");
			context.getContentResolver().notifyChange(u, null);
			u = Uri.parse("content://com.torravio/stories/classic");
			context.getContentResolver().notifyChange(u, null);

		}
		return null;
	}
}
