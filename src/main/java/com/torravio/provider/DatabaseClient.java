package com.torravio.provider;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseClient {

	/**
	 * A single static instance is reused by callers instead of allocating one per call.
	 */
	protected static final GetTableAndWhereOutParameter sGetTableAndWhereParam =
			new GetTableAndWhereOutParameter();


	/** Update local user database with information from the server
	 * 
	 * @param author
	 * @param context
	 * @param account
	 */

	public static void updateAuthor (JSONObject author, Context context, String account) {
		// Every author field is optional except an id; missing fields are simply not written.
		ContentValues user_values = new ContentValues();
		try {
			// Prefer "name" and fall back to "username"; with neither, the row gets no user_name.
			user_values.put("user_name", author.getString("name") );		
		} catch (JSONException e) {
			try {
				user_values.put("user_name", author.getString("username") );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		try {
			user_values.put("biog", author.getString("biog") );
		} catch (JSONException e) {
		}
		try {
			user_values.put("avatar", author.getString("avatar") );
		} catch (JSONException e) {
		}
		int user_id = 0;
		// prefer "user_id", fall back to "id"; without either the author cannot be stored
		try {	
			user_id = author.getInt("user_id");
			user_values.put("id", user_id);
		} catch (JSONException e) {
			try {
				user_id = author.getInt("id");
				user_values.put("id", user_id);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
		}
		//update likes - nested in the "likes" object
		try {
			// Both the total "likes" and the "liked" count come from the nested "likes" object,
			// not the top level.
			JSONObject likes_obj = author.getJSONObject("likes");
			user_values.put("likes", likes_obj.getInt("likes")); 
		}
		catch (JSONException e) {
		};
		try {
			user_values.put("weekly_likes", author.getInt("weekly_likes"));
		}
		catch (JSONException e) {
		};
		try {
			JSONObject likes_obj = author.getJSONObject("likes");
			user_values.put("liked", likes_obj.getInt("liked")); 
		}
		catch (Exception e) {
		};

		//update following counter if available
		try {
			user_values.put("following", author.getInt("following")); 
		}
		catch (Exception e) {
		};
		try {
			user_values.put("joined", author.getString("joined")); 
		}
		catch (Exception e) {
		};
		//update follower counters if available
		try {
			user_values.put("followers", author.getInt("followers")); 
		}
		catch (Exception e) {
		};		
		try {
			user_values.put("chapters", author.getInt("chapters_started")); 
		}
		catch (Exception e) {
		};		
		try {
			user_values.put("books", author.getInt("stories_started")); 
		}
		catch (Exception e) {
		};		
		String userWhere = "id = ?";
		String[] userWhereClause = {String.valueOf(user_id)};
		Uri useruri = Uri.parse("content://com.torravio/users/"+user_id);
		// Upsert by id: update first, insert only when no row matched, so repeated calls never
		// duplicate a user.
		int rows = context.getContentResolver().update(useruri,
				user_values, userWhere, userWhereClause);
		if (rows < 1){
			context.getContentResolver().insert(useruri, user_values);
		}
		// update user following list
		if (author.has("am_following")) {
			if (author.optBoolean("am_following") == true) {
				updateFollowing(NetworkUtilities.getCurrentAccount(context), user_id, context);
			}
		}
	}


	/** Update a bookmark in the local database
	 * 
	 * @param bookmark
	 * @param context
	 */
	public static void updateBookmark(JSONObject bookmark, Context context){
		if (bookmark == null) return;
		// Any missing bookmark field aborts the whole bookmark, so partial bookmarks are never
		// stored.
		try {
			ContentValues values = new ContentValues();
			values.put("story_id", bookmark.getInt("story_id"));
			values.put("last_read", bookmark.getInt("last_read"));
			values.put("last_chapter", bookmark.getInt("last_chapter"));
			values.put("position", bookmark.getString("position"));
			values.put("char_pos", bookmark.getInt("char_pos"));
			values.put("user_name", NetworkUtilities.getCurrentAccountName(context));
			Uri uri = Uri.parse("content://com.torravio.history/story/"+bookmark.getInt("story_id"));
			int rows = context.getContentResolver().update(uri, values, null, null);
			if (rows < 1) {
				//no existing bookmark in the database - insert row
				context.getContentResolver().insert(uri, values);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/** Update a local chapter database with a chapter from the server.
	 * 
	 * @param chapter
	 * @param context
	 */

	public static void updateChapter(JSONObject chapter, Context context) {
		// A missing required field ends collection there, but the writes below still run with what
		// was gathered.
		if (chapter == null) return;
		ContentValues values = new ContentValues();
		try {
			values.put("id", chapter.getInt("id"));
			values.put("story_id", chapter.getInt("story_id"));
			try {
				// parent_id is optional; a top-level chapter without it still gets stored.
				values.put("parent_id", chapter.getInt("parent_id"));
			}
			catch (JSONException e) {
			};
			values.put("owner_id", chapter.getJSONObject("author").getInt("id"));
			values.put("chapter_number", chapter.getInt("chapter_number"));
			values.put("title", chapter.getString("title"));
			values.put("content", chapter.getString("content"));
			values.put("art", chapter.getString("cover_art"));
			values.put("lang", chapter.getString("lang"));
			
			values.put("likes", chapter.getInt("likes"));
			values.put("favs", chapter.getInt("favourite"));
			values.put("open", chapter.getBoolean("closed"));
			values.put("comments", chapter.getInt("comments"));

			values.put("story_title", chapter.getString("story_title"));
			
			try {
			values.put("unpublishable", chapter.getBoolean("unpublishable"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stored in seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
			values.put("last_accessed", Calendar.getInstance().getTimeInMillis()/1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//save a copy in the normal table
		Uri uri = Uri.parse("content://com.torravio/chapter/"+values.get("id"));				
		// update record in database
		int rows = context.getContentResolver().update(uri, values, null, null);
		if (rows < 1){
			//no existing chapter in the database - insert row
			context.getContentResolver().insert(uri, values);
		}

		//also save a copy in with the full content removed for the list
		//harvest and handle the opening lines
		try {
			// substring throws when content is shorter than 200 chars, so the catch stores it
			// whole. E.g. 150 chars is kept whole, 500 chars is cut to 200. Null content also
			// lands in the catch and stores null.
			values.put("opening_lines", values.getAsString("content").substring(0, 200)); //max length 200
		} catch (Exception e) {
			values.put("opening_lines", values.getAsString("content")); //less than max length
		}
		// These columns belong to the full chapter table only and must not reach the chapter-list
		// row.
		values.remove("content");
		values.remove("art");
		values.remove("open");
		values.remove("comments");
		values.remove("unpublishable");
		try {
			values.put("cover_art", chapter.getString("cover_art"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			// Only the first genre becomes the list category; no genre leaves it unset.
			values.put("category", chapter.getJSONArray("genre").getJSONObject(0).getInt("id"));
		} catch (Exception e) {
			//category not present
		}

		uri = Uri.parse("content://com.torravio/chapter-list/"+values.get("id"));
		// update record in database
		rows = context.getContentResolver().update(uri, values, null, null);
		if (rows < 1){
			//no existing chapter in the database - insert row
			context.getContentResolver().insert(uri, values);
		}

		//update author
		try {
			JSONObject author = chapter.getJSONObject("author");
			updateAuthor(author, context, NetworkUtilities.getCurrentAccountName(context));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//update like status
		try {
			// optBoolean defaults to false, so an absent flag deletes any cached like for this
			// chapter.
			updateLike(chapter.getInt("id"), chapter.optBoolean("i_like", false), context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//update favourite status
		try {
			// Same as likes: an absent flag clears the cached favourite.
			updateFavourite(chapter.getInt("id"), chapter.optBoolean("i_favourite", false), context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
	};





	/** Update the local chapter-list copy for a chapter from the server.
	 * 
	 * @param chapter
	 * @param context
	 */
	public static void updateChapterList(JSONObject chapter, Context context){
		// Fills only the chapter-list table; the full chapter table is left untouched.
		if (chapter == null) return;
		ContentValues values = new ContentValues();
		try {
			values.put("id", chapter.getInt("id"));
			values.put("story_id", chapter.getInt("story_id"));
			try {
				values.put("parent_id", chapter.getInt("parent_id"));
			}
			catch (JSONException e) {
			};
			values.put("owner_id", chapter.getJSONObject("author").getInt("id"));
			values.put("chapter_number", chapter.getInt("chapter_number"));
			values.put("title", chapter.getString("title"));
			try {
				// Server timestamps are read as London local time and stored as epoch seconds; a
				// parse failure leaves the column unset.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
				String dateCreated = chapter.getString("date_created");
				values.put("date_created", sdf.parse(dateCreated).getTime()/1000);
			} catch (Exception e) {} // not essential to have
			values.put("opening_lines", chapter.getString("opening_lines"));
			values.put("lang", chapter.getString("lang"));
			values.put("likes", chapter.getInt("likes"));
			values.put("cover_art", chapter.getString("cover_art"));
			try {
				values.put("category", chapter.getJSONArray("genre").getJSONObject(0).getInt("id"));
			} catch (Exception e) {
				//category not present
			}
			values.put("story_title", chapter.getString("story_title"));
			values.put("last_accessed", Calendar.getInstance().getTimeInMillis()/1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.parse("content://com.torravio/chapter-list/"+values.get("id"));
		//update record in database
		int rows = context.getContentResolver().update(uri, values, null, null);
		if (rows < 1) {
			//no existing record in the database - insert
			context.getContentResolver().insert(uri, values);
		}
	}





	/** Collect the values of a draft chapter; nothing is written to the database.
	 * 
	 * @param draft
	 * @param context
	 */
	public static void updateDraftStory(JSONObject draft, Context context, String account) {
		// Each field is optional and read independently, so one missing key does not drop the
		// others.
		ContentValues values = new ContentValues();
		try {
			values.put("chapter_id", draft.getInt("id"));
		} catch (JSONException e) {
		}
		try {
			values.put("story_id", draft.getInt("story_id"));
		} catch (JSONException e) {
		}
		try {
			values.put("parent_id", draft.getInt("parent_id"));
		} catch (JSONException e) {
		}
		try {
			values.put("owner_id", draft.getJSONObject("author").getInt("id"));
		} catch (JSONException e) {
		}
		try {
			values.put("chapter_number", draft.getInt("chapter_number"));
		} catch (JSONException e) {
		}
		try {
			values.put("title", draft.getString("title"));
		} catch (JSONException e) {
		}
		try {
			values.put("lang", draft.getString("lang"));
		} catch (JSONException e) {
		}
		try {
			values.put("story_title", draft.getString("story_title"));
		} catch (JSONException e) {
		}
		
	};



	/** updating the 'like' cache for a given chapter
	 * 
	 * @param chapter_id
	 * @param like
	 * @param context
	 */
	public static void updateLike(int chapter_id, boolean like, Context context) {
		// Like cache: a row exists only while the chapter is liked; true upserts it, false deletes
		// it.
		ContentValues values = new ContentValues();
		values.put("account", NetworkUtilities.getCurrentAccountName(context));
		values.put("chapter_id", chapter_id);
		Uri uri = Uri.parse("content://com.torravio/like/"+chapter_id);
		if (like) {
			int rows = context.getContentResolver().update(uri, values, null, null);
			if (rows < 1 ) {
				context.getContentResolver().insert(uri, values);
			}
		}
		else {
			context.getContentResolver().delete(uri, null, null);
		}
	}


	/** updating the 'favorite' cache for a given chapter
	 * 
	 * @param chapter_id
	 * @param favourite
	 * @param context
	 */

	public static void updateFavourite(int chapter_id, boolean favourite, Context context) {
		// Favourite cache follows the same rule as likes: a row exists only while favourited.
		ContentValues values = new ContentValues();
		values.put("account", NetworkUtilities.getCurrentAccountName(context));
		values.put("chapter_id", chapter_id);
		Uri uri = Uri.parse("content://com.torravio/favourite/"+chapter_id);
		if (favourite) {
			int rows = context.getContentResolver().update(uri, values, null, null);
			if (rows < 1 ) {
				context.getContentResolver().insert(uri, values);
			}
		}
		else {
			context.getContentResolver().delete(uri, null, null);
		}	
	}


	/** Record a follower of the user in the local database
	 * 
	 * @param account
	 * @param user_id
	 * @param context
	 */
	public static void updateFollower(Account account, int user_id, Context context) {
		ContentValues values = new ContentValues();
		values.put("account", account.name);
		values.put("follower_id", user_id);
		Uri uri = Uri.parse("content://com.torravio/followers");
		// Keyed by account plus follower id, so repeated calls update rather than duplicate.
		String[] whereClause = {account.name, String.valueOf(user_id)};
		int rows = context.getContentResolver().update(uri, values, "account=? AND follower_id = ?", whereClause);
		if (rows < 1 ) {
			context.getContentResolver().insert(uri, values);
		}

	}


	/** Updates the state of the 'following' list in the database
	 * 
	 * @param account
	 * @param user_id
	 * @param context
	 */

	public static void updateFollowing(Account account, int user_id, Context context) {
		ContentValues values = new ContentValues();
		values.put("user_account", account.name);
		values.put("following_id", user_id);
		Uri uri = Uri.parse("content://com.torravio/following");
		// Keyed by account plus followed user id; update first, insert only when nothing matched.
		String[] whereClause = {account.name, String.valueOf(user_id)};
		int rows = context.getContentResolver().update(uri, values, "user_account=? AND following_id = ?", whereClause);
		if (rows < 1 ) {
			context.getContentResolver().insert(uri, values);
		}
	}




	/**  Update story record in database. 
	 * 
	 * @param story
	 * @param context
	 */
	public static void updateStory(JSONObject story, Context context) {
		// Prefers "story_id" over "id"; with neither, nothing at all is written.
		int id = 0;
		ContentValues storyValues = new ContentValues();
		try {
			storyValues.put("_id", story.getInt("story_id"));
			id = story.getInt("story_id");
		} catch (JSONException e2) {
			// story_id is not there, so try "id" instead
			try {
				storyValues.put("_id", story.getInt("id"));
				id = story.getInt("id");
			} catch (JSONException e) {
				e2.printStackTrace();
				return;
			}
		}
		// Title prefers "story_title" and falls back to "title".
		try {
			storyValues.put("title", story.getString("story_title"));
		} catch (JSONException e) {
			try {
				storyValues.put("title", story.getString("title"));
			}

			catch (JSONException e1){};
		};
		try {
			storyValues.put("lang", story.getString("lang"));
		} catch (Exception  e) {};
		try {
			storyValues.put("adult_content", story.getBoolean("adult_content"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			storyValues.put("editors_pick", story.getBoolean("editors_pick"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			storyValues.put("first_chapter_id", story.getInt("first_chapter_id"));
		} catch (Exception e) {};
		try {
			storyValues.put("first_chapter_title",story.getString("first_chapter_title"));
		} catch (Exception e) {};
		try {
			storyValues.put("classic", story.getBoolean("classic"));
		} catch (Exception e) {};
		try {
			storyValues.put("opening_lines", story.getString("opening_lines"));
		} catch (Exception e) {};
		try {
			storyValues.put("cover_art", story.getString("cover_art"));
		} catch (Exception e) {};
		try {
			storyValues.put("author_id",  story.getJSONObject("author").getInt("id"));
		} catch (Exception e) {};
		try {
			storyValues.put("likes", story.getInt("likes") );
		} catch (Exception e) {};
		try {
			storyValues.put("favs", story.getInt("favs_number") );
		} catch (Exception e) {};
		try {
			storyValues.put("chapter_count", story.getInt("chapter_count"));
		} catch (Exception e) {};
		// Only the first two genres are kept; a shorter array leaves the later columns unset.
		if (story.has("genre")) {
			JSONArray genre = story.optJSONArray("genre");
			try {
				storyValues.put("genre_1", genre.getJSONObject(0).getInt("id"));
			} catch (Exception e) {};
			try {
				storyValues.put("genre_2", genre.getJSONObject(1).getInt("id"));
			} catch (Exception e) {};
		}
		storyValues.put("last_accessed", Calendar.getInstance().getTimeInMillis()/1000);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
			String dateCreated = story.getString("date_created");
			storyValues.put("date_created", sdf.parse(dateCreated).getTime()/1000);
		} catch (Exception e) {} // not essential to have

		//check if the database table contains the record
		Uri uri = Uri.parse("content://com.torravio/stories/"+id);
		// Existence is checked with a query, because inserts go to the collection URI rather than
		// the item URI.
		Cursor data = context.getContentResolver().query(uri, null,null,null,null);
		int rows = 0;
		if (data != null) {
			rows = data.getCount();
			data.close();
			if (rows > 0) {
				rows = context.getContentResolver().update(uri, storyValues, null, null);
			}
			else {
				uri = Uri.parse("content://com.torravio/stories");
				context.getContentResolver().insert(uri, storyValues);
			}
		}
		else {
			uri = Uri.parse("content://com.torravio/stories");
			context.getContentResolver().insert(uri, storyValues);
		}

		// update bookmark if present
		if (story.has("bookmark")) {
			// The bookmark is written after the story row.
			updateBookmark(story.optJSONObject("bookmark"), context);
		}


		ContentValues new_values = new ContentValues();
		// A first-chapter list entry is derived from the story; a missing field stops filling it
		// here, and the write below still runs.
		try { //save the first chapter in the chapter list
			new_values.put("id", story.getInt("first_chapter_id"));
			// The story id found above, whichever key carried it.
			new_values.put("story_id", id);
			new_values.put("owner_id", story.getJSONObject("author").getInt("id"));
			// Always chapter 1, because this row describes the story's first chapter.
			new_values.put("chapter_number", 1);
			new_values.put("title", story.getString("first_chapter_title"));
			new_values.put("opening_lines", story.getString("opening_lines"));
			new_values.put("lang", story.getString("lang"));
			new_values.put("likes", story.getInt("likes"));
			try {
				new_values.put("favs", story.getInt("favourite"));
			}
			catch  (Exception e) {
			}
			new_values.put("story_title", story.getString("title"));
			new_values.put("last_accessed", Calendar.getInstance().getTimeInMillis()/1000);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		uri = Uri.parse("content://com.torravio/chapter-list/"+new_values.get("id"));
		// Errors from this secondary write are swallowed so they cannot undo the story update.
		try {
			//Check if a record needs to be updated or inserted
			rows = context.getContentResolver().update(uri, new_values, null, null);
			if (rows < 1) { 
				//record does not exist in the database... insert row
				context.getContentResolver().insert(uri, new_values);
			}
		} catch (Exception e) {
		}
	}

	/**
     * Holds a table name and a where clause.
     */
    protected static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
    }
}
