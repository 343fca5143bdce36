/*
 * Fetches the first page of new stories, stores them with their authors in the local database,
 * then reloads the list from the content provider. onPreExecute shows the refresh indicator.
 * doInBackground downloads only when the device is online. onPostExecute queries stories/new with
 * a limit equal to the adapter's current count, at least 25, and gives the cursor to the
 * StoryCursorAdapter. Failures in the UI step are logged rather than thrown. If the adapter can't
 * be found or isn't a StoryCursorAdapter, the new cursor is closed and the list keeps its old
 * rows.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewStoriesFetchTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Account userAccount;
    private PullToRefreshListView list;
    private static final String TAG = "NewStoryFetchTask";

    public NewStoriesFetchTask(Account userAccount, Context context,
            PullToRefreshListView l) {
        this.userAccount = userAccount;
        this.context = context;
        list = l;
        Throwable t = new Throwable();
        t.printStackTrace();
    }

    /**
     * Without an account no access token is sent, and the local query gets no selection arguments.
     */
    public NewStoriesFetchTask(Context context, PullToRefreshListView l) {
        this(null, context, l);
    }

    @Override
    protected Void doInBackground(Void... params) {
        String accessToken = null;
        String userAccountName = null;
        // Both values stay null without an account, so authors are stored with a null account
        // name.
        if (userAccount != null) {
            accessToken = AccountManager.get(context).getPassword(userAccount);
            userAccountName = userAccount.name;
        }
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String languageIds = SettingsActivity.getLanguagesAsString(context);
        String genreIds = SettingsActivity.getCategoriesAsString(context);
        // every genre selected means no genre filter
        if (genreIds.equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12"))
            genreIds = null;
        boolean adult = prefs.getBoolean("adult", false);

        try {
            // When offline nothing is fetched, and onPostExecute reloads the stored rows as they
            // are.
            if (NetworkUtilities.isOnline(context)) {
                JSONArray stories = NetworkUtilities.getNewStories(context,
                        accessToken, adult, languageIds, genreIds);
                if (stories != null && stories.length() > 0) {
                    for (int i = 0; i < stories.length(); i++) {
                        JSONObject story;
                        try {
                            // A JSONException on one entry is logged and skips only that story;
                            // the remaining stories are still stored, each author before its
                            // story.
                            story = (JSONObject) stories.get(i);
                            JSONObject author = story.getJSONObject("author");
                            DatabaseClient.updateAuthor(author, context,
                                    userAccountName);
                            DatabaseClient.updateStory(story, context);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        } catch (InvalidResponseException e) {
            e.printStackTrace();
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (list != null) {
            StoryCursorAdapter adapter = null;
            // 25 is kept when the adapter lookup fails. The empty inner catch also keeps it when
            // getCount throws, for example on a null adapter.
            int limit = 25;
            try {
                adapter = (StoryCursorAdapter) (list.getRefreshableView().getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list
                        .getRefreshableView().getAdapter()).getWrappedAdapter()
                        : list.getRefreshableView().getAdapter());
                try {
                    limit = adapter.getCount();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // No extra page is added here: 8 shown rows query 25 and 60 rows query 60, so a
            // refresh keeps at least what was shown.
            if (limit < 25)
                limit = 25;
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String languageIds = SettingsActivity
                    .getLanguagesAsString(context);
            String genreIds = SettingsActivity.getCategoriesAsString(context);
            boolean adult = prefs.getBoolean("adult", false);

            Uri data = Uri.parse("content://com.torravio"
                    + "/stories/new" + "?limit=" + limit + "&lang="
                    + languageIds + "&adult=" + adult + "&genre=" + genreIds);
            // When there is an account, its name is the only selection argument, with a null
            // selection.
            Cursor c = context.getContentResolver().query(
                    data,
                    null,
                    null,
                    userAccount == null ? null : new String[] { userAccount.name },
                    "date_created DESC");
            try {

                // With no story adapter to take it, the new cursor is closed.
                if (adapter == null) {
                    if (c != null)
                        c.close();
                } else {
                    // An absent cursor is swapped in; otherwise changeCursor replaces the old
                    // cursor and closes it.
                    if (adapter.getCursor() == null) {
                        adapter.swapCursor(c);
                    } else
                        adapter.changeCursor(c);
                }
                // Runs after every branch above, including the one with no adapter, so the
                // indicator started in onPreExecute is stopped unless the cursor handoff throws
                // first.
                list.onRefreshComplete();

            } catch (Exception e) {
                e.printStackTrace();
            }
            
                // Starts only when a list was given, after the reload.
                new StartupTasks(context).execute();

        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if (list != null) {
            try {
                // Shows the refresh indicator for the whole download; a failure here is logged and
                // the task continues.
                list.setRefreshing(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPreExecute();
    }

}
