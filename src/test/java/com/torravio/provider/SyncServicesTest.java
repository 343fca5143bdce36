/*
 * Exercises the sync adapters and the content provider against the story server. Bookmarks go up
 * and come back through the history authority, and server drafts come down and newer local edits
 * go up through the main authority. Provider URIs for chapter lists, popular stories, bookmarks
 * and server drafts are queried directly. Server data is seeded through NetworkUtilities and
 * device data through DatabaseClient, and each sync runs through Platform.sync before its results
 * are read back.
 */
package com.torravio.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.Platform;
import com.torravio.ServerTest;
import com.torravio.tasks.SaveChapterTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

public class SyncServicesTest extends ServerTest {

	/**
	 * Fails with the uri as its message when the query has no rows; otherwise leaves the cursor on
	 * its first row for the caller to close.
	 */
	private Cursor query(String uri) {
		Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
		assertTrue(uri, c.moveToFirst());
		return c;
	}

	/**
	 * A bookmark as the history sync sends it: position is the text chapter here, char_pos an
	 * offset in the chapter and last_read a time in seconds.
	 */
	private static JSONObject bookmark(int story, int chapter, int charPos, long lastRead) throws Exception {
		return new JSONObject().put("story_id", story).put("last_chapter", chapter).put("position", "chapter")
				.put("char_pos", charPos).put("last_read", lastRead);
	}

	@Test
	public void aBookmarkGoesUpAndOneMadeElsewhereComesBack() throws Exception {
		Account alice = signIn("alice", "alice-pass");
		String token = AccountManager.get(context).getPassword(alice);
		// bob publishes a story, which alice's story list brings in
		String bob = NetworkUtilities.signIn(context, "bob", "bob-pass").getString("access_token");
		int story = NetworkUtilities.createStory(context, bob, "Tide").getInt("story_id");
		int chapter = NetworkUtilities.saveDraft(context, bob, story, 0, 7, "One", "Once upon a time", "eng", 1, false, 0).getInt("id");
		NetworkUtilities.publish(context, bob, story, chapter, "eng", false, 1, 0);
		// Stores the story locally as alice's story list would, so the device knows the story
		// before a bookmark for it is stored.
		DatabaseClient.updateStory(NetworkUtilities.getNewStories(context, token, false, "eng", null).getJSONObject(0), context);

		// alice reads it: the bookmark the reader stores on leaving
		long now = System.currentTimeMillis() / 1000;
		DatabaseClient.updateBookmark(bookmark(story, chapter, 120, now).put("user_name", "alice"), context);
		Platform.sync(context, "com.torravio.history", alice);
		// Sending an empty list reads back what the server holds, here only the bookmark the sync
		// just sent.
		JSONArray onServer = NetworkUtilities.syncHistory(token, new JSONArray(), 0, context);
		assertEquals(1, onServer.length());
		assertEquals(120, onServer.getJSONObject(0).getInt("char_pos"));
		assertEquals(chapter, onServer.getJSONObject(0).getInt("last_chapter"));

		// she reads on on another device; the next sync brings that bookmark here
		NetworkUtilities.syncHistory(token, new JSONArray().put(bookmark(story, chapter, 480, now + 10)), 0, context);
		Platform.sync(context, "com.torravio.history", alice);
		Cursor history = query("content://com.torravio.history/user");
		// The history row's _id is the story id, and its account column holds the user the
		// bookmark belongs to.
		assertEquals(story, history.getInt(history.getColumnIndex("_id")));
		assertEquals(480, history.getInt(history.getColumnIndex("char_pos")));
		assertEquals(now + 10, history.getLong(history.getColumnIndex("last_read")));
		assertEquals("alice", history.getString(history.getColumnIndex("account")));
		history.close();
	}

