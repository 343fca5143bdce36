/*
 * Loads a further page of new stories into a pull-to-refresh list. onPreExecute records how many
 * rows the list's adapter holds, and doInBackground passes that count to getNewStoriesOffset.
 * doInBackground then stores each returned story and its author in the local database.
 * onPostExecute queries the content provider again with a larger limit, hands the cursor to the
 * adapter and starts a StartupTasks run. The language, genre and adult settings are read twice
 * from the same preferences, once for the network request and once for the local query.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewStoriesExtendTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Account userAccount;
    private PullToRefreshListView list;
    private static final String TAG = "NewStoryFetchTask";
    /**
     * Set in onPreExecute on the UI thread and read later by doInBackground; it stays 0 when no
     * list was given.
     */
    private int rows;

    public NewStoriesExtendTask(Account userAccount, Context context,
            PullToRefreshListView l) {
        this.userAccount = userAccount;
        this.context = context;
        list = l;
    }

    /**
     * Without an account no access token is sent, and the local query gets no selection arguments.
     */
    public NewStoriesExtendTask(Context context, PullToRefreshListView l) {
        this(null, context, l);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Both values stay null without an account, so authors are stored with a null account
        // name.
        String accessToken = null;
        String userAccountName = null;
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
            // Only these two checked exceptions are caught; after either one nothing is stored,
            // and onPostExecute still reloads whatever the database already holds.
            JSONArray stories = NetworkUtilities.getNewStoriesOffset(context,
                    accessToken, adult, languageIds, genreIds, rows);

            if (stories != null && stories.length() > 0) {
                for (int i = 0; i < stories.length(); i++) {
                    JSONObject story;
                    try {
                        // A JSONException on one entry, such as a story with no author object, is
                        // logged and skips only that story. The author is written before its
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
            // The refreshable ListView may wrap its adapter in a WrapperListAdapter, so that
            // wrapper is unwrapped to reach the StoryCursorAdapter.
            StoryCursorAdapter adapter = (StoryCursorAdapter) (list.getRefreshableView().getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list
                    .getRefreshableView().getAdapter()).getWrappedAdapter()
                    : list.getRefreshableView().getAdapter());
            // The new limit is the current count, raised to at least 25, plus one page of 25. For
            // example, 10 shown rows give 25 + 25 = 50, and 40 rows give 40 + 25 = 65.
            int limit = adapter.getCount();
            if (limit < 25)
                limit = 25;
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            String languageIds = SettingsActivity
                    .getLanguagesAsString(context);
            // Unlike in doInBackground, a full genre selection is not cleared here, so the whole
            // list goes into the URI.
            String genreIds = SettingsActivity.getCategoriesAsString(context);
            boolean adult = prefs.getBoolean("adult", false);

            // load one more page than is currently shown
            limit = limit + 25;
            Uri data = Uri.parse("content://com.torravio"
                    + "/stories/new" + "?limit=" + limit + "&lang="
                    + languageIds + "&adult=" + adult + "&genre=" + genreIds);
            // When there is an account, its name is the only selection argument, with a null
            // selection; the content provider decides how to use it.
            Cursor c = context.getContentResolver().query(
                    data,
                    null,
                    null,
                    userAccount == null ? null : new String[] { userAccount.name },
                    "date_created DESC");
            // An absent cursor is swapped in. An existing one is replaced by changeCursor, which
            // closes the old cursor.
            if (adapter.getCursor() == null) {
                adapter.swapCursor(c);
            } else
                adapter.changeCursor(c);
            // Stops the refresh indicator only after the new cursor is in place.
            list.onRefreshComplete();
        }
        // Runs whether or not a list was given.
        new StartupTasks(context).execute();
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (list != null) {
            StoryCursorAdapter adapter = (StoryCursorAdapter) (list.getRefreshableView().getAdapter() instanceof WrapperListAdapter ? ((WrapperListAdapter) list
                    .getRefreshableView().getAdapter()).getWrappedAdapter()
                    : list.getRefreshableView().getAdapter());
            // Taken before the background step, so the count matches what the adapter showed when
            // the task began.
            rows = adapter.getCount();
        }

    }

}
