/*
 * Downloads the chapter list for one chapter id, writes each chapter to the local database, and
 * then marks the content URI next/<chapterId> as changed so its observers can reload. The hosting
 * activity's indeterminate progress bar is shown before the work and hidden after it. No result
 * goes back to the UI thread; observers of that URI pick up the new rows.
 */
package com.torravio.tasks;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.app.ProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NextChapterLoaderTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Account userAccount;
    private int chapterId;
    ListActivity activity;
    private ProgressDialog pd;
    JSONArray chapters;

    public NextChapterLoaderTask(Account userAccount, Context context,
            int chapterId, ListActivity activity) {
        this.chapterId = chapterId;
        this.context = context;
        this.userAccount = userAccount;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String accessToken = null;
        if (userAccount != null) {
            accessToken = AccountManager.get(context).getPassword(userAccount);
        }
        // When offline nothing is fetched or notified, but onPostExecute still hides the progress
        // bar.
        if (NetworkUtilities.isOnline(context)) {
            chapters = NetworkUtilities.getChapterList(context, chapterId,
                    accessToken);

            // This outer catch takes any other exception from the loop or the notify call. The
            // work then simply ends, and the progress bar is still cleared.
            try {
                for (int i = 0; i < chapters.length(); i++) {
                    try {
                        // A malformed entry is logged and skipped, and the rest are still stored.
                        JSONObject chapter = chapters.getJSONObject(i);
                        DatabaseClient.updateChapterList(chapter, context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // One change notice is sent after all chapters are stored, and the null observer
                // argument excludes no observer.
                context.getContentResolver().notifyChange(
                        Uri.parse("content://com.torravio"
                                + "/next/" + chapterId), null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (pd != null)
            pd.dismiss();
        // activity may be null; the progress bar is changed only when an activity was given.
        if (activity != null) {
            activity.setSupportProgressBarIndeterminateVisibility(false);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if (activity != null)
            activity.setSupportProgressBarIndeterminateVisibility(true);
        super.onPreExecute();
    }

}
