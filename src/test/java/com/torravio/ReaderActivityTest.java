/*
 * Drives the reader screen against the story server, on a branching story that setUp publishes as
 * alice. The tests open chapters, page through them, follow the navigation and creation menus,
 * toggle likes and favourites, post a comment, file a report and run the admin and author actions.
 * Screens are started with TestApp.start and the intents they launch are taken with TestApp.next
 * and opened by hand, since Robolectric records startActivity rather than following it. Background
 * results are awaited with waitFor, and server-side effects are checked with NetworkUtilities
 * requests or by reading StoryServer's static store reflectively.
 */
package com.torravio;

import static com.torravio.TestApp.click;
import static com.torravio.TestApp.clickRow;
import static com.torravio.TestApp.next;
import static com.torravio.TestApp.start;
import static com.torravio.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuItemImpl;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import storyserver.StoryServer;

/** A branching story by alice: dawn (chapter 1), left and right after it, hill after left. */
public class ReaderActivityTest extends ServerTest {

	private String alice;
	/**
	 * Chapter ids of the story, set before each test.
	 */
	private int dawn, left, right, hill;

	@Before
	public void writeStory() throws Exception {
		// A server token for alice; no account is added, so these calls act on the server without
		// signing the app in.
		alice = TestApp.token(context, "alice");
		// Story 0 and parent 0 begin the story; the reply carries the new chapter's id and the
		// story_id that the later chapters join.
		JSONObject first = TestApp.publish(context, alice, 0, "Dawn", 0, 1);
		int story = first.getInt("story_id");
		dawn = first.getInt("id");
		// Left and right share parent dawn and chapter number 2, so each is the other's
		// alternative.
		left = TestApp.publish(context, alice, story, "Left road", dawn, 2).getInt("id");
		right = TestApp.publish(context, alice, story, "Right road", dawn, 2).getInt("id");
		// Hill follows left as chapter 3.
		hill = TestApp.publish(context, alice, story, "Hill", left, 3).getInt("id");
	}

	private ReaderActivity read(final int chapter) throws Exception {
		final ReaderActivity reader = start(ReaderActivity.class, new Intent(context, ReaderActivity.class).putExtra("chapter", chapter));
		// Ready once the reader has the story id, the author's id (5, alice's server id) and the
		// pager's adapter; asserting earlier would race the background load.
		waitFor(() -> reader.storyId > 0 && reader.authorId == 5 && ((ViewPager) reader.findViewById(R.id.pager)).getAdapter() != null);
		return reader;
	}

