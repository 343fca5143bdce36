/*
 * Checks the app's push handling against the story server: the registration id got when the main
 * screen starts must reach the server, and each push message must become a notification that opens
 * the right screen. Each delivered push goes through the same path: the receive broadcast is sent,
 * the main looper runs so the receiver can queue a service start, and that start is then taken
 * from the shadow application and run by hand, because Robolectric only records service starts.
 * What the server holds is read straight from StoryServer's static store by reflection, so no
 * request is needed to see it.
 */
package com.torravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import storyserver.StoryServer;

public class PushTest extends ServerTest {

	/** The platform's part: the service start that GCMBroadcastReciever asked for, run. */
	private void runStartedService() {
		// Takes the oldest recorded service start and removes it, so each call uses up one start;
		// with none queued the intent is null and the next line fails.
		Intent intent = shadowOf((Application) context).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// The handler runs on this thread, so the notification it posts already exists when this
		// method returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** A push message, delivered to the app as the push service delivers it. */
	private void push(String verb) {
		// The default sender is user 7 and chapter 12, the values the notification checks below
		// expect as int extras.
		push(verb, "bob", "7", "12");
	}

	private void push(String verb, String user, String userId, String chapterId) {
		// The receive action, limited to the app's package and carrying it as a category, as the
		// push service addresses its messages.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(context.getPackageName());
		message.addCategory(context.getPackageName());
		// Every value goes as a string extra; the notifications carry the ids as ints (7, 12), so
		// the app converts them.
		message.putExtra("verb", verb).putExtra("user_name", user).putExtra("user_id", userId).putExtra("chapter_id", chapterId);
		context.sendBroadcast(message);
		// a frame's time: a list left laying out by an earlier test's late loader holds the queue
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// Runs the service start the receiver asked for.
		runStartedService();
	}

	/** The push key the server holds for the user (the server's state, in this process). */
	private static String pushKeyOf(int userId) throws Exception {
		// Follows StoryServer's static store, then its users map keyed by the int id (boxed here),
		// then that user's pushKey; the result is null while no key was sent, and an unknown id
		// fails on a null user.
		Field field = StoryServer.class.getDeclaredField("store");
		field.setAccessible(true);
		Object store = field.get(null);
		field = store.getClass().getDeclaredField("users");
		field.setAccessible(true);
		Object user = ((Map<?, ?>) field.get(store)).get(userId);
		field = user.getClass().getDeclaredField("pushKey");
		field.setAccessible(true);
		return (String) field.get(user);
	}

	@Test
	public void theRegistrationIdReachesTheServer() throws Exception {
		// This user has id 5 on the server, the key checked below.
		signIn("alice", "alice-pass");
		Robolectric.buildActivity(TorraVioActivity.class).setup();
		// The main screen's start queued the registration service; running it registers and sends
		// the id up.
		runStartedService();
		String id = GCMRegistrar.getRegistrationId(context);
		assertTrue(id.length() > 0);
		assertEquals(id, pushKeyOf(5));
	}

	@Test
	public void aNewUsersIdGoesUpOnTheFirstStartAfterSigningIn() throws Exception {
		Robolectric.buildActivity(TorraVioActivity.class).setup();
		runStartedService();
		String id = GCMRegistrar.getRegistrationId(context);
		signIn("carol", "carol-pass");
		// Registration happened while signed out, so the newly signed-in user (id 11) has no key
		// yet.
		assertNull(pushKeyOf(11));

		Robolectric.buildActivity(TorraVioActivity.class).setup();
		// No new service start: the second start reuses the stored id and only sends it to the
		// server, which happens in the background and is polled for.
		assertNull(shadowOf((Application) context).getNextStartedService());
		waitFor(() -> id.equals(pushKeyOf(11)));
	}

	/**
	 * Checks the ticker text and the intent saved in the content PendingIntent: its target class
	 * and an int extra, where -1 stands in for an absent extra.
	 */
	private static void assertOpens(Notification notification, String text, String screen, String extra, int value) {
		assertEquals(text, notification.tickerText.toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(screen, intent.getComponent().getClassName());
		assertEquals(value, intent.getIntExtra(extra, -1));
	}

	@Test
	public void eachPushShowsItsNotificationWhichOpensItsScreen() {
		// Each verb gets its own notification id, 1 to 6 in the order pushed, and the final size
		// of 6 shows none replaced another.
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
		push("follower");
		assertOpens(notifications.getNotification(1), "bob is now following you.", "com.torravio.ProfileActivity", "profile", 7);
		push("like");
		assertOpens(notifications.getNotification(2), "bob liked one of your chapters.", ReaderActivity.class.getName(), "chapter", 12);
		push("favourite");
		assertOpens(notifications.getNotification(3), "bob favourited one of your chapters.", ReaderActivity.class.getName(), "chapter", 12);
		push("comment");
		assertOpens(notifications.getNotification(4), "bob commented on one of your chapters.", CommentsActivity.class.getName(), "chapter", 12);
		push("comments");
		assertOpens(notifications.getNotification(5), "bob commented on a  chapter you commented on.", CommentsActivity.class.getName(), "chapter", 12);
		push("story");
		assertOpens(notifications.getNotification(6), "bob wrote a new story.", ReaderActivity.class.getName(), "chapter", 12);
		assertEquals(6, notifications.size());
	}

	@Test
	public void aSecondMessageOfAVerbOpensItsOwnScreen() {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
		push("follower");
		push("follower", "carol", "11", "13");
		// A second message of the same verb takes the same id, 1, and its intent carries the new
		// sender's id, 11, not the first one's.
		assertOpens(notifications.getNotification(1), "carol is now following you.", "com.torravio.ProfileActivity", "profile", 11);
		push("comment");
		push("comments");
		push("comments", "carol", "11", "13");
		// The second comments message replaces id 5 and points at its own chapter, 13.
		assertOpens(notifications.getNotification(5), "carol commented on a  chapter you commented on.", CommentsActivity.class.getName(), "chapter", 13);
		// the comment on the user's own chapter keeps its screen too
		assertOpens(notifications.getNotification(4), "bob commented on one of your chapters.", CommentsActivity.class.getName(), "chapter", 12);
		push("story");
		push("story", "carol", "11", "14");
		// The second story message replaces id 6 with chapter 14.
		assertOpens(notifications.getNotification(6), "carol wrote a new story.", ReaderActivity.class.getName(), "chapter", 14);
	}
}
