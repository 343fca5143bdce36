package com.torravio.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.melrilia.writers.R;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.Constants;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in screen. The app starts it for a result (request 999) when nobody is signed in; the
 * account manager starts it through AuthenticatorService with a response to answer. A successful
 * sign-in adds the account: the access token as its password, the user's id as user data
 * "user_id", synced for drafts and history.
 */
public class AccountAuthenticator extends Activity {

	private AccountAuthenticatorResponse mResponse;
	private Bundle mResult;
	private EditText mUserName, mPassword;
	private TextView mError;
	private Button mSignIn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SettingsActivity.setTheme is out of reach from this package; the manifest theme applies.
		setContentView(R.layout.activity_sign_in);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);

		// Present only when the account manager started this screen
		mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mResponse != null) {
			mResponse.onRequestContinued();
		}

		mUserName = (EditText) findViewById(R.id.et_user_name);
		mPassword = (EditText) findViewById(R.id.et_password);
		mError = (TextView) findViewById(R.id.tv_sign_in_error);
		mSignIn = (Button) findViewById(R.id.btn_sign_in);
		mSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userName = mUserName.getText().toString().trim();
				String password = mPassword.getText().toString();
				if (userName.length() == 0 || password.length() == 0) {
					showError("Enter your user name and password.");
					return;
				}
				mError.setVisibility(View.GONE);
				mSignIn.setEnabled(false);
				new SignInTask(userName, password).execute();
			}
		});
	}

	private void showError(String message) {
		mError.setText(message);
		mError.setVisibility(View.VISIBLE);
	}

	/** Adds the signed-in user's account and closes the screen with RESULT_OK. */
	private void addAccount(String userName, JSONObject answer) throws JSONException {
		Account account = new Account(userName, Constants.ACCOUNT_TYPE);
		Bundle userData = new Bundle();
		userData.putString("user_id", String.valueOf(answer.getInt("user_id")));
		AccountManager.get(this).addAccountExplicitly(account, answer.getString("access_token"), userData);
		// drafts and reading history
		ContentResolver.setIsSyncable(account, "com.torravio", 1);
		ContentResolver.setSyncAutomatically(account, "com.torravio", true);
		ContentResolver.setIsSyncable(account, "com.torravio.history", 1);
		ContentResolver.setSyncAutomatically(account, "com.torravio.history", true);

		mResult = new Bundle();
		mResult.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		mResult.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Answers the account manager's request, if there is one: the new account, or canceled when
	 * the screen closes without a sign-in.
	 */
	@Override
	public void finish() {
		if (mResponse != null) {
			if (mResult != null) {
				mResponse.onResult(mResult);
			} else {
				mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			mResponse = null;
		}
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}

	/** Asks the server for the user's access token; a refusal or failure is shown on screen. */
	private class SignInTask extends AsyncTask<Void, Void, JSONObject> {
		private final String userName, password;
		private String error;

		SignInTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return NetworkUtilities.signIn(getApplicationContext(), userName, password);
			} catch (InvalidResponseException e) {
				// the server's message, e.g. a wrong user name or password
				error = e.getMessage();
			} catch (ConnectionException e) {
				e.printStackTrace();
				error = "Could not reach the server.";
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			mSignIn.setEnabled(true);
			if (answer != null) {
				try {
					addAccount(userName, answer);
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					error = "Unexpected answer from the server.";
				}
			}
			showError(error);
		}
	}
}