	/** Opens the chapter list the reader asked for and picks the row with that title. */
	private Intent choose(Intent selector, String title, final int rows) throws Exception {
		// Only the chapter selector is expected for these menu items.
		assertEquals(ChapterSelectorActivity.class.getName(), selector.getComponent().getClassName());
		Activity chapters = start(ChapterSelectorActivity.class, selector);
		final ListView list = TestApp.list(chapters.getWindow().getDecorView());
		// Waits for exactly the given number of rows; a list that never reaches that count fails
		// waitFor's timeout.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		for (int i = 0; i < rows; i++) {
			// getView builds a fresh row from the adapter, so rows that are off screen can be
			// matched as well.
			if (text(list.getAdapter().getView(i, null, list), android.R.id.text1).equals(title)) {
				clickRow(list, i);
				// The intent the selector launched for the tapped row, which the caller checks for
				// the chapter extra.
				return next(chapters);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private int count(String counter) throws Exception {
		// Fetches left's chapter data as alice on every call, so each waitFor poll of a counter is
		// one server request.
		return NetworkUtilities.getChapter(left, alice, context).getInt(counter);
	}

	/**
	 * Scans the reader's menu by title; null means the item is hidden, which several checks
	 * assert, and the cast lets invoke() run an item as if tapped.
	 */
	private static MenuItemImpl titled(Activity a, String title) {
		Menu menu = TestApp.menu(a);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return (MenuItemImpl) menu.getItem(i);
		return null;
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void aChapterPagesAndTheReaderMovesThroughTheBranches() throws Exception {
		// Bob is a reader, not the author.
		signIn("bob", "bob-pass");
		ReaderActivity reader = read(left);
		assertEquals("Dawn", text(reader.getWindow().getDecorView(), R.id.story_title));
		assertEquals("Left road", text(reader.getWindow().getDecorView(), R.id.chapter_title));
		ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
		SeekBar seek = (SeekBar) reader.findViewById(R.id.seek_bar);
		assertTrue(pager.getAdapter().getCount() > 1);
		// One seek step per page: the maximum is the page count minus one.
		assertEquals(pager.getAdapter().getCount() - 1, seek.getMax());
		long t = SystemClock.uptimeMillis();
		float y = seek.getHeight() / 2f;
		// A drag from just inside the left padding to the right edge, with one down time and
		// rising event times, moves the bar to its maximum.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getPaddingLeft() + 1, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, seek.getWidth(), y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, seek.getWidth(), y, 0));
		// The pager followed the seek bar to its last page.
		assertEquals(seek.getMax(), pager.getCurrentItem());

		click(reader, R.id.mnu_nav_next);
		// Next from left lists left's one child, hill.
		assertEquals(hill, choose(next(reader), "Hill", 1).getIntExtra("chapter", 0));
		click(reader, R.id.mnu_nav_previous);
		// Previous goes straight to the parent, dawn, with no selector.
		assertEquals(dawn, next(reader).getIntExtra("chapter", 0));
		click(reader, R.id.mnu_nav_alt);
		// Alternatives list left's siblings, which here is only right.
		assertEquals(right, choose(next(reader), "Right road", 1).getIntExtra("chapter", 0));
		click(reader, R.id.mnu_nav_contents);
		// The contents list has two rows here.
		assertEquals(dawn, choose(next(reader), "Dawn", 2).getIntExtra("chapter", 0));

		// share offers the chapter's link, through ABS's ShareActionProvider
		TestApp.menu(reader);
		// ActivityChooserModel is not public API, so it is reached by reflection: get returns the
		// model for the history file the provider uses, and getIntent the intent the provider set
		// on it.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		Method getIntent = model.getMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(get.invoke(null, reader, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The text must hold the story title in double quotes and end with an http link whose last
		// path segment is left's id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(".*\"Dawn\".*http://\\S+/" + left));
	}

	@Test
	public void anotherChapterOpensAtItsFirstPageAndTheBookmarkedOneAtTheBookmark() throws Exception {
		signIn("bob", "bob-pass");
		// Built directly rather than through read, so the pager can be moved and the screen then
		// taken through its whole shutdown.
		ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class,
				new Intent(context, ReaderActivity.class).putExtra("chapter", left)).setup().visible();
		final ViewPager pages = (ViewPager) first.get().findViewById(R.id.pager);
		waitFor(() -> pages.getAdapter() != null);
		int last = pages.getAdapter().getCount() - 1;
		pages.setCurrentItem(last); // the bookmark: left's last page
		// The next assert only holds if the page set above was saved by the time the reader is
		// destroyed.
		first.pause().stop().destroy();
		final ReaderActivity again = read(left);
		assertEquals(last, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
		// Right was never bookmarked, so it opens at page 0.
		assertEquals(0, ((ViewPager) read(right).findViewById(R.id.pager)).getCurrentItem());
		// A new chapter delivered to the open reader must also reset it to the first page.
		again.onNewIntent(new Intent(context, ReaderActivity.class).putExtra("chapter", hill));
		waitFor(() -> text(again.getWindow().getDecorView(), R.id.chapter_title).equals("Hill"));
		assertEquals(0, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void aReaderLikesFavouritesCommentsReportsAndOpensTheWriter() throws Exception {
		// Carol's comment gives the comments list one row before bob adds his.
		NetworkUtilities.publish_comment(context, TestApp.token(context, "carol"), left, "Which way next?");
		signIn("bob", "bob-pass");
		final ReaderActivity reader = read(left);
		assertEquals(null, titled(reader, "Delete chapter")); // for admins
		assertEquals(null, titled(reader, "Revert to draft")); // for the author

		final ToggleButton like = (ToggleButton) reader.findViewById(R.id.tglLike);
		final ToggleButton fav = (ToggleButton) reader.findViewById(R.id.tglFavourite);
		// The toggles are only usable once the reader has loaded the chapter's state.
		waitFor(() -> like.isEnabled() && like.getVisibility() == View.VISIBLE);
		like.performClick();
		fav.performClick();
		// A first tap on each toggle sets it on the server, a second clears it.
		waitFor(() -> count("likes") == 1 && count("favourite") == 1);
		like.performClick();
		fav.performClick();
		waitFor(() -> count("likes") == 0 && count("favourite") == 0);

		click(reader, R.id.menu_comment);
		Activity comments = start(CommentsActivity.class, next(reader));
		final ListView list = TestApp.list(comments.getWindow().getDecorView());
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		comments.findViewById(R.id.btn_post_comment).performClick(); // empty: nothing is sent
		((TextView) comments.findViewById(R.id.et_comment)).setText("The left one!");
		comments.findViewById(R.id.btn_post_comment).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, count("comments"));
		// Row 0 is the earlier comment, whose author has id 11.
		clickRow(list, 0); // carol's
		assertEquals(11, next(comments).getIntExtra("profile", 0));

		click(reader, R.id.menu_report);
		final AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) report.findViewById(R.id.et_report_description)).setText("Copied from a book");
		// No reason is picked, so the stored reason is the one the dialog starts with.
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Field store = StoryServer.class.getDeclaredField("store");
		store.setAccessible(true);
		// The list is the server's own, read live, so the poll sees the report as soon as it
		// arrives.
		final List<?> reports = (List<?>) field(store.get(null), "reports");
		waitFor(() -> !report.isShowing() && reports.size() == 1);
		// assertEquals compares the boxed int id with the field's value.
		assertEquals(left, field(reports.get(0), "chapterId"));
		assertEquals("Spam", field(reports.get(0), "reason"));
		assertEquals("Copied from a book", field(reports.get(0), "description"));

		click(reader, R.id.menu_profile);
		Intent author = next(reader);
		assertEquals(ProfileActivity.class.getName(), author.getComponent().getClassName());
		// The author's profile, id 5.
		assertEquals(5, author.getIntExtra("profile", 0));

		click(reader, R.id.menu_new_next);
		Intent writer = next(reader);
		assertEquals(NewChapterActivity.class.getName(), writer.getComponent().getClassName());
		assertEquals(left, writer.getIntExtra("parent_id", 0));
		// The new chapter follows left, number 2, so it is number 3.
		assertEquals(3, writer.getIntExtra("chapter_number", 0));
		click(reader, R.id.menu_new_alternative);
		writer = next(reader);
		assertEquals(dawn, writer.getIntExtra("parent_id", 0)); // beside left, after the same chapter
		assertEquals(2, writer.getIntExtra("chapter_number", 0));
	}

	/** With the account's token gone stale the item's task fails: the reader says so and stays open. */
	private void failsWithAStaleToken(ReaderActivity reader, Account account, String item, String toast) throws Exception {
		// The stale token makes the server refuse the item's task, and the helper waits for this
		// toast.
		refusedWithAStaleToken(account, () -> titled(reader, item).invoke(), toast);
		assertFalse(reader.isFinishing());
	}

	@Test
	public void anAdminDeletesAndMarksAdultAndTheAuthorReverts() throws Exception {
		// The editor account holds the admin actions.
		Account editor = signIn("editor", "editor-pass");
		final ReaderActivity reader = read(hill);
		failsWithAStaleToken(reader, editor, "Mark as adult", "There was an error marking the chapter as adult.");
		titled(reader, "Mark as adult").invoke();
		// After a successful mark the reader finishes, and the chapter's adult flag is set on the
		// server.
		waitFor(() -> reader.isFinishing() && NetworkUtilities.getChapter(hill, alice, context).getBoolean("adult_content"));
		// Delete asks for confirmation; the positive button confirms it.
		titled(read(hill), "Delete chapter").invoke();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Hill was left's only child, so left's chapter list empties.
		waitFor(() -> NetworkUtilities.getChapterList(context, left, alice).length() == 0);
		// The editor's account is removed before the author signs in, so later requests run under
		// the author's account.
		AccountManager.get(context).removeAccountExplicitly(NetworkUtilities.getCurrentAccount(context));

		Account author = signIn("alice", "alice-pass");
		final ReaderActivity own = read(right);
		// The reader sets this flag once it knows the signed-in user may revert the chapter.
		waitFor(() -> own.unpublishable);
		// The author is not an admin, so delete stays hidden.
		assertEquals(null, titled(own, "Delete chapter"));
		failsWithAStaleToken(own, author, "Revert to draft", "There was an error reverting the chapter to draft.");
		titled(own, "Revert to draft").invoke();
		waitFor(() -> NetworkUtilities.getChapterList(context, dawn, alice).length() == 1);
		// Reverting right leaves dawn with one published child, left.
		assertEquals(left, NetworkUtilities.getChapterList(context, dawn, alice).getJSONObject(0).getInt("id"));
	}
}
