/*
 * Drives the story writer screens against the story server: a new story is titled, its first
 * chapter typed, saved as a draft and published. Each check is made both on the screen and through
 * NetworkUtilities calls to the server. Each screen is started from the intent the previous one
 * started, so the tests follow the app's own path from the main screen's compose item to the
 * title, writer and publish screens. A refusal is recognised by a showing dialog and no next
 * screen. Local drafts are checked with provider queries by the writer's local id.
 */
package com.torravio;

import static com.torravio.TestApp.click;
import static com.torravio.TestApp.next;
import static com.torravio.TestApp.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrilia.writers.R;
import com.torravio.provider.DraftsSyncAdapter;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WriterTest extends ServerTest {

	/**
	 * Long enough for the writer to accept as chapter content, while its first 249 characters are
	 * refused in the titles test.
	 */
	private static final String TEXT = new String(new char[25]).replace("\0", "Rain fell. "); // 275 characters

	/**
	 * Sets the field's text directly, as typing would leave it, without key events.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types the text and clicks the item: a dialog, and no next screen, tell it was refused. */
	private static void assertRefused(Activity a, int field, String text, int item) {
		type(a, field, text);
		click(a, item);
		// The refusal is read from the latest dialog Robolectric recorded, cast to AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // it closes, so a later refusal can't pass on it
		// No next screen shows the click did not go on to the following step.
		assertNull(next(a));
	}

	/** The story title step, then the writer the task goes on to. */
	private Intent titled(final NewStoryActivity story, String title) throws Exception {
		type(story, R.id.et_story_title, title);
		click(story, R.id.menu_story_next);
		// Moving on does not happen at once: the title screen finishes later, so the writer intent
		// is read only after that.
		waitFor(() -> story.isFinishing());
		Intent writer = next(story);
		// Fails here if the title step started some other screen.
		assertEquals(NewChapterActivity.class.getName(), writer.getComponent().getClassName());
		return writer;
	}

	private JSONArray serverDrafts() throws Exception {
		// Signs alice in for a fresh token on each call, independent of any account on the device;
		// the tests read the first draft listed.
		return NetworkUtilities.getDrafts(context, TestApp.token(context, "alice"), true);
	}

	@Test
	public void aNewStoryIsWrittenSavedAndPublished() throws Exception {
		signIn("alice", "alice-pass");
		// The main screen is built but not made visible; only its menu is used, and the intent its
		// compose item starts opens the title screen.
		TorraVioActivity main = Robolectric.buildActivity(TorraVioActivity.class).setup().get();
		click(main, R.id.menu_compose);
		NewStoryActivity story = start(NewStoryActivity.class, next(main));

		// The surrounding spaces check that the title is trimmed before it is sent on.
		Intent writerIntent = titled(story, "  Night Train ");
		assertEquals("Night Train", writerIntent.getStringExtra("story_title"));
		int storyId = writerIntent.getIntExtra("story_id", 0);
		// After the title step the server already lists the story as a draft, before any chapter
		// is saved.
		assertEquals("Night Train", serverDrafts().getJSONObject(0).getString("story_title"));

		final NewChapterActivity writer = start(NewChapterActivity.class, writerIntent);
		type(writer, R.id.et_chap_title, "Platform Nine");
		type(writer, R.id.et_chap_content, TEXT);
		click(writer, R.id.menu_save_chapter);
		waitFor(() -> writer.chapter_id > 0 && "Night Train".equals(writer.story_title)); // saved and reloaded
		// The draft on the server must carry the story id from the title step and the chapter id
		// the writer now holds.
		JSONObject draft = serverDrafts().getJSONObject(0);
		assertEquals(storyId, draft.getInt("story_id"));
		assertEquals(writer.chapter_id, draft.getInt("id"));
		assertEquals("Platform Nine", draft.getString("title"));

		// Publishing from the writer does not publish yet: it finishes the writer and opens the
		// publish screen with the story title.
		click(writer, R.id.menu_publish_chapter);
		waitFor(() -> writer.isFinishing());
		Intent publishIntent = next(writer);
		assertEquals(PublishActivity.class.getName(), publishIntent.getComponent().getClassName());
		assertEquals("Night Train", publishIntent.getStringExtra("story_title"));

		final PublishActivity publish = start(PublishActivity.class, publishIntent);
		waitFor(() -> !publish.getSupportLoaderManager().hasRunningLoaders()); // the draft is loaded
		((Spinner) publish.findViewById(R.id.spinLang)).setSelection(1); // Français
		((Spinner) publish.findViewById(R.id.cat_a_spinner)).setSelection(4); // Mystery
		((Spinner) publish.findViewById(R.id.cat_b_spinner)).setSelection(10); // Fantasy
		((CheckBox) publish.findViewById(R.id.chk_adult)).setChecked(true);
		waitFor(() -> true); // the spinners report their choice
		click(publish, R.id.menu_publish_chapter);
		waitFor(() -> publish.isFinishing());

		// Asking for French stories with adult content allowed finds exactly this one, since the
		// language spinner and adult box set above decide where it is listed.
		JSONArray fresh = NetworkUtilities.getNewStories(context, null, true, "fre", "5");
		assertEquals(1, fresh.length());
		JSONObject shown = fresh.getJSONObject(0);
		assertEquals("Night Train", shown.getString("story_title"));
		assertEquals("Platform Nine", shown.getString("first_chapter_title"));
		// The first chapter is stored as chapter number 1.
		assertEquals(1, NetworkUtilities.getChapter(shown.getInt("first_chapter_id"), null, context).getInt("chapter_number"));
		// The same query with adult stories left out finds nothing, so the adult box reached the
		// server.
		assertEquals(0, NetworkUtilities.getNewStories(context, null, false, "fre", "").length()); // adult
	}

	@Test
	public void titlesAreCheckedAndADeletedDraftIsGoneHereAndOnTheServer() throws Exception {
		Account account = signIn("alice", "alice-pass");
		// Started directly with an empty extras bundle, not through the main screen's compose
		// item.
		NewStoryActivity story = start(NewStoryActivity.class, new Intent(context, NewStoryActivity.class).putExtras(new Bundle()));
		// A blank title and a 51-character title are both refused, while the 50-character title
		// below is accepted, so 50 characters is the longest allowed.
		assertRefused(story, R.id.et_story_title, "   ", R.id.menu_story_next);
		assertRefused(story, R.id.et_story_title, "A title that goes on for fifty-one characters, yes!", R.id.menu_story_next);
		final NewChapterActivity writer = start(NewChapterActivity.class, titled(story, "A title that goes on for exactly fifty characters."));

		// Content is typed first, so each refusal below comes only from the field under test.
		type(writer, R.id.et_chap_content, TEXT);
		// An empty chapter title and a 51-character one are refused, as with story titles.
		assertRefused(writer, R.id.et_chap_title, "", R.id.menu_publish_chapter);
		assertRefused(writer, R.id.et_chap_title, "A chapter title which is fifty-one characters long!", R.id.menu_publish_chapter);
		// A valid chapter title, then 249 characters of content, which is refused as too short
		// although TEXT's 275 pass.
		type(writer, R.id.et_chap_title, "Too short");
		assertRefused(writer, R.id.et_chap_content, TEXT.substring(0, 249), R.id.menu_publish_chapter);

		click(writer, R.id.menu_save_chapter);
		waitFor(() -> writer.chapter_id > 0);
		settle(); // the save stamps the local draft after it has the chapter's id
		// The local draft is addressed by the writer's local_id in the provider's drafts path.
		final Uri local = Uri.parse("content://com.torravio/drafts/" + writer.local_id);
		assertEquals(1, count(local));
		final long saved = System.currentTimeMillis() / 1000;
		waitFor(() -> System.currentTimeMillis() / 1000 > saved); // the drafts sync compares times by the second
		// Deleting asks for confirmation; the positive button confirms, and the writer then
		// finishes.
		click(writer, R.id.menu_chapter_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> writer.isFinishing());
		// The server still lists the story's draft entry, but its chapter id is now null.
		assertTrue(serverDrafts().getJSONObject(0).isNull("id"));
		// the drafts sync, as the system runs it for the account, brings the deletion home
		new DraftsSyncAdapter(context, true).onPerformSync(account, new Bundle(), "com.torravio", null, new SyncResult());
		// After the sync, a query by the local id finds no rows.
		assertEquals(0, count(local));
	}

	@Test
	public void withNoAccountTheDraftIsKeptHereAndTheServersRefusalShown() throws Exception {
		// No account is signed in for this test, so the server refuses both the save and the
		// publish.
		final String refused = "There was an error saving your draft to the server.";
		NewStoryActivity story = start(NewStoryActivity.class, new Intent(context, NewStoryActivity.class).putExtras(new Bundle()));
		// The title step still leads to the writer with no account.
		final NewChapterActivity writer = start(NewChapterActivity.class, titled(story, "Far From Home"));
		type(writer, R.id.et_chap_title, "Lost Signal");
		type(writer, R.id.et_chap_content, TEXT);
		click(writer, R.id.menu_save_chapter);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// Despite the refusal, the chapter is kept in the provider's draftchapter table under the
		// writer's local id.
		Cursor c = context.getContentResolver().query(Uri.parse("content://com.torravio/draftchapter/" + writer.local_id), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Lost Signal", c.getString(c.getColumnIndex("title")));
		c.close();

		click(writer, R.id.menu_publish_chapter);
		waitFor(() -> writer.isFinishing());
		final PublishActivity publish = start(PublishActivity.class, next(writer));
		waitFor(() -> !publish.getSupportLoaderManager().hasRunningLoaders());
		// Clearing the recorded toasts makes the wait below see only the publish screen's own
		// refusal, not the one left from saving.
		ShadowToast.reset();
		click(publish, R.id.menu_publish_chapter);
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// The publish screen stays open after the refusal.
		assertFalse(publish.isFinishing());
	}

	/**
	 * Counts the rows the provider returns for the uri, closing the cursor before returning.
	 */
	private int count(Uri uri) {
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
