/*
 * Receives push intents under a partial wake lock and turns each one into either a status-bar
 * notification or an upload of the registration id to the server. runIntentInService takes the
 * shared static wake lock and starts the service. onHandleIntent then runs on the IntentService
 * worker thread, sends the intent to handleRegistration or handleMessage according to its action,
 * and releases the lock once per handled intent in a finally block. handleMessage chooses a
 * notification by the verb extra and uses the notif_active and notif_sound preferences. The
 * follower case also starts a follower refresh for the current account.
 */
package com.torravio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.melrilia.writers.R;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FollowerRefreshTask;

public class GCMIntentService extends IntentService {

	// Wake Lock
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * Monitor that guards the lazy creation of sWakeLock and its release. The class object is used
	 * so that static and instance code lock on the same object.
	 */
	private static final Object LOCK = GCMIntentService.class;

	/**
	 * The wake lock is taken before the service starts, so the device cannot sleep between the
	 * broadcast and onHandleIntent. Creation is synchronized, so two concurrent first calls still
	 * build only one lock.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
		}
		// Each call adds one hold on the lock. The wake lock is reference-counted by default, so
		// every hold needs the matching release in onHandleIntent.
		sWakeLock.acquire();
		// The received intent is reused as the service intent. Only its component changes, so its
		// action and extras reach onHandleIntent unchanged and can drive the dispatch there.
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);

	}

	/**
	 * IntentService uses this string only to name its worker thread.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	public GCMIntentService(String name) {
		super(name);
	}

	/**
	 * The verb extra must be present and is compared ignoring case. A verb that matches none of
	 * the six branches shows nothing. Every branch checks notif_active first (default true) and
	 * does nothing when it is false. Each verb posts under its own fixed id from 1 to 6, so a new
	 * message of one kind replaces the earlier notification of that kind instead of stacking.
	 */
	private void handleMessage(Intent intent) {
		Context context = getApplicationContext();

		String verb = intent.getStringExtra("verb");

		if (verb.equalsIgnoreCase("follower")) {
			// generates notification on the notification bar

			// Get data from the GCM message and send it to a
			// string
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_follower;        // icon from resources
				CharSequence tickerText = user + " is now following you.";              // ticker-text
				long when = System.currentTimeMillis();         // notification time
				Notification notification = new Notification(icon, tickerText, when);

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				// The sound is the notif_sound preference parsed as a URI. When the preference is
				// unset, the default string DEFAULT_SOUND is parsed in the same way.
				notification.sound = ringURI;
				PendingIntent contentIntent;
				CharSequence contentTitle = "New Follower";  // message title
				CharSequence contentText = user + " is now following you.";      // message text

				Intent notificationIntent = new Intent(this, ProfileActivity.class);
				Bundle args = new Bundle();
				// user_id arrives as a string extra. A missing or non-numeric value throws
				// NumberFormatException here, before anything is posted.
				int uid = Integer.valueOf(intent.getStringExtra("user_id"));
				args.putInt("profile", uid);

				notificationIntent.putExtras(args);

				// The request code is 0 and FLAG_UPDATE_CURRENT is set. A later follower message
				// therefore updates the extras of the existing PendingIntent, and tapping opens
				// the newest profile.
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// Hide the notification after its selected
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// FLAG_AUTO_CANCEL, set just above, removes this notification once it is tapped.
				mNotificationManager.notify(1, notification);

				// The refresh runs inside the notif_active check, so turning notifications off
				// also skips it. The account's user_id user data is parsed as an int, so it must
				// be numeric.
				Account acc = NetworkUtilities.getCurrentAccount(this.getApplicationContext());
				if (acc != null) {
					AccountManager am = AccountManager.get(this.getApplicationContext());
					int user_id = Integer.valueOf(am.getUserData(acc, "user_id"));
					FollowerRefreshTask followerTask = new FollowerRefreshTask(acc,
							this.getApplicationContext(), user_id);
					followerTask.execute();
				}
			}
		} else if (verb.equalsIgnoreCase("like")) {
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_like;        // icon from resources
				CharSequence tickerText = user + " liked one of your chapters.";              // ticker-text
				long when = System.currentTimeMillis();         // notification time
				Notification notification = new Notification(icon, tickerText, when);

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				notification.sound = ringURI;
				PendingIntent contentIntent;
				CharSequence contentTitle = "New Like";  // message title
				CharSequence contentText = user + " liked one of your chapters.";      // message text

				// Unlike the favourite and comment branches, a missing or bad chapter_id here is
				// caught and only logged. In that case no like notification is posted.
				try {
					Intent notificationIntent = new Intent(this, ReaderActivity.class);
					notificationIntent.putExtra("chapter", Integer.valueOf(intent.getStringExtra("chapter_id")));
					contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

					mNotificationManager.notify(2, notification);
				} catch (Exception e) {
					e.printStackTrace();
				}

				NetworkUtilities.getCurrentAccount(this.getApplicationContext());
			}
		} else if (verb.equalsIgnoreCase("favourite")) {
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_fav;        // icon from resources
				CharSequence tickerText = user + " favourited one of your chapters.";              // ticker-text
				long when = System.currentTimeMillis();         // notification time
				Notification notification = new Notification(icon, tickerText, when);

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				notification.sound = ringURI;
				PendingIntent contentIntent;
				CharSequence contentTitle = "New Favourite";  // message title
				CharSequence contentText = user + " favourited one of your chapters.";      // message text

				Intent notificationIntent = new Intent(this, ReaderActivity.class);
				// This parse is not caught. A bad chapter_id throws out of handleMessage, and
				// onHandleIntent's finally block still releases the wake lock.
				notificationIntent.putExtra("chapter", Integer.valueOf(intent.getStringExtra("chapter_id")));
				contentIntent = PendingIntent.getActivity(this, 3, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				mNotificationManager.notify(3, notification);

				NetworkUtilities.getCurrentAccount(this.getApplicationContext());
			}
		} else if (verb.equalsIgnoreCase("comment")) {
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_comment;        // icon from resources
				CharSequence tickerText = user + " commented on one of your chapters.";              // ticker-text
				long when = System.currentTimeMillis();         // notification time
				Notification notification = new Notification(icon, tickerText, when);

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				notification.sound = ringURI;
				PendingIntent contentIntent;
				CharSequence contentTitle = "New Comment";  // message title
				CharSequence contentText = user + " commented on one of your chapters.";      // message text

				Intent notificationIntent = new Intent(this, CommentsActivity.class);
				Bundle args = new Bundle();
				int chapterId = Integer.valueOf(intent.getStringExtra("chapter_id"));
				args.putInt("chapter", chapterId);

				notificationIntent.putExtras(args);

				// Request code 4 matches the notification id, so this PendingIntent stays apart
				// from the plural comments case, which uses code 5 with the same target activity.
				contentIntent = PendingIntent.getActivity(this, 4, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Hide the notification after it has been selected
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				mNotificationManager.notify(4, notification);

				NetworkUtilities.getCurrentAccount(this.getApplicationContext());
			}
		} else if (verb.equalsIgnoreCase("comments")) {
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_comment;        // icon from resources
				CharSequence tickerText = user + " commented on a  chapter you commented on.";              // ticker-text
				long when = System.currentTimeMillis();         // notification time
				Notification notification = new Notification(icon, tickerText, when);

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				notification.sound = ringURI;
				PendingIntent contentIntent;
				CharSequence contentTitle = "New Comment";  // message title
				CharSequence contentText = user + " commented on a  chapter you commented on.";      // message text

				Intent notificationIntent = new Intent(this, CommentsActivity.class);
				Bundle args = new Bundle();
				int chapterId = Integer.valueOf(intent.getStringExtra("chapter_id"));
				args.putInt("chapter", chapterId);

				notificationIntent.putExtras(args);

				contentIntent = PendingIntent.getActivity(this, 5, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Hide the notification after it has been selected
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				mNotificationManager.notify(5, notification);

				NetworkUtilities.getCurrentAccount(this.getApplicationContext());
			}
		} else if (verb.equalsIgnoreCase("story")) {
			String user = intent.getStringExtra("user_name");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean shouldNotif = sharedPrefs.getBoolean("notif_active", true);

			if (shouldNotif) {
				// sCount is the stored noti_new_stories value plus one for this message; this
				// method only reads the preference. Example: a stored 0 gives 1 and the
				// single-story form, while a stored 2 gives 3, which becomes the badge number with
				// the generic text.
				int sCount = sharedPrefs.getInt("noti_new_stories", 0);
				sCount += 1;

				NotificationManager mNotificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);

				int icon = R.drawable.ic_stat_notify_comment;        // icon from resources
				CharSequence tickerText;              // ticker-text
				long when = System.currentTimeMillis();         // notification time

				PendingIntent contentIntent;
				CharSequence contentTitle;  // message title
				CharSequence contentText;      // message text

				// With a count of one, the notification opens the story's chapter in the reader.
				// With a higher count it opens TorraVioActivity instead, with no extras.
				if (sCount <= 1) {
					tickerText = user + " wrote a new story.";
					contentTitle = "New Story";
					contentText = user + " has written a new story.";      // message text


					Intent notificationIntent = new Intent(this, ReaderActivity.class);
					Bundle args = new Bundle();
					int chapterId = Integer.valueOf(intent.getStringExtra("chapter_id"));
					args.putInt("chapter", chapterId);

					notificationIntent.putExtras(args);

					contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				} else {
					tickerText = "There are new stories";
					contentTitle = "New Stories";
					contentText = "Users you follow have written new stories";

					Intent notificationIntent = new Intent(this, TorraVioActivity.class);


					contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				}

				// This branch uses NotificationCompat.Builder, which carries the count through
				// setNumber and auto-cancel through setAutoCancel.
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

				// Get the settings
				String strRingtonePreference = sharedPrefs.getString("notif_sound", "DEFAULT_SOUND");
				// Use the Ringtone to play
				Uri ringURI = Uri.parse(strRingtonePreference);
				mBuilder.setSound(ringURI);

				mBuilder.setSmallIcon(icon);
				mBuilder.setNumber(sCount);
				mBuilder.setTicker(tickerText);
				mBuilder.setWhen(when);
				// Hide the notification after it has been selected
				mBuilder.setAutoCancel(true);
				mBuilder.setContentIntent(contentIntent); //intent
				mBuilder.setContentTitle(contentTitle);
				mBuilder.setContentText(contentText);

				// Id 6 holds the story notification, so each new story message replaces it with
				// the current text and count.
				mNotificationManager.notify(6, mBuilder.getNotification());

			}
		}

	}

	/**
	 * Only a present registration_id leads to an upload. An access token is fetched first, and a
	 * null token skips the upload with no retry. The error and unregistered extras are read from
	 * the same intent.
	 */
	private void handleRegistration(Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		if (registrationId != null) {
			String auth_code = null;
			boolean result = false;
			auth_code = NetworkUtilities.getAccessToken(getApplicationContext());

			if (auth_code != null) {
				// Send the push key to the server, up to five attempts
				int attempts = 0;
				// Each attempt counts, whether it throws or returns false. The loop ends as soon as
				// setPushKey returns true.
				while (!result && attempts < 5) {
					try {
						// The attempt is counted after setPushKey returns, so a true result still
						// uses one attempt. Example: false, then an exception, then true stops
						// after three attempts.
						result = NetworkUtilities.setPushKey(getApplicationContext(), auth_code, registrationId);
						attempts++;
					} catch (InvalidResponseException e1) {
						attempts++;
						e1.printStackTrace();
					} catch (ConnectionException e1) {
						attempts++;
						e1.printStackTrace();
					} catch (Exception e1){
						attempts++;
						e1.printStackTrace();
					}
				}
			}

		}
		if (error != null) {
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {

			}
		}

	}

	/**
	 * Runs on the single IntentService worker thread, so intents are handled one at a time. An
	 * action other than the two checked falls straight through to the finally block. The release
	 * there runs even when a handler throws, for example on a non-numeric chapter_id. That keeps
	 * the hold taken in runIntentInService from being left held.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				handleRegistration(intent);
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				handleMessage(intent);
			}
		} finally {
			// Release the power lock, so phone can get back to sleep.
			// The lock is reference-counted by default, so multiple
			// messages are ok.
			synchronized (LOCK) {
				// Synchronized on the same LOCK used when the lock is created in
				// runIntentInService.
				sWakeLock.release();
			}
		}
	}
}
