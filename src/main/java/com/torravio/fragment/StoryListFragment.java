/*
 * Shows a pull-to-refresh list of new stories from a content provider cursor and reports taps to
 * its host activity. onCreateView inflates the layout and checks for a two-pane layout.
 * onViewCreated then starts loader 1001 and a background fetch task. The loader callbacks build
 * the query URI from preferences and set a new StoryCursorAdapter when rows arrive. Pulling from
 * the top runs a fresh fetch, and pulling from the other end runs an extend task; the host must
 * implement Callbacks, and the instance is retained across configuration changes.
 */
package com.torravio.fragment;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.SettingsActivity;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.NewStoriesExtendTask;
import com.torravio.tasks.NewStoriesFetchTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

public class StoryListFragment extends org.holoeverywhere.app.ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle key under which onSaveInstanceState stores the checked row; it is written only when a
     * row is actually activated.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Host activities must implement this, and onAttach rejects any that don't. The two-pane flag
     * and container view are passed along so the host decides where the selected story appears.
     */
    public interface Callbacks {
        public void onStoryListItemSelected(StoryCursorAdapter.StoryHolder tag, boolean mTwoPane,
                View vtwoPane);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onStoryListItemSelected(StoryCursorAdapter.StoryHolder tag, boolean mTwoPane,
                View vTwoPane) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Index of the checked row, or INVALID_POSITION when none is checked; setActivatedPosition
     * keeps it in step with the list.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * True when the inflated layout contains a story_detail_container; it is reset on every
     * onCreateView.
     */
    private boolean mTwoPane = false;

    private View vTwoPane;

    /**
     * Returns the inner ListView of the pull-to-refresh wrapper rather than the fragment's default
     * list, so it only works once onCreateView has produced a view.
     */
    public org.holoeverywhere.widget.ListView getListView() {
        return getRefreshListView().getRefreshableView();
    }

    public PullToRefreshListView getRefreshListView() {
        return ((PullToRefreshListView) getView().findViewById(R.id.list_view));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(getListView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance through configuration changes, so fields such as mActivatedPosition
        // survive until onCreateView and onAttach refresh the view-related ones.
        setRetainInstance(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The view may not exist yet when the loader is created, so a failed lookup is ignored and
        // the loading message is skipped.
        try {
            ((TextView) getView().findViewById(R.id.empty_text))
                    .setText("Loading newest stories...");
        } catch (Exception e) {

        }
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String languages = SettingsActivity.getLanguagesAsString(getActivity().getApplicationContext());
        String categories = SettingsActivity.getCategoriesAsString(getActivity().getApplicationContext());
        boolean adult = preferences.getBoolean("adult", false);
        
        // Builds the query from settings; for example, languages "en", adult false and categories
        // "1,2" give ...?limit=25&lang=en&adult=false&genre=1,2, and the provider applies these
        // filters.
        Uri uri = Uri.parse("content://com.torravio/stories/new?limit=25&lang=" + languages
                + "&adult=" + adult + "&genre=" + categories);
        Account acc = NetworkUtilities.getCurrentAccount(getActivity());
        // The account name goes in as the single selection argument, or null when there is no
        // account; rows come back newest first by date_created.
        return new CursorLoader(getActivity(), uri, null, null,
                acc == null ? null : new String[] {
                    acc.name
                }, "date_created DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.story_list_single, container, false);
        try {
            mTwoPane = false;
            vTwoPane = null;
            if (v.findViewById(R.id.story_detail_container) != null) {
                mTwoPane = true;
                vTwoPane = v.findViewById(R.id.story_detail_container);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerForContextMenu(v.findViewById(R.id.list_view));
        final PullToRefreshListView lv = (PullToRefreshListView) v.findViewById(R.id.list_view);
        registerForContextMenu(lv.getRefreshableView());
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(org.holoeverywhere.widget.ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Reads the StoryHolder the adapter attached to the row view and forwards it together with
        // the two-pane flag and container.
        StoryCursorAdapter.StoryHolder holder = (StoryCursorAdapter.StoryHolder) v.getTag();
        mCallbacks.onStoryListItemSelected(holder, mTwoPane, vTwoPane);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            ((StoryCursorAdapter) getListAdapter()).swapCursor(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A closed cursor cannot back an adapter, so the loader is restarted under the same id and
        // this delivery is dropped.
        if (cursor.isClosed()) {
            getActivity().getSupportLoaderManager().restartLoader(1001, null, this);
            return;
        }
        try {
            // Each delivery builds a new adapter around the cursor instead of swapping the cursor
            // into the old adapter.
            StoryCursorAdapter adapter = new StoryCursorAdapter(getActivity(), cursor, true);
            setListAdapter(adapter);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Once data has arrived, the empty text switches from the loading message to the
        // no-stories message.
        try {
            ((TextView) getView().findViewById(R.id.empty_text)).setText("No stories to show");
        } catch (Exception e) {

        }
        try {
            ProgressBar p = (ProgressBar) getView().findViewById(R.id.progressBar1);
            p.setVisibility(View.GONE);
            p.setIndeterminate(true);
        } catch (Exception e) {

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no row is activated, so a restored bundle has no key in that
        // case.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Id 1001 must match the restartLoader call in onLoadFinished so that both refer to the
        // same loader.
        getActivity().getSupportLoaderManager().initLoader(1001, null, this);
        final PullToRefreshListView lv = getRefreshListView();
        // From Honeycomb on, execute() runs tasks one at a time, so the first fetch goes on the
        // thread pool to run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            NewStoriesFetchTask task = new NewStoriesFetchTask(NetworkUtilities
                    .getCurrentAccount(getActivity()), getActivity(), lv);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new NewStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()),
                    getActivity(), lv).execute();
        }
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // PULL_FROM_START means the user pulled at the top, which fetches the newest
                // stories again; any other mode extends the list instead.
                PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
                if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
                    new NewStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()),
                            getActivity(), lv).execute();
                } else {
                    new NewStoriesExtendTask(NetworkUtilities.getCurrentAccount(getActivity()),
                            getActivity(), lv).execute();
                }
            }
        });
        registerForContextMenu(lv);
        // Puts the list into its refreshing state as soon as the view appears.
        lv.setRefreshing();
    }

    /**
     * Passing INVALID_POSITION unchecks the row that was activated before; any other value checks
     * that row. The value is stored in both cases.
     */
    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Single choice mode lets the list keep one row checked for setActivatedPosition, and NONE
     * turns checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
