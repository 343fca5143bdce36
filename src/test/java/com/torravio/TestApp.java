package com.torravio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * What the tests share: screens started as the app starts them, lists, the options
 * menu and story data made on the server.
 */
class TestApp {

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	/** The screen the activity started last. */
	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The list inside the pull-to-refresh list view R.id.list_view under root. */
	static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
	}

	/** Clicks a row as a tap would and answers it. */
	static View clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, 0);
		return row;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The activity's options menu; a click goes to the item's own listener, then to the activity. */
	static MenuBuilder menu(final Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static void click(Activity activity, int itemId) {
		menu(activity).performIdentifierAction(itemId, 0);
	}

	/** A seed user's access token, without an account on the device. */
	static String token(Context context, String user) throws Exception {
		return NetworkUtilities.signIn(context, user, user + "-pass").getString("access_token");
	}

	/** Publishes a chapter of a few pages (a new story when storyId is 0); answers {id, story_id}. */
	static JSONObject publish(Context context, String token, int storyId, String title, int parentId, int number) throws Exception {
		if (storyId == 0)
			storyId = NetworkUtilities.createStory(context, token, title).getInt("story_id");
		String text = new String(new char[60]).replace("\0", title + " goes on and on.\n");
		JSONObject draft = NetworkUtilities.saveDraft(context, token, storyId, 0, 0, title, text, "eng", number, false, parentId);
		NetworkUtilities.publish(context, token, storyId, draft.getInt("id"), "eng", false, 1, 2);
		return draft;
	}

	/** A one-chapter story published in the language, for adults or not, in the genre; answers {story id, chapter id}. */
	static int[] story(Context context, String token, String title, String lang, boolean adult, int genre) throws Exception {
		int id = NetworkUtilities.createStory(context, token, title).getInt("story_id");
		int chapter = NetworkUtilities.saveDraft(context, token, id, 0, 0, "Chapter one", "Once " + title, lang, 1, false, 0).getInt("id");
		NetworkUtilities.publish(context, token, id, chapter, lang, adult, genre, 0);
		return new int[] { id, chapter };
	}

	/** The user's bookmark in the story at the chapter, as another device of theirs sent it. */
	static void bookmark(Context context, String token, int storyId, int chapterId) throws Exception {
		JSONObject bookmark = new JSONObject().put("story_id", storyId).put("last_read", 100)
				.put("last_chapter", chapterId).put("position", "0").put("char_pos", 0);
		NetworkUtilities.syncHistory(token, new JSONArray().put(bookmark), 0, context);
	}
}
