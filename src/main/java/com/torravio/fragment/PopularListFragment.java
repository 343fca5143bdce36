package com.torravio.fragment;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import com.torravio.tasks.PopularStoriesExtendTask;
import com.torravio.tasks.PopularStoriesFetchTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ListFragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * A list fragment representing a list of popular stories. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class PopularListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	
	@Override
	public ListView getListView() {
		// The list inside the pull-to-refresh widget R.id.list_view. It works only after
		// onCreateView has returned a view, since getView() is null before then.
		return getRefreshListView().getRefreshableView();
	};
	
	public PullToRefreshListView getRefreshListView(){
		// The pull-to-refresh widget whose inner list getListView() returns.
		return ((PullToRefreshListView) getView().findViewById(R.id.list_view));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}
	
	
	
	

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * 
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private boolean mTwoPane = false;
	private View vTwoPane;
	

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onPopularListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twoPane, View v);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onPopularListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twoPane, View v) {
		}

	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PopularListFragment() {

	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance survives configuration changes, so onCreate does not run again; mTwoPane
		// and vTwoPane are set again in onCreateView for the new layout.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popular_list_single, container, false);
		
		// Two-pane mode is inferred from the inflated layout holding a detail container. The
		// container view is passed to the callback so the activity can place the detail there.
		mTwoPane=false;
		vTwoPane=null;
		if(view.findViewById(R.id.popular_detail_container)!=null){
			// screen in two-pane mode
			mTwoPane=true;
			vTwoPane= view.findViewById(R.id.popular_detail_container);
		}
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// Notify the active callbacks interface (the activity, if the fragment
		// is attached to one) that an item has been selected.
		 StoryCursorAdapter.StoryHolder h = (StoryCursorAdapter.StoryHolder) view.getTag();
		// The holder is whatever the adapter stored as the row's tag. While detached, the dummy
		// callbacks ignore the click.
		mCallbacks.onPopularListItemSelected(h, mTwoPane, vTwoPane);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> finishedLoader) {
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try{
			StoryCursorAdapter adapter = new StoryCursorAdapter(getActivity(), cursor, true);
			setListAdapter(adapter);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Each view update has its own try, so a missing view or a null getView() skips only
			// that update and not the others.
			ProgressBar p = (ProgressBar) getView().findViewById(R.id.progressBar1); 
			p.setVisibility(View.GONE);
			p.setIndeterminate(true);
		}catch(Exception e){
			
		}
		// This replaces the loading text that onCreateLoader set.
		try{
			((TextView)getView().findViewById(R.id.empty_text)).setText("No stories to show");
		}catch(Exception e){
			
		}
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		try{
			((TextView)getView().findViewById(R.id.empty_text)).setText("Loading popular stories...");
		}catch(Exception e){
			
		}
		CursorLoader cursorLoader = null;

	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        String lang = SettingsActivity.getLanguagesAsString(getActivity().getApplicationContext());
        String genres = SettingsActivity.getCategoriesAsString(getActivity().getApplicationContext());
        boolean adult = mPrefs.getBoolean("adult", false);
		
		// The query carries a fixed limit of 25 and the current settings. For example, adult=false
		// is added when the preference is unset.
		Uri query = Uri.parse("content://com.torravio/stories/popular?limit=25"+ "&lang="+lang+"&adult="+adult+"&genre="+genres);
		Account userAccount = NetworkUtilities.getCurrentAccount(getActivity());
		// The account name is the only selection argument, and it is null when no account is
		// signed in. The selection string itself is always null.
		String selectionArgs[] = (userAccount == null ? null : new String[] { userAccount.name });
		
	    // The most liked stories come first, and ties go to the newest story.
	    String sortOrder = "likes DESC, date_created DESC";
	    cursorLoader = new CursorLoader(getActivity(), query, null, null, selectionArgs, sortOrder);
	    	    
	    
		return cursorLoader;
	}
	
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			// This must run before mActivatedPosition is overwritten below, because clearing
			// unchecks the previously activated row.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		LoaderManager lm = getActivity().getSupportLoaderManager();
		// This uses the activity's LoaderManager, not the fragment's, so id 1002 must not clash
		// with loaders of other fragments in the same activity. Because initLoader reuses an
		// existing loader with this id, the settings read in onCreateLoader are taken only when
		// the loader is first created.
		lm.initLoader(1002, null, this);
		final PullToRefreshListView lv = getRefreshListView();
		// A network fetch starts each time the view is created, in addition to the loader above.
		PopularStoriesFetchTask dataTask = new PopularStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv);
		dataTask.execute();
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
	            // Pull-down fetches the list again. Any other mode is taken as pull-up and loads
	            // more items.
	            if(mode == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH){

	                // Pull down view to refresh
	                PopularStoriesFetchTask dataTask = new PopularStoriesFetchTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv);
	                dataTask.execute();
	            }else{

	                // Pull up view to load more items
	            	PopularStoriesExtendTask dataTask = new PopularStoriesExtendTask(NetworkUtilities.getCurrentAccount(getActivity()), getActivity(), lv);
	                dataTask.execute();
	            }
	        
				
			}
			
		});
		lv.setRefreshing();
		
		
	
	}
}
