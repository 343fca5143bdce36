package com.torravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.melrilia.writers.R;
import com.torravio.fragment.StoryDetailFragment;
import com.torravio.listview.ChapterCursorAdapter;
import com.torravio.listview.DraftsCursorAdapter;
import com.torravio.listview.FavouriteCursorTreeAdapter;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.DraftsSyncAdapter;
import com.torravio.provider.NetworkUtilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The main screen's lists on the story server's data. The server runs on Robolectric's clock
 * here (its package is instrumented), so a story can grow 31 days old and become a classic.
 */
@Config(instrumentedPackages = "storyserver")
public class MainListsTest extends ServerTest {

	// menu entries, in the order of list_keys
	static final int NEW = 0, POPULAR = 1, PICKS = 2, CLASSICS = 3, FAVOURITES = 4, TOP = 5, WEEKLY = 6, HISTORY = 7, DRAFTS = 8;

	Account alice;
	/** Story id and first chapter id of each; tale has a second chapter, taleTwo. */
	int[] old, tale;
	int taleTwo;

	@Test
	public void newStoriesShowRefreshAndLoadMore() throws Exception {
		String bob = TestApp.token(context, "bob");
		for (int i = 1; i <= 26; i++) story(bob, "Story " + i);
		TorraVioActivity a = start();
		await(() -> shows(a, "Story 26") && !list(a).isRefreshing());
		assertEquals(25, rows(a));

		story(bob, "Late story");
		pull(list(a), false);
		await(() -> !list(a).isRefreshing());
		Cursor first = (Cursor) ((AbsListView) list(a).getRefreshableView()).getItemAtPosition(0);
		assertEquals("Late story", first.getString(first.getColumnIndex("title")));

		pull(list(a), true);
		await(() -> !list(a).isRefreshing());
		assertEquals(27, rows(a));
	}

	@Test
	public void classicsLoadTwentyFiveMoreAtTheEnd() throws Exception {
		String bob = TestApp.token(context, "bob");
		String[] fans = { TestApp.token(context, "alice"), TestApp.token(context, "carol"), TestApp.token(context, "editor") };
		for (int i = 1; i <= 26; i++) {
			int chapter = story(bob, "Classic " + i)[1];
			for (String fan : fans) NetworkUtilities.like(context, fan, chapter);
		}
		ShadowSystemClock.advanceBy(Duration.ofDays(31));
		TorraVioActivity a = start();
		open(a, CLASSICS);
		await(() -> shows(a, "Classic 26") && !list(a).isRefreshing());
		assertEquals(25, rows(a));
		pull(list(a), true);
		await(() -> !list(a).isRefreshing());
		assertEquals(26, rows(a));
	}

	@Test
	public void homeOpensTheMenuAndEachEntryShowsItsList() throws Exception {
		seed();
		TorraVioActivity a = start();
		String[] shown = { "Tale", "Old tale", "Picked", "Old tale", "Chapter two", "Bob Brook", "Carol Chen", "Tale", "My draft" };
		for (int entry = 0; entry < shown.length; entry++) {
			open(a, entry);
			if (entry == DRAFTS) sync();
			final String text = shown[entry];
			await(() -> shows(a, text) && !list(a).isRefreshing());
			if (entry == CLASSICS) assertFalse(texts(content(a)).contains("Tale"));
			if (entry == TOP) assertTrue(texts(content(a)).indexOf("Bob Brook") < texts(content(a)).indexOf("Carol Chen"));
			// Bob's likes are older than a week
			if (entry == WEEKLY) assertFalse(texts(content(a)).contains("Bob Brook"));
		}
	}

