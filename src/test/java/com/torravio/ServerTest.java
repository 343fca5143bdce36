package com.torravio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.torravio.provider.Constants;
import com.torravio.provider.NetworkUtilities;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import storyserver.StoryServer;

/**
 * Base of the tests that need the story server: a fresh server on the port server_url names for
 * each test, and a way to wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected Context context;

	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		StoryServer.start(8787);
	}

	/** Lets the test's background tasks end before the server goes, so none reaches the next test. */
	@After
	public void stopServer() throws Exception {
		settle();
		StoryServer.stop();
	}

	/** Waits for the background work of the tasks' pool and of the one support-v4's loaders run on. */
	static void settle() throws Exception {
		Field loaders = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		loaders.setAccessible(true);
		for (Object pool : new Object[] { AsyncTask.THREAD_POOL_EXECUTOR, loaders.get(null) }) {
			ThreadPoolExecutor tasks = (ThreadPoolExecutor) pool;
			for (int i = 0; i < 250 && (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++)
				Thread.sleep(20);
		}
	}

	/** Adds the user's account as the sign-in screen does: the token as password, user_id as data. */
	protected Account signIn(String user, String password) throws Exception {
		JSONObject answer = NetworkUtilities.signIn(context, user, password);
		Account account = new Account(user, Constants.ACCOUNT_TYPE);
		Bundle data = new Bundle();
		data.putString("user_id", String.valueOf(answer.getInt("user_id")));
		AccountManager.get(context).addAccountExplicitly(account, answer.getString("access_token"), data);
		return account;
	}

	/** Runs the step with the account's token gone stale, so the server refuses it, and waits for the toast that says so. */
	protected void refusedWithAStaleToken(Account account, Runnable step, String toast) throws Exception {
		AccountManager am = AccountManager.get(context);
		String token = am.getPassword(account);
		am.setPassword(account, "stale");
		step.run();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		am.setPassword(account, token);
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