	@Test
	public void aServerDraftComesDownAndANewerLocalOneGoesUp() throws Exception {
		final Account alice = signIn("alice", "alice-pass");
		final String token = AccountManager.get(context).getPassword(alice);
		// a draft alice wrote on another device
		final int story = NetworkUtilities.createStory(context, token, "Harbour").getInt("story_id");
		// The draft is saved on the server only; the first sync is what brings it to the device.
		final int chapter = NetworkUtilities.saveDraft(context, token, story, 0, 5, "Chapter one", "Draft text", "eng", 1, false, 0).getInt("id");
		final long savedAt = System.currentTimeMillis() / 1000;

		Platform.sync(context, "com.torravio", alice);
		// Drafts filtered by author 5, alice's user id, name the story and its first chapter; the
		// row's _id is the local draft id used below.
		Cursor drafts = query("content://com.torravio/drafts?author=5");
		assertEquals("Harbour", drafts.getString(drafts.getColumnIndex("title")));
		assertEquals("Chapter one", drafts.getString(drafts.getColumnIndex("first_chapter_title")));
		int localId = drafts.getInt(drafts.getColumnIndex("_id"));
		drafts.close();
		Cursor draft = query("content://com.torravio/drafts/" + localId);
		assertEquals(chapter, draft.getInt(draft.getColumnIndex("chapter_id")));
		assertEquals("Draft text", draft.getString(draft.getColumnIndex("content")));
		draft.close();

		// a later edit saved while offline, as the editor saves it
		waitFor(() -> System.currentTimeMillis() / 1000 > savedAt);
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager connectivity = shadowOf(manager);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// With no active network the save task keeps the edit locally without reaching the server,
		// as the content check below confirms.
		connectivity.setActiveNetworkInfo(null);
		final SaveChapterTask save = new SaveChapterTask(null, null, alice, context, localId, chapter, story,
				"Chapter one", "Edited offline", "eng", 1, false, 0, "Harbour", false);
		save.execute();
		waitFor(() -> save.getStatus() == AsyncTask.Status.FINISHED);
		// The network is restored before the sync, which then uploads the newer local text.
		connectivity.setActiveNetworkInfo(online);
		assertEquals("Draft text", NetworkUtilities.getDraftChapter(context, story, chapter, token).getString("content"));

		Platform.sync(context, "com.torravio", alice);
		// The upload is awaited by polling rather than checked once.
		waitFor(() -> "Edited offline".equals(NetworkUtilities.getDraftChapter(context, story, chapter, token).getString("content")));
	}

	@Test
	public void aStoryKnownByItsStoryIdIsListedWithItsFirstChapterAndTheMostLikedComesFirst() throws Exception {
		// Two stories with 4 and 8 likes and first chapters 11 and 12.
		for (int story = 1; story <= 2; story++)
			DatabaseClient.updateStory(new JSONObject().put("story_id", story).put("title", "Tale " + story)
					.put("adult_content", false).put("first_chapter_id", 10 + story).put("first_chapter_title", "One")
					.put("opening_lines", "Once").put("lang", "eng").put("likes", story * 4)
					.put("author", new JSONObject().put("id", 5)), context);
		// Chapter 12 is story 2's first chapter, so the chapter-list row maps it back to story 2
		// and its title.
		Cursor row = query("content://com.torravio/chapter-list/12");
		assertEquals(2, row.getInt(row.getColumnIndex("story_id")));
		assertEquals("Tale 2", row.getString(row.getColumnIndex("story_title")));
		row.close();
		// Popular stories come most liked first, so the first row is story 2 with 8 likes.
		Cursor popular = query("content://com.torravio/stories/popular");
		assertEquals(8, popular.getInt(popular.getColumnIndex("likes")));
		popular.close();
	}

	@Test
	public void aStorysBookmarkIsReadAndDeletedByItsStoryIdAndTheDraftsStay() throws Exception {
		ContentValues draft = new ContentValues();
		draft.put("story_id", 7);
		draft.put("title", "Harbour");
		// A server draft for story 7, stored to show that deleting the bookmark leaves it alone.
		context.getContentResolver().insert(Uri.parse("content://com.torravio/serverdrafts/7"), draft);
		// The bookmark is deleted through each of the two URIs that address it by story id, and is
		// stored again before each pass.
		for (String uri : new String[] { "content://com.torravio/bookmark/7", "content://com.torravio.history/story/7" }) {
			DatabaseClient.updateBookmark(bookmark(7, 3, 40, 1000), context);
			Cursor mark = query("content://com.torravio.history/story/7");
			assertEquals(40, mark.getInt(mark.getColumnIndex("char_pos")));
			mark.close();
			// Each delete reports one row, and the bookmark URI then finds none.
			assertEquals(uri, 1, context.getContentResolver().delete(Uri.parse(uri), null, null));
			mark = context.getContentResolver().query(Uri.parse("content://com.torravio/bookmark/7"), null, null, null, null);
			assertEquals(uri, 0, mark.getCount());
			mark.close();
		}
		// query fails if the server draft row for story 7 is gone.
		query("content://com.torravio/serverdrafts/7").close();
	}
}
