/*
 * Drives the profile screen against the test server. It covers another user's profile with follow
 * toggling and its header lists, the signed-in user's own profile with an edit and a picture
 * upload, feed and timeline adapters given incomplete entries, a follow tapped after the account
 * is removed, and a signed-out view. Each test first sets server state through NetworkUtilities
 * and then signs in, or stays signed out. It then opens a profile by user id and waits until the
 * screen matches. Assertions read the server's own copy of a profile through onServer, so they
 * check what was stored rather than only what the screen shows.
 */
package com.torravio;

import static com.torravio.TestApp.click;
import static com.torravio.TestApp.clickRow;
import static com.torravio.TestApp.next;
import static com.torravio.TestApp.start;
import static com.torravio.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrilia.writers.R;
import com.torravio.listview.FeedJSONAdapter;
import com.torravio.listview.TimelineJSONAdapter;
import com.torravio.provider.NetworkUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ProfileActivityTest extends ServerTest {

	/**
	 * The user id travels as the "profile" extra, the same extra that intents for other profiles
	 * carry later in these tests.
	 */
	private ProfileActivity open(int userId) {
		return start(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("profile", userId));
	}

	/**
	 * The first argument is null here, and the result is the stored profile that assertions
	 * compare with the screen.
	 */
	private JSONObject onServer(int userId) throws Exception {
		return NetworkUtilities.getProfile(null, userId, context);
	}

	/**
	 * In these tests the follow item's title is either "Follow" or "Unfollow", depending on
	 * whether the signed-in user follows the shown profile.
	 */
	private static String following(Activity a) {
		return TestApp.menu(a).findItem(R.id.menu_follow).getTitle().toString();
	}

	/** Taps one of the header's counts: its list shows in place of the profile. */
	private static ListView tapList(Activity a, int countId, int listId) throws Exception {
		a.findViewById(countId).performClick();
		assertEquals(View.VISIBLE, a.findViewById(listId).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.profile_main).getVisibility());
		final ListView list = TestApp.list(a.findViewById(listId));
		// The list's adapter may be set only after the tap, so the wait needs both an adapter and
		// at least one row before callers read row 0.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Opens the profile editor, fills it in and saves. */
	private static void edit(Activity profile, String name, String biog, String dob) {
		click(profile, R.id.menu_edit_profile);
		// The editor is the latest dialog shown, so this must run right after the menu tap.
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.et_profile_name)).setText(name);
		((TextView) edit.findViewById(R.id.et_profile_biog)).setText(biog);
		((TextView) edit.findViewById(R.id.et_profile_dob)).setText(dob);
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void anotherUsersProfileFollowsAndShowsFeedFollowersFollowingAndStories() throws Exception {
		// Alice, who is user 5 here, publishes "Lanterns". Carol follows 5 and Alice follows 11,
		// so profile 5 starts with one follower and one followed user, and carol turns out to be
		// user 11.
		String alice = TestApp.token(context, "alice");
		int chapter = TestApp.publish(context, alice, 0, "Lanterns", 0, 1).getInt("id");
		NetworkUtilities.followUser(context, TestApp.token(context, "carol"), 5);
		NetworkUtilities.followUser(context, alice, 11);
		// Bob signs in only after the server is seeded, so he views profile 5 as someone else's.
		signIn("bob", "bob-pass");

		final ProfileActivity profile = open(5);
		final View root = profile.getWindow().getDecorView();
		final ListView feed = (ListView) profile.findViewById(R.id.listView1);
		waitFor(() -> text(root, R.id.user_name).equals("Alice Archer") && text(root, R.id.profile_followers).startsWith("1\n")
				&& feed.getAdapter().getCount() > 1); // the header and the feed
		// Someone else's profile offers neither the edit item nor the avatar item. The follow item
		// starts as "Follow" because bob follows no one.
		Menu menu = TestApp.menu(profile);
		assertNull(menu.findItem(R.id.menu_edit_profile));
		assertNull(menu.findItem(R.id.menu_avatar));
		assertEquals("Follow", following(profile));

		// The first tap takes the server count from 1 to 2 and the title to "Unfollow". The second
		// tap takes them back to 1 and "Follow".
		click(profile, R.id.menu_follow);
		waitFor(() -> onServer(5).getInt("followers") == 2 && text(root, R.id.profile_followers).startsWith("2\n")
				&& following(profile).equals("Unfollow"));
		// bob then follows no one, which the menu must still tell
		click(profile, R.id.menu_follow);
		waitFor(() -> onServer(5).getInt("followers") == 1 && text(root, R.id.profile_followers).startsWith("1\n")
				&& following(profile).equals("Follow"));

		// Carol is the only follower, so there is exactly one row. Tapping it starts profile 11,
		// and back returns to the main profile view.
		ListView followers = tapList(profile, R.id.profile_followers, R.id.followers_list);
		assertEquals(1, followers.getAdapter().getCount());
		assertEquals("carol", text(clickRow(followers, 0), R.id.tv_list_username));
		assertEquals(11, next(profile).getIntExtra("profile", 0));
		profile.onBackPressed();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_main).getVisibility());
		assertEquals("carol", text(clickRow(tapList(profile, R.id.profile_following, R.id.following_list), 0), R.id.tv_list_username));
		// The following list's intent is consumed here, so the next call below sees the reader's
		// intent rather than this profile intent.
		next(profile);
		profile.onBackPressed();
		// A row in the stories list shows the story title. Tapping it opens the reader at the
		// chapter that was published above.
		assertEquals("Lanterns", text(clickRow(tapList(profile, R.id.stories_started, R.id.stories_list), 0), android.R.id.text1));
		Intent reader = next(profile);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(chapter, reader.getIntExtra("chapter", 0));
	}

	@Test
	public void ownProfileShowsTimelineSavesAnEditAndUploadsAPicture() throws Exception {
		// Bob follows user 5 before Alice signs in. Her own profile is reached through the main
		// screen's profile menu item, whose intent next() takes from the main activity.
		NetworkUtilities.followUser(context, TestApp.token(context, "bob"), 5);
		Account account = signIn("alice", "alice-pass");
		Activity main = Robolectric.buildActivity(TorraVioActivity.class).setup().get();
		click(main, R.id.menu_profile);
		final ProfileActivity profile = start(ProfileActivity.class, next(main));
		final View root = profile.getWindow().getDecorView();
		final ListView timeline = (ListView) profile.findViewById(R.id.listView1);
		waitFor(() -> text(root, R.id.user_name).equals("Alice Archer") && timeline.getAdapter().getCount() > 1);
		// An own profile has no follow item.
		assertNull(TestApp.menu(profile).findItem(R.id.menu_follow));

		// the server refuses the save, so nothing changes here
		refusedWithAStaleToken(account, () -> edit(profile, "Nobody", "", "2000-01-01"), "There was an error saving your profile to the server.");
		// After the refused save, the account still has no user_dob. The accepted save then stores
		// name and biog on the server and writes 1990-04-01 to the account's user data.
		assertNull(AccountManager.get(context).getUserData(account, "user_dob"));
		edit(profile, "Alice A. Archer", "Writes by lantern light.", "1990-04-01");
		waitFor(() -> text(root, R.id.user_name).equals("Alice A. Archer") && text(root, R.id.profile_biog).equals("Writes by lantern light."));
		assertEquals("Alice A. Archer", onServer(5).getString("name"));
		assertEquals("Writes by lantern light.", onServer(5).getString("biog"));
		assertEquals("1990-04-01", AccountManager.get(context).getUserData(account, "user_dob"));

		// The avatar item starts a GET_CONTENT picker for images, for a result. The test answers
		// with a content uri whose stream is a 40x30 PNG registered on the shadow content
		// resolver.
		click(profile, R.id.menu_avatar);
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://com.example.gallery/images/1");
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The wait ends once the server's avatar URL is non-empty. The file at that URL must then
		// equal the picked PNG byte for byte.
		waitFor(() -> onServer(5).getString("avatar").length() > 0);
		InputStream in = new URL(onServer(5).getString("avatar")).openStream();
		assertArrayEquals(png.toByteArray(), in.readAllBytes());
		in.close();
		profile.findViewById(R.id.user_avatar).performClick(); // the large view
		assertEquals(AvatarViewActivity.class.getName(), next(profile).getComponent().getClassName());
	}

	/** An entry without the user or item its verb needs still gets a row, without the last row's message. */
	@Test
	public void feedAndTimelineEntriesWithoutTheirObjectsStillGetARow() throws Exception {
		// Row 0 is built from the full follow entry. Rows 1 and 2, a follow without its user and a
		// chapter without its item, reuse that view, and each must show an empty content text.
		JSONArray entries = new JSONArray("[{verb:follow,user:{name:Bob}},{verb:follow},{verb:chapter,direction:out}]");
		for (BaseAdapter adapter : new BaseAdapter[] { new FeedJSONAdapter(entries, context), new TimelineJSONAdapter(entries, context) }) {
			View row = adapter.getView(0, null, null);
			for (int i = 1; i < entries.length(); i++) {
				row = adapter.getView(i, row, null);
				assertEquals("", text(row, R.id.tv_timeline_content));
			}
		}
	}

	@Test
	public void aFollowTappedAfterTheAccountWentEndsItsProgress() throws Exception {
		Account bob = signIn("bob", "bob-pass");
		final ProfileActivity profile = open(5);
		waitFor(() -> text(profile.getWindow().getDecorView(), R.id.user_name).equals("Alice Archer"));
		// The menu is taken while bob is still signed in, so the follow item exists when it is
		// tapped after the account is removed.
		Menu menu = TestApp.menu(profile); // as shown while bob was signed in
		AccountManager.get(context).removeAccountExplicitly(bob);
		menu.performIdentifierAction(R.id.menu_follow, 0);
		final MenuItem follow = menu.findItem(R.id.menu_follow);
		// The tap puts an action view on the follow item. It must clear even though no follow
		// reaches the server, which keeps 0 followers.
		assertNotNull(follow.getActionView());
		waitFor(() -> follow.getActionView() == null);
		assertEquals(0, onServer(5).getInt("followers"));
	}

	@Test
	public void signedOutAProfileOffersNoActions() throws Exception {
		// With nobody signed in, the options menu has no items at all.
		final ProfileActivity profile = open(7);
		waitFor(() -> text(profile.getWindow().getDecorView(), R.id.user_name).equals("Bob Brook"));
		assertEquals(0, TestApp.menu(profile).size());
	}
}
