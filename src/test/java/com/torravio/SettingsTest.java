/*
 * Opens settings from the main screen's menu, changes them through their rows and dialogs, and
 * checks what the main screen shows afterwards from the story server's data. Two controllers carry
 * the state: settings() opens the settings screen only when none is open, and back() destroys it
 * and restarts the main screen, which is where the main screen takes up the changes. tap returns
 * the AlertDialog a row opened, or null, and choose taps items in it and confirms.
 */
package com.torravio;

import static com.torravio.MainListsTest.await;
import static com.torravio.MainListsTest.content;
import static com.torravio.MainListsTest.list;
import static com.torravio.MainListsTest.open;
import static com.torravio.MainListsTest.pull;
import static com.torravio.MainListsTest.shows;
import static com.torravio.MainListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.preference.Preference;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings, opened from the main screen's menu and changed through its rows and dialogs, and
 * what the main screen does with each change on the story server's data.
 */
public class SettingsTest extends ServerTest {

	ActivityController<TorraVioActivity> main;
	/**
	 * Null while settings are closed: settings() sets it and back() clears it.
	 */
	ActivityController<SettingsActivity> settings;

	@Test
	public void aNewThemeRestartsTheMainScreenInIt() throws Exception {
		TorraVioActivity first = start();
		// The theme the main screen starts in, before any change.
		assertEquals(R.style.ActionBar_Pink, actionBarStyle(first));
		choose(tap("pref_ui_theme"), 1); // Green
		back();
		// Returning from settings with a new theme finishes the old main screen and relaunches it
		// with CLEAR_TOP.
		assertTrue(first.isFinishing());
		Intent relaunch = TestApp.next(first);
		assertEquals(TorraVioActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		TorraVioActivity again = Robolectric.buildActivity(TorraVioActivity.class, relaunch).setup().get();
		assertEquals(R.style.ActionBar_Green, actionBarStyle(again));
		assertFalse(again.isFinishing());
	}

	@Test
	public void languageGenreAndAdultFiltersChangeWhatTheNewStoriesListShows() throws Exception {
		String bob = TestApp.token(context, "bob");
		// Title, language, adult flag and genre; genre 6 is the one the horror-only filter below
		// keeps.
		TestApp.story(context, bob, "Tale", "eng", false, 1);
		TestApp.story(context, bob, "Ghost", "eng", false, 6);
		TestApp.story(context, bob, "Conte", "fre", false, 1);
		TestApp.story(context, bob, "Nuit", "fre", true, 6);
		TorraVioActivity a = start();
		// By default only English, non-adult stories show: Tale and Ghost.
		await(() -> shows(a, "Tale") && shows(a, "Ghost") && !list(a).isRefreshing());
		assertFalse(shows(a, "Conte"));

		// French instead of English: the list fetches and shows the French story at once
		choose(tap("language"), 0, 1);
		settle(); // the fetch the change started ends while settings are open
		back();
		await(() -> shows(a, "Conte") && !shows(a, "Tale") && !shows(a, "Ghost") && !list(a).isRefreshing());

		// A row with no dialog: tapping toggles the setting.
		tap("adult");
		back();
		// The list keeps its rows until a pull refreshes it.
		assertFalse(shows(a, "Nuit"));
		pull(list(a), false);
		await(() -> shows(a, "Nuit") && !list(a).isRefreshing());

		// Horror only: untick the other eleven genres
		choose(tap("genre"), 0, 1, 2, 3, 4, 6, 7, 8, 9, 10, 11);
		back();
		pull(list(a), false);
		await(() -> !shows(a, "Conte") && !list(a).isRefreshing());
		assertTrue(shows(a, "Nuit"));
	}

	@Test
	public void aLanguageChangeKeepsTheSignedInReadersBookmarks() throws Exception {
		String bob = TestApp.token(context, "bob");
		JSONObject tale = TestApp.publish(context, bob, 0, "Tale", 0, 1);
		int two = TestApp.publish(context, bob, tale.getInt("story_id"), "Two", tale.getInt("id"), 2).getInt("id");
		TestApp.story(context, bob, "Conte", "fre", false, 1);
		// Alice's bookmark on Tale's second chapter, set on the server before she signs in.
		TestApp.bookmark(context, TestApp.token(context, "alice"), tale.getInt("story_id"), two);
		signIn("alice", "alice-pass");
		TorraVioActivity a = start();
		await(() -> shows(a, "Tale") && !list(a).isRefreshing());

		choose(tap("language"), 1); // French as well
		settle();
		back();
		await(() -> shows(a, "Conte") && !list(a).isRefreshing());
		// The list fetched after the language change still carries her bookmark.
		assertEquals(View.VISIBLE, MainListsTest.row(a, "Tale").findViewById(R.id.ico_bookmarked).getVisibility());
		assertEquals(two, MainListsTest.chapterOpenedBy(a, "Tale"));
	}

	@Test
	public void dyslexicRedrawsTheRowsAndCoversRestartTheMainScreen() throws Exception {
		TestApp.story(context, TestApp.token(context, "bob"), "Tale", "eng", false, 1);
		TorraVioActivity a = start();
		await(() -> shows(a, "Tale") && !list(a).isRefreshing());
		// The font the dyslexic setting switches the row titles to.
		Typeface dyslexic = Typeface.createFromAsset(a.getAssets(), "OpenDyslexic-Bold.otf");
		assertNotEquals(dyslexic, title(a).getTypeface());

		tap("dyslexic");
		back();
		// The rows are redrawn in the new font without a restart.
		await(() -> dyslexic.equals(title(a).getTypeface()));

		// covers restart the main screen, whose rows then have them
		tap("covers");
		back();
		assertTrue(a.isFinishing());
		TorraVioActivity again = Robolectric.buildActivity(TorraVioActivity.class, TestApp.next(a)).setup().visible().get();
		await(() -> shows(again, "Tale") && !list(again).isRefreshing());
		// The relaunched rows have a cover view.
		assertNotNull(row(again).findViewById(R.id.img_cover));
		assertEquals(dyslexic, title(again).getTypeface());
	}

	@Test
	public void clearHistoryEmptiesTheHistoryListAndTheServersHistory() throws Exception {
		String bob = TestApp.token(context, "bob"), alice = TestApp.token(context, "alice");
		JSONObject tale = TestApp.publish(context, bob, 0, "Tale", 0, 1);
		// A bookmark gives alice a history entry for Tale.
		TestApp.bookmark(context, alice, tale.getInt("story_id"), tale.getInt("id"));
		signIn("alice", "alice-pass");
		TorraVioActivity a = start();
		open(a, MainListsTest.HISTORY);
		await(() -> shows(a, "Tale") && !list(a).isRefreshing());

		// The row opens a progress dialog that closes when the server has cleared the history.
		Dialog progress = tap("clear_history");
		await(() -> !progress.isShowing());
		assertEquals(0, NetworkUtilities.getStoryHistory(context, alice, false).length());
		back();
		await(() -> !shows(a, "Tale"));
		assertTrue(texts(content(a)).contains("No history to show"));
	}

	@Test
	public void theLinksOpenTheirAddresses() throws Exception {
		start();
		String[] keys = { "privacy", "terms", "twitter", "tumblr", "facebook" };
		// Paired with the keys by index.
		String[] urls = { "http://storyapp.example/privacy_policy", "http://storyapp.example/terms_and_conditions",
				"https://twitter.com/storyapp_example", "http://tumblr.storyapp.example/", "http://facebook.com/storyapp_example" };
		for (int i = 0; i < keys.length; i++) {
			// Link rows open no dialog.
			assertNull(tap(keys[i]));
			// The view intent launched from the settings screen.
			Intent link = TestApp.next(settings.get());
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(urls[i], link.getDataString());
		}
	}

	// ---- the screens ----

	/** Starts the main screen. */
	TorraVioActivity start() {
		// Kept for settings() and back() to pause and restart.
		main = Robolectric.buildActivity(TorraVioActivity.class).setup().visible();
		return main.get();
	}

	/** Settings from the main screen's menu, if they are not open yet. */
	SettingsActivity settings() {
		if (settings == null) {
			// The first call opens settings through the main screen's menu and the intent it
			// launches.
			TestApp.click(main.get(), R.id.menu_settings);
			Intent intent = TestApp.next(main.get());
			assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
			// Paused and stopped as when another screen covers it.
			main.pause().stop();
			settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible();
		}
		return settings.get();
	}

	/** Back from settings to the main screen. */
	void back() {
		settings.pause().stop().destroy();
		settings = null;
		// Restarting and resuming is when the main screen reacts to the changed settings; idling
		// runs the work it posts.
		main.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the settings row with the key; answers the dialog it opened, if any. */
	AlertDialog tap(String key) {
		// Opens settings first if they are not open.
		ListView rows = (ListView) settings().findViewById(android.R.id.list);
		// Remembered so a dialog that was already showing before the tap is not returned.
		Dialog before = ShadowDialog.getLatestDialog();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Null when the row opened no new dialog or one that is not an AlertDialog.
				return dialog != before && dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	/** Taps the dialog's items, each scrolled into view, then its OK if it has one. */
	static void choose(AlertDialog dialog, int... items) {
		ListView choices = dialog.getListView();
		for (int i : items) {
			// Scrolls item i on screen; the list's children only cover visible items, so the child
			// is found by i minus the first visible position, e.g. item 6 with item 4 first is
			// child 2.
			choices.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			choices.performItemClick(choices.getChildAt(i - choices.getFirstVisiblePosition()), i, i);
		}
		// A single-choice dialog closes on the tap; a multi-choice one stays open and needs its
		// OK.
		if (dialog.isShowing())
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	static int actionBarStyle(TorraVioActivity a) {
		TypedValue value = new TypedValue();
		// Resolves the theme's actionBarStyle attribute to the style's resource id, compared with
		// the style constants.
		a.getTheme().resolveAttribute(android.R.attr.actionBarStyle, value, true);
		return value.resourceId;
	}

	static View row(TorraVioActivity a) {
		// The first visible row of the list inside the pull-to-refresh view.
		return ((AbsListView) list(a).getRefreshableView()).getChildAt(0);
	}

	static TextView title(TorraVioActivity a) {
		return (TextView) row(a).findViewById(android.R.id.text1);
	}

}
