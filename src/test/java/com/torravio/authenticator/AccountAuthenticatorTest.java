/*
 * Checks the sign-in screen that creates the device account. The screen is reached two ways: as
 * the main screen opens it and as the account manager asks for it through the bound authenticator
 * service. A successful sign-in is judged by four things: the stored account, its user id in the
 * account's user data, a server-accepted token kept as the account password, and sync turned on
 * for both authorities. A failed one is judged by the error text, an enabled button, an open
 * screen and no account.
 */
package com.torravio.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrilia.writers.R;
import com.torravio.Platform;
import com.torravio.ServerTest;
import com.torravio.TorraVioActivity;
import com.torravio.provider.Constants;
import com.torravio.provider.NetworkUtilities;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AccountAuthenticatorTest extends ServerTest {

	/** The main screen's profile item with nobody signed in opens the sign-in screen for a result. */
	private AccountAuthenticator openFromMainScreen() {
		TorraVioActivity main = Robolectric.buildActivity(TorraVioActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		// The screen is built from the very intent the main screen started, after checking its
		// request code and target class.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(999, started.requestCode);
		assertEquals(AccountAuthenticator.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(AccountAuthenticator.class, started.intent).setup().get();
	}

	private static void enter(Activity screen, String userName, String password) {
		((EditText) screen.findViewById(R.id.et_user_name)).setText(userName);
		((EditText) screen.findViewById(R.id.et_password)).setText(password);
		// Tapping the button runs the screen's own input checks and, if they pass, the sign-in
		// against the server.
		screen.findViewById(R.id.btn_sign_in).performClick();
	}

	@Test
	public void signsInASeededUserFromTheMainScreen() throws Exception {
		AccountAuthenticator screen = openFromMainScreen();
		enter(screen, "alice", "alice-pass");
		// The sign-in does not finish at once, so the test waits until the screen finishes itself.
		waitFor(screen::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Account account = NetworkUtilities.getCurrentAccount(context);
		assertEquals(new Account("alice", Constants.ACCOUNT_TYPE), account);
		AccountManager am = AccountManager.get(context);
		// User data holds alice's server user id as a string.
		assertEquals("5", am.getUserData(account, "user_id"));
		// the password slot holds a token the server takes
		assertNotNull(NetworkUtilities.getDrafts(context, am.getPassword(account), true));
		// Both the drafts authority and the history authority must be syncable and synced
		// automatically for this account.
		for (String authority : new String[] { "com.torravio", "com.torravio.history" }) {
			assertEquals(1, ContentResolver.getIsSyncable(account, authority));
			assertTrue(ContentResolver.getSyncAutomatically(account, authority));
		}
	}

	@Test
	public void saysWhatIsWrongAndSignsNobodyIn() throws Exception {
		final AccountAuthenticator screen = openFromMainScreen();
		final TextView error = (TextView) screen.findViewById(R.id.tv_sign_in_error);
		enter(screen, "alice", "");
		// An empty password is refused before any server call, so the error is already set right
		// after the click.
		assertEquals("Enter your user name and password.", error.getText().toString());
		assertEquals(View.VISIBLE, error.getVisibility());
		// A user name of only a space is refused the same way.
		enter(screen, " ", "alice-pass");
		assertEquals(View.VISIBLE, error.getVisibility());

		// A wrong password passes the local check: the error is hidden while the server is asked,
		// and the server's refusal shows it again.
		enter(screen, "alice", "bob-pass");
		assertEquals(View.GONE, error.getVisibility());
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("Wrong user name or password", error.getText().toString());
		// The button is enabled again and the screen stays open, so the user can retry.
		assertTrue(screen.findViewById(R.id.btn_sign_in).isEnabled());
		assertFalse(screen.isFinishing());
		assertNull(NetworkUtilities.getCurrentAccount(context));

		// the up button gives up
		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Going up finishes the screen with RESULT_CANCELED and still no account.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(NetworkUtilities.getCurrentAccount(context));
	}

	@Test
	public void answersTheAccountManagersAddAccountRequest() throws Exception {
		final List<Bundle> results = new ArrayList<Bundle>();
		// Collects each result the authenticator sends back; any error fails the test.
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle result) {
				results.add(result);
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
				fail(message);
			}
		};
		// the account manager holds this permission when it calls the authenticator
		shadowOf((Application) context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// Binds the app's authenticator service by the authenticator action and the account type,
		// and wraps the binder in its interface.
		IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Platform.bind(context,
				"android.accounts.AccountAuthenticator", "accountType", Constants.ACCOUNT_TYPE));
		authenticator.addAccount(response, Constants.ACCOUNT_TYPE, null, null, new Bundle());
		// The first result carries the intent for the sign-in screen rather than an account.
		Intent intent = results.get(0).getParcelable(AccountManager.KEY_INTENT);

		AccountAuthenticator screen = Robolectric.buildActivity(AccountAuthenticator.class, intent).setup().get();
		enter(screen, "bob", "bob-pass");
		// The second result, sent once bob signs in, completes the request with the account's name
		// and type.
		waitFor(() -> results.size() == 2);
		assertEquals("bob", results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(Constants.ACCOUNT_TYPE, results.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertEquals("7", AccountManager.get(context).getUserData(NetworkUtilities.getCurrentAccount(context), "user_id"));
	}
}