	@Test
	public void rowsOpenTheReaderTheProfileAndTheEditor() throws Exception {
		seed();
		TorraVioActivity a = start();
		await(() -> shows(a, "Old tale") && shows(a, "Tale"));
		assertEquals(old[1], chapterOpenedBy(a, "Old tale"));
		// Alice's bookmark in Tale is at its second chapter
		assertEquals(taleTwo, chapterOpenedBy(a, "Tale"));

		open(a, FAVOURITES);
		await(() -> shows(a, "Chapter two"));
		assertEquals(taleTwo, chapterOpenedBy(a, "Chapter two"));
		// the story's row, above its chapter
		assertEquals(tale[1], chapterOpenedBy(a, "Tale"));

		open(a, TOP);
		await(() -> shows(a, "Bob Brook"));
		clickRow(a, "Bob Brook");
		Intent profile = TestApp.next(a);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(7, profile.getIntExtra("profile", 0));

		open(a, DRAFTS);
		sync();
		await(() -> shows(a, "My draft"));
		clickRow(a, "My draft");
		Intent editor = TestApp.next(a);
		assertEquals(NewChapterActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("My draft", editor.getStringExtra("story_title"));
		assertTrue(editor.getIntExtra("local_id", 0) > 0);
	}

	@Test
	@Config(qualifiers = "large")
	public void onALargeScreenAStoryRowShowsItsDetailBesideTheList() throws Exception {
		seed();
		TorraVioActivity a = start();
		int[] entries = { NEW, POPULAR, PICKS, CLASSICS, HISTORY };
		int[] panes = { R.id.story_detail_container, R.id.popular_detail_container, R.id.popular_detail_container,
				R.id.classic_detail_container, R.id.history_detail_container };
		String[] titles = { "Tale", "Tale", "Picked", "Old tale", "Tale" };
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] != NEW) open(a, entries[i]);
			final String title = titles[i];
			await(() -> shows(a, title));
			clickRow(a, title);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment detail = a.getSupportFragmentManager().findFragmentById(panes[i]);
			assertTrue(detail instanceof StoryDetailFragment);
			assertEquals(title, ((TextView) detail.getView().findViewById(R.id.story_detail)).getText().toString());
			assertTrue(a.findViewById(panes[i]).isShown());
			assertNull(TestApp.next(a));
		}
	}

	@Test
	public void aPullFromTheEndRefreshesListsWithoutAnExtendTask() throws Exception {
		seed();
		TorraVioActivity a = start();
		open(a, PICKS);
		await(() -> shows(a, "Picked") && !list(a).isRefreshing());
		// a new pick comes with a pull from the end too
		NetworkUtilities.favourite(context, TestApp.token(context, "editor"), old[1]);
		pull(list(a), true);
		await(() -> shows(a, "Old tale") && !list(a).isRefreshing());

		open(a, DRAFTS);
		await(() -> syncRequests() == 1);
		pull(list(a), true);
		assertFalse(list(a).isRefreshing());
		assertEquals(2, syncRequests());
	}

	/**
	 * Each list's row view, bound first to a row without titles and with unknown genres, then to a
	 * full one, shows the full row's chapter title, genres and (on a French device) date.
	 */
	@Test
	@Config(qualifiers = "fr")
	public void aRecycledRowShowsWhatItsNewRowHas() throws Exception {
		View story = recycled(new StoryCursorAdapter(context, rows(), true));
		assertShown(story, R.id.textView1, R.id.genre_1, R.id.genre_2, R.id.genre_block);
		assertFalse(TestApp.text(story, R.id.TextView1).isEmpty());
		assertShown(recycled(new ChapterCursorAdapter(context, rows(), true)), R.id.textView1);
		assertShown(recycled(new DraftsCursorAdapter(context, rows(), true)), R.id.textView1);
		FavouriteCursorTreeAdapter favourites = new FavouriteCursorTreeAdapter(rows(), context, true) {
			protected Cursor getChildrenCursor(Cursor group) {
				return rows();
			}
		};
		assertShown(favourites.getGroupView(1, false, favourites.getGroupView(0, false, null, null), null),
				R.id.textView1, R.id.genre_1, R.id.genre_2);
		assertShown(favourites.getChildView(0, 1, false, favourites.getChildView(0, 0, false, null, null), null),
				R.id.textView1, R.id.genre_1);
	}

	static View recycled(CursorAdapter adapter) {
		return adapter.getView(1, adapter.getView(0, null, null), null);
	}

	static void assertShown(View row, int... ids) {
		for (int id : ids) assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
	}

	// ---- data ----

	/** A bare row (no titles, unknown genres), then a full one. */
	static MatrixCursor rows() {
		MatrixCursor rows = new MatrixCursor(new String[] { "_id", "title", "first_chapter_title", "date_created", "genre_1", "genre_2", "category" });
		rows.addRow(new Object[] { 1, null, "", null, 0, 0, 0 });
		rows.addRow(new Object[] { 2, "Tale", "One", "1400000000", 1, 2, 1 });
		return rows;
	}

	/**
	 * Bob's "Old tale", liked by three and 31 days old (a classic), and his "Tale" in two chapters;
	 * Carol's "Picked", favourited by the editor and liked by Alice this week. Alice has a
	 * bookmark at Tale's second chapter, has favourited it and has a draft story "My draft".
	 */
	void seed() throws Exception {
		String bob = TestApp.token(context, "bob"), carol = TestApp.token(context, "carol"), aliceToken = TestApp.token(context, "alice");
		old = story(bob, "Old tale");
		for (String user : new String[] { "alice", "carol", "editor" })
			NetworkUtilities.like(context, TestApp.token(context, user), old[1]);
		ShadowSystemClock.advanceBy(Duration.ofDays(31));
		tale = story(bob, "Tale");
		taleTwo = NetworkUtilities.saveDraft(context, bob, tale[0], 0, 0, "Chapter two", "Then", "eng", 2, false, tale[1]).getInt("id");
		NetworkUtilities.publish(context, bob, tale[0], taleTwo, "eng", false, 1, 0);
		int[] picked = story(carol, "Picked");
		NetworkUtilities.favourite(context, TestApp.token(context, "editor"), picked[1]);
		NetworkUtilities.like(context, aliceToken, picked[1]);
		NetworkUtilities.favourite(context, aliceToken, taleTwo);
		TestApp.bookmark(context, aliceToken, tale[0], taleTwo);
		int draft = NetworkUtilities.createStory(context, aliceToken, "My draft").getInt("story_id");
		NetworkUtilities.saveDraft(context, aliceToken, draft, 0, 0, "Draft one", "Not yet", "eng", 1, false, 0);
		alice = signIn("alice", "alice-pass");
	}

	/**
	 * Writes and publishes a story with one chapter (genre 1), a second after the one before (the
	 * lists order by the second); answers its id and the chapter's.
	 */
	int[] story(String token, String title) throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		return TestApp.story(context, token, title, "eng", false, 1);
	}

	int syncRequests() {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(alice, "com.torravio");
		return status == null ? 0 : status.syncRequests;
	}

	/** Runs the drafts sync the list asks for, as the sync manager would. */
	void sync() throws Exception {
		await(() -> syncRequests() > 0);
		new DraftsSyncAdapter(context, true).onPerformSync(alice, new Bundle(), "com.torravio", null, new SyncResult());
	}

	// ---- the screen ----

	/** ServerTest.waitFor, with a frame's time passing each round, so the lists lay out new rows. */
	static void await(final Callable<Boolean> condition) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				return condition.call();
			}
		});
	}

	static TorraVioActivity start() {
		return Robolectric.buildActivity(TorraVioActivity.class).setup().visible().get();
	}

	/** The home button, then the menu's entry. */
	static void open(TorraVioActivity a, int entry) {
		shadowOf(a).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		ListView menu = (ListView) a.findViewById(R.id.list);
		assertTrue(menu.isShown());
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
		assertFalse(menu.isShown());
	}

	static PullToRefreshBase<?> list(TorraVioActivity a) {
		return (PullToRefreshBase<?>) a.findViewById(R.id.list_view);
	}

	static ViewGroup content(TorraVioActivity a) {
		return (ViewGroup) a.findViewById(R.id.fragment1);
	}

	static int rows(TorraVioActivity a) {
		return ((AbsListView) list(a).getRefreshableView()).getCount();
	}

	static boolean shows(TorraVioActivity a, String text) {
		return list(a) != null && texts(content(a)).contains(text);
	}

	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v.isShown() && v instanceof TextView) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/** The shown row with the text. */
	static View row(TorraVioActivity a, String text) {
		AbsListView rows = (AbsListView) list(a).getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	static void clickRow(TorraVioActivity a, String text) {
		AbsListView rows = (AbsListView) list(a).getRefreshableView();
		View row = row(a, text);
		int position = rows.getPositionForView(row);
		rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
	}

	/** Clicks the row and answers the chapter of the reader it opens. */
	static int chapterOpenedBy(TorraVioActivity a, String text) {
		clickRow(a, text);
		Intent reader = TestApp.next(a);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		return reader.getIntExtra("chapter", 0);
	}

	/** A finger's drag past the threshold at the list's start (down) or, scrolled there, its end (up). */
	static void pull(PullToRefreshBase<?> ptr, boolean fromEnd) {
		AbsListView rows = (AbsListView) ptr.getRefreshableView();
		if (fromEnd) {
			rows.setSelection(rows.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		float x = ptr.getWidth() / 2f, top = ptr.getHeight() * 0.2f, bottom = ptr.getHeight() * 0.8f;
		float from = fromEnd ? bottom : top, to = fromEnd ? top : bottom;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, to, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, to, 0));
	}
}
