/*
 * Hosts the app's main story lists. One content container, R.id.fragment1, is swapped to a list
 * fragment chosen from the action bar drop-down or from a sliding side menu, and both look up the
 * parallel arrays list_names and list_keys by position. The list fragments report taps through
 * their callback interfaces, and each handler either starts a reader, profile or editor activity
 * or, in two-pane layouts, puts a StoryDetailFragment into a detail container. A preference
 * listener flags changes that need a relaunch, which onResume carries out, and refreshes or
 * redraws the list for other keys. Creation also sets up GCM and sends the push key to the server
 * on a background thread.
 */
package com.torravio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.authenticator.AccountAuthenticator;
import com.torravio.fragment.ClassicsListFragment;
import com.torravio.fragment.DraftsListFragment;
import com.torravio.fragment.EditorsPickListFragment;
import com.torravio.fragment.FavouriteListFragment;
import com.torravio.fragment.HistoryListFragment;
import com.torravio.fragment.PopularListFragment;
import com.torravio.fragment.StoryDetailFragment;
import com.torravio.fragment.StoryListFragment;
import com.torravio.fragment.TopAuthorListFragment;
import com.torravio.fragment.WeeklyAuthorListFragment;
import com.torravio.listview.DraftsCursorAdapter;
import com.torravio.listview.FavouriteCursorTreeAdapter;
import com.torravio.listview.StoryCursorAdapter;
import com.torravio.listview.UserHolder;
import com.torravio.provider.ConnectionException;
import com.torravio.provider.InvalidResponseException;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.NewStoriesFetchTask;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.addon.AddonSlidingMenu;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;
import org.holoeverywhere.widget.ListView;

/**
 * Turns on the SlidingMenu addon for this activity; requireSlidingMenu looks that addon up and
 * casts it, so the lookup depends on this annotation.
 */
@Activity.Addons("SlidingMenu")
public class TorraVioActivity extends Activity 
	implements StoryListFragment.Callbacks, PopularListFragment.Callbacks, 
	ClassicsListFragment.Callbacks, FavouriteListFragment.Callbacks, TopAuthorListFragment.Callbacks, WeeklyAuthorListFragment.Callbacks, EditorsPickListFragment.Callbacks, ActionBar.OnNavigationListener, HistoryListFragment.Callbacks, DraftsListFragment.Callbacks, AdapterView.OnItemClickListener {

	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPager mViewPager;
	/**
	 * Set to true in onCreate only when the inflated layout contains R.id.story_detail_container;
	 * otherwise it keeps its default of false.
	 */
	private boolean mTwoPane;
	/**
	 * Created on first use by postDelayed and bound to the main looper, so posted runnables run on
	 * the UI thread.
	 */
	private Handler mHandler;
	SpinnerAdapter mSpinnerAdapter;
	private static final String ACTIVE_TAB = "Tab";
	/**
	 * Index of the "new" tab, written by the SectionsPagerAdapter constructor; it stays 0 when
	 * that tab is not enabled.
	 */
	int newPosition = 0;
	/**
	 * Set by ThemeListener when a change needs the activity rebuilt, and read and cleared by
	 * onResume, which then relaunches the app.
	 */
	private boolean schduledRestart = false;
	/**
	 * Tracks whether the sliding menu is open. The menu's open and close listeners and the delayed
	 * runnables update it, and the home button uses it to choose between opening and closing the
	 * menu.
	 */
	private boolean isMenu = false;


	/**
	 * Default shared preferences; the listener below is registered on them in onCreate, and
	 * SectionsPagerAdapter reads its tab set from them.
	 */
	private SharedPreferences preferences;
	/**
	 * Kept in a field so the registered listener stays referenced for as long as the activity
	 * lives.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	/**
	 * Implements both the platform and the HoloEverywhere preference listener interfaces with
	 * matching bodies, so it can be registered with either preferences API. Theme, tab and cover
	 * keys mark a relaunch, "language" starts a fresh fetch, and "dyslexic" redraws the visible
	 * rows. Any other key clears the flag, so a pending relaunch is dropped if an unrelated key
	 * changes before onResume runs.
	 */
	private final class ThemeListener implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, org.holoeverywhere.preference.SharedPreferences.OnSharedPreferenceChangeListener{
		/**
		 * HoloEverywhere variant; it handles the keys exactly as the platform overload below does.
		 */
		public void onSharedPreferenceChanged(SharedPreferences spref, String key){
			if (key.equals("pref_ui_theme")){
	        	schduledRestart = true;
	        } else if (key.equals("pref_ui_tabs")){
	        	schduledRestart = true;
	        } else if (key.equals("language")){
		    	// Stays null when the cast fails, for example if R.id.list_view is not a
		    	// PullToRefreshListView; the task is then started without a list view.
		    	PullToRefreshListView lv = null;
		    	try{
		    		lv = (PullToRefreshListView) findViewById(R.id.list_view);
		    	} catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	// Refetches new stories for the current account with the application context, so
		    	// the task does not hold this activity; the list view, possibly null, is handed
		    	// over for the task to refresh.
		    	new NewStoriesFetchTask(NetworkUtilities.getCurrentAccount(getApplicationContext()), getApplicationContext(), lv).execute();
		    	// The new-stories loader keeps the languages it was created with; left in place it
		    	// would reload them over the fetched rows when the list starts again.
		    	getSupportLoaderManager().destroyLoader(1001);
	        } else if (key.equals("dyslexic")){
	        		//redraw the list view
	        		try{
		        		// If the view is absent, findViewById returns null and the
		        		// NullPointerException on the next line is caught, so the preference
		        		// change is ignored rather than crashing.
		        		PullToRefreshListView lv = (PullToRefreshListView) TorraVioActivity.this.findViewById(R.id.list_view);  
	        			// Invalidating makes the list rebind its visible rows, so they pick up the
	        			// changed setting without reloading data.
	        			lv.getRefreshableView().invalidateViews();
	        		}
	        		catch (Exception e){
	        			e.printStackTrace();
	        		}
	        } else if (key.equals("covers")){
	        	schduledRestart = true;
	        } else {
	        	schduledRestart = false;
	        }
		}
		/**
		 * Platform SharedPreferences variant; the branches match the HoloEverywhere overload
		 * above.
		 */
		public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, java.lang.String key) {
			if (key.equals("pref_ui_theme")){
	        	schduledRestart = true;
	        } else if (key.equals("pref_ui_tabs")){
	        	schduledRestart = true;
	        } else if (key.equals("language")){
		    	PullToRefreshListView lv = null;
		    	try{
		    		lv = (PullToRefreshListView) findViewById(R.id.list_view);
		    	} catch (Exception e){
		    		e.printStackTrace();
		    	}
		    	new NewStoriesFetchTask(NetworkUtilities.getCurrentAccount(getApplicationContext()), getApplicationContext(), lv).execute();
		    	// Destroys loader 1001 for the same reason given in the other overload.
		    	getSupportLoaderManager().destroyLoader(1001);
	        } else if (key.equals("dyslexic")){
	        	//redraw the list view
	        	try{
	        		PullToRefreshListView lv = (PullToRefreshListView) TorraVioActivity.this.findViewById(R.id.list_view);  
	        		lv.getRefreshableView().invalidateViews();
	        	}
	        	catch (Exception e){
	        		e.printStackTrace();
	        	} 
	        } else if (key.equals("covers")){
	        	schduledRestart = true;
	        } else {
	        	schduledRestart = false;
	        }
		}
	}



	/**
	 * Outside split mode, opens the reader at the story's last chapter when last_chapter is
	 * positive, otherwise at its first chapter. For example, last_chapter 0 with FirstChapterId 42
	 * sends "chapter" = 42. In split mode, the story id goes to a StoryDetailFragment in
	 * R.id.story_detail_container instead.
	 */
	@Override
	public void onStoryListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean split, View v) {
		if(!split){
			if (holder.last_chapter>0){
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
				detailIntent.putExtra("chapter", holder.last_chapter);
	    		startActivity(detailIntent);
			} else {
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
	    		detailIntent.putExtra("chapter", holder.FirstChapterId);
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    		startActivity(detailIntent);   
			}
		} else {			
	    	// The detail fragment receives only the story id under "item_id" and loads the rest
	    	// itself.
	    	StoryDetailFragment fragment = new StoryDetailFragment();
	        Bundle b = new Bundle();
	        b.putInt("item_id", holder.StoryId);
	        fragment.setArguments(b);
	        getSupportFragmentManager().beginTransaction()
	        .replace(R.id.story_detail_container, fragment)
	        .commit();
		}
	}

	/**
	 * Carries out a relaunch flagged by ThemeListener once the user returns, for example from
	 * settings. The flag is cleared first so this instance does not relaunch a second time.
	 */
	protected void onResume(){
		super.onResume();
		if (schduledRestart){
			schduledRestart = false;
			// Uses the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP and finishes this
			// instance, so the new activity is built from scratch with the changed theme, tabs or
			// covers.
			Intent i = getBaseContext().getPackageManager()
				    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(i);
		}
	}

	protected void onPause(){
		// Sets the fade animation for the transition away from this activity before the superclass
		// pause runs.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
	
	/**
	 * Any exception thrown by the superclass save is swallowed, so saving state never aborts the
	 * pause.
	 */
	protected void onSaveInstanceState(Bundle outState){
		try{
			super.onSaveInstanceState(outState);
		} catch (Exception e){
		}
	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    
	}
	
	/**
	 * The order of the steps matters. The theme is applied before setContentView so the views
	 * inflate with it. The sliding menu's content is built before its width and listeners are set.
	 * The preference listener is in place before the first fragment is committed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied after super.onCreate but before any layout is inflated, because views inflated
		// earlier would keep the previous theme.
		SettingsActivity.setTheme(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		setContentView(R.layout.activity_pocket_writers);
		
		// Needs the addon enabled by the class annotation; the cast fails if a different addon
		// type is returned.
		AddonSlidingMenu.AddonSlidingMenuA addonSM = requireSlidingMenu();
		SlidingMenu sm = addonSM.getSlidingMenu();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The side menu lists the same list_names entries as the drop-down, and tapping one is
		// handled by MenuArrayAdapter.
		addonSM.setBehindContentView(makeMenuView(savedInstanceState));
		addonSM.setSlidingActionBarEnabled(true);
		
		// The menu width is a fraction of the current screen width, recomputed each time the
		// activity is created.
		sm.setBehindWidth(computeMenuWidth());
		// With margin touch mode, the menu opens only on a swipe that starts near the screen edge,
		// so horizontal gestures inside the lists still reach the lists.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setSlidingEnabled(true);
		// These open and close listeners keep isMenu in step when the user drags the menu rather
		// than pressing home.
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				isMenu = true;
			}
		});
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() {
				isMenu = false;
			}			
		});
		// Starts with the content showing and the menu closed, matching the reset of isMenu.
		sm.showContent();
		isMenu = false;

		// Drop-down entries come from list_names; onNavigationItemSelected maps the chosen
		// position through list_keys, so both arrays must keep the same order.
		mSpinnerAdapter = ArrayAdapter.createFromResource(this,
		        R.array.list_names, android.R.layout.simple_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        listener = new ThemeListener();
        preferences.registerOnSharedPreferenceChangeListener(listener); //set listener

        String[] strings = getResources().getStringArray(R.array.list_names);
		// The first screen is always the new-stories list, tagged with the first display name;
		// list_names must therefore have at least one entry.
		Fragment fragment = new StoryListFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment1, fragment, strings[0]);
		ft.commit();
		
		try{
			// If these checks throw (unsupported device or missing manifest entries), the outer
			// catch swallows the exception, skipping push setup without stopping onCreate.
			GCMRegistrar.checkDevice(this);
		    GCMRegistrar.checkManifest(this);
		    final String regId = GCMRegistrar.getRegistrationId(this);
		    // An empty registration id leads to a new registration request; otherwise the stored
		    // id is sent to the server, but only when the user has an access token.
		    if (regId.equals("")) {
		      // Automatically registers application on startup.
		      GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		    } else {
		      final String accessToken = NetworkUtilities.getAccessToken(getApplicationContext());
		      // Without an access token nothing is uploaded; this is the case when no account is
		      // signed in.
		      if (accessToken != null){
			      // The key goes up in the background, off the main thread.
			      new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
					      int tryCount = 0;
					      boolean tokenSet = false;
					      // Each attempt counts, whether it throws or returns false. The loop stops as soon
					      // as setPushKey returns true, or after the fifth attempt.
					      while (!tokenSet && tryCount < 5){
					    	  try {
					    		  tokenSet = NetworkUtilities.setPushKey(getApplicationContext(), accessToken, regId);
					    		  tryCount++;
					    	  } catch (InvalidResponseException e) {
					    		  tryCount++;
					    		  e.printStackTrace();
							  } catch (ConnectionException e) {
								  tryCount++;
								  e.printStackTrace();
							  } catch (Exception e){
								  tryCount++;
								  e.printStackTrace();
							  }
					      }
					      return null;
					}
			      }.execute();
		      }
		    }
		}
		catch(Exception e){}			
		if (savedInstanceState != null) {
			savedInstanceState.getInt(ACTIVE_TAB);  
		}
		
		if (findViewById(R.id.story_detail_container) != null) {
			// The detail container view is present only in two-pane
			// layouts.
			mTwoPane = true;
		}


	}

	/**
	 * Returns the SlidingMenu addon instance attached to this activity; onCreate, MenuArrayAdapter
	 * and onOptionsItemSelected all use it to show or hide the menu.
	 */
	public AddonSlidingMenu.AddonSlidingMenuA requireSlidingMenu() {
		return (AddonSlidingMenu.AddonSlidingMenuA) addon(AddonSlidingMenu.class);
	}

	/**
	 * Resolves the dimension resource as a fraction with the screen width as base and 1 as parent
	 * base. If the resource were 80%, a 720-pixel-wide screen would give 576 pixels; a
	 * parent-relative %p value would be taken of 1, not of the width.
	 */
	private int computeMenuWidth() {
		return (int) getResources().getFraction(R.dimen.demo_menu_width,
				getResources().getDisplayMetrics().widthPixels, 1);
	}

	/**
	 * Inflates the menu layout and fills its list before it is handed to the sliding menu as the
	 * behind view.
	 */
	private View makeMenuView(Bundle savedInstanceState) {
		return prepareMenuView(getLayoutInflater().inflate(R.layout.menu), savedInstanceState);
	}

	/**
	 * Schedules r on the main thread after delay milliseconds, creating the shared handler on
	 * first use.
	 */
	public void postDelayed(Runnable r, long delay) {
		if (mHandler == null) {
			mHandler = new Handler(getMainLooper());
		}
		mHandler.postDelayed(r, delay);
	}

	/**
	 * One MenuArrayAdapter instance both supplies the rows and handles their clicks, so it reads
	 * the tapped position from the same list_names array it displays.
	 */
	private View prepareMenuView(View view, Bundle savedInstanceState) {
		ListView list = (ListView)view.findViewById(R.id.list);
		Resources res = getResources();

		String[] lists = res.getStringArray(R.array.list_names);
		MenuArrayAdapter adapter = new MenuArrayAdapter(this, android.R.layout.simple_list_item_1, lists);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);
		return view;
	}

	/**
	 * Side-menu adapter: renders list_names entries in a light text colour and, on a tap, swaps
	 * the content fragment, then closes the menu.
	 */
	private class MenuArrayAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {

		public MenuArrayAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		public MenuArrayAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		/**
		 * Recolours the row the superclass returns, whether it was recycled or newly created; this
		 * only works because the row layout's root is a TextView.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			TextView view = (TextView)super.getView(position, v, parent);
			view.setTextColor(getResources().getColor(R.color.page_white));
			return view;
		}

		/**
		 * The position indexes both list_names (the display name and fragment tag) and list_keys
		 * (which fragment to build). A key that matches no branch gives a DummySectionFragment
		 * showing position + 1; for example, position 3 shows "4".
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String[] strings = getResources().getStringArray(R.array.list_names);
			String[] tags = getResources().getStringArray(R.array.list_keys);

			Fragment fragment;
			if (tags[position].equalsIgnoreCase("new")){
				fragment = new StoryListFragment();
			} else if (tags[position].equalsIgnoreCase("popular")){
				fragment = new PopularListFragment();
			} else if (tags[position].equalsIgnoreCase("classic")){
				fragment = new ClassicsListFragment();
			} else if (tags[position].equalsIgnoreCase("favourites")){
				fragment = new FavouriteListFragment();
			} else if (tags[position].equalsIgnoreCase("authors")){
				fragment = new TopAuthorListFragment();
			} else if (tags[position].equalsIgnoreCase("weekly")){
				fragment = new WeeklyAuthorListFragment();		
			} else if (tags[position].equalsIgnoreCase("picks")){
				fragment = new EditorsPickListFragment();
			} else if (tags[position].equalsIgnoreCase("history")){
				fragment = new HistoryListFragment();
			} else if (tags[position].equalsIgnoreCase("drafts")){
				fragment = new DraftsListFragment();
			} else {
				fragment = new DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
				fragment.setArguments(args);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Replacing the container removes the previous list fragment, and the display name
			// becomes the new fragment's tag.
			ft.replace(R.id.fragment1, fragment, strings[position]);

			ft.commit();
			// Closes the menu 100 ms after the commit is queued, on the main thread, and marks it
			// closed.
			postDelayed(new Runnable() {
				public void run() {
					requireSlidingMenu().showContent();
					isMenu = false;
				}
			}, 100);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_pocket_writers, menu);
		// Returning true makes the inflated items show in the action bar.
		return true;
	}
	
	/**
	 * Always opens the reader at the story's first chapter, whatever twinView says and whatever
	 * chapter was read last.
	 */
	@Override
	public void onFavouriteListItemSelected(FavouriteCursorTreeAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
		detailIntent.putExtra("chapter", holder.FirstChapterId);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		startActivity(detailIntent);			
	}

	/**
	 * Same choice as the new-stories handler: last read chapter if positive, else the first
	 * chapter. In twin view, though, the detail goes into R.id.history_detail_container.
	 */
	@Override
	public void onHistoryListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		if(!twinView){
			if (holder.last_chapter>0){
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
				detailIntent.putExtra("chapter", holder.last_chapter);
	    		startActivity(detailIntent);
			} else {
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
	    		detailIntent.putExtra("chapter", holder.FirstChapterId);
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    		startActivity(detailIntent);   
			}
		} else {			
	    	StoryDetailFragment fragment = new StoryDetailFragment();
	        Bundle b = new Bundle();
	        b.putInt("item_id", holder.StoryId);
	        fragment.setArguments(b);
	        getSupportFragmentManager().beginTransaction()
	        .replace(R.id.history_detail_container, fragment)
	        .commit();
		}
		
	}

	/**
	 * Opens the chapter editor for a draft. Each value is put inside its own try, so an exception
	 * while copying one holder field leaves the others in the bundle and the editor still starts.
	 */
	@Override
	public void onDraftsListItemSelected(DraftsCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		Intent intent = new Intent(getApplicationContext(), NewChapterActivity.class);
		Bundle args = new Bundle();
		try{
			args.putInt("story_id", holder.StoryId);
		} catch (Exception e){e.printStackTrace();}
		try{
			args.putInt("local_chapter_id", holder.LocalChapterId);
		} catch (Exception e){e.printStackTrace();}
		try{
			args.putInt("local_id", holder.LocalStoryId);
		} catch (Exception e){e.printStackTrace();}
		try{
			args.putString("story_title", holder.StoryTitle);
		} catch (Exception e){e.printStackTrace();}
		intent.putExtras(args);
		startActivity(intent);
	}	
	
	/**
	 * Home toggles the sliding menu after a 50 ms delay based on isMenu and also passes the item
	 * to the superclass. Settings opens the settings screen. Profile and compose go to the account
	 * screen, request code 999, when no account exists. Other items fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
			if (isMenu){
				postDelayed(new Runnable() {
					public void run() {
						requireSlidingMenu().showContent();
						isMenu = false;
					}
				}, 50);		
			} else {
				postDelayed(new Runnable() {
					public void run() {
						requireSlidingMenu().showMenu();
						isMenu = true;
					}
				}, 50);
			}
			// The return value for the home item comes from the superclass, even though the toggle
			// has already been scheduled.
			handled = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.menu_settings){
			Intent settingsIntent = new Intent(TorraVioActivity.this, SettingsActivity.class);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    		startActivity(settingsIntent);			
		} else if (item.getItemId() == R.id.menu_profile){
			if (NetworkUtilities.getCurrentAccount(getApplicationContext())==null){
				Intent intent = new Intent(getApplicationContext(), AccountAuthenticator.class);
				startActivityForResult(intent, 999);
			} else {
				Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
				Bundle args = new Bundle();
				Account acc = NetworkUtilities.getCurrentAccount(getApplicationContext());
				// The account's "user_id" entry is parsed as an integer; a missing or non-numeric
				// value makes Integer.valueOf throw NumberFormatException here.
				int user_id = Integer.valueOf(AccountManager.get(getApplicationContext()).getUserData(acc,"user_id"));
				args.putInt("profile", user_id);
				intent.putExtras(args);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				startActivity(intent);
			}
		} else if (item.getItemId() == R.id.menu_compose){
			if (NetworkUtilities.getCurrentAccount(getApplicationContext())==null){
				Intent intent = new Intent(getApplicationContext(), AccountAuthenticator.class);
				startActivityForResult(intent, 999);
			} else {
				Intent intent = new Intent(getApplicationContext(), NewStoryActivity.class);
				Bundle args = new Bundle();
				// The editor is started with an empty bundle, so it opens with no story selected.
				intent.putExtras(args);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				startActivity(intent);
			}
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Builds pager tabs from the "pref_ui_tabs" string set, which defaults to every key in
	 * list_keys. Tabs follow the fixed order of the checks below (favourites, new, popular, picks,
	 * classic, authors, weekly), not the order of the stored set. It reads the outer preferences
	 * field, so it can only be built after onCreate has assigned that field.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
	    /**
	     * One tab: its index in ITEMS, its key from list_keys, and the title shown on the tab
	     * strip.
	     */
	    private class TabItem {
	        TabItem(int position, String tag, String display){
	        	this.position = position;
	        	this.tag = tag;
	        	this.display = display;
	        }
	        int position;
	        String tag;
	        String display;
	    };
	    /**
	     * ITEMS is indexed by page position for getItem and getPageTitle; ITEM_MAP gives the same
	     * entries by key. The constructor adds each key at most once, so the map never overwrites
	     * an entry.
	     */
	    private List<TabItem> ITEMS = new ArrayList<TabItem>();
	    private Map<String, TabItem> ITEM_MAP = new HashMap<String, TabItem>();
	    private void addItem(TabItem item) { 
	        ITEMS.add(item); 
	        ITEM_MAP.put(item.tag, item); 
	    }

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			int tab_count = 0;
	    	Set<String> tabs = preferences.getStringSet("pref_ui_tabs", new HashSet<String>(Arrays.asList(getApplicationContext().getResources().getStringArray(R.array.list_keys))));
	    	if (tabs.contains("favourites")){
	    		addItem(new TabItem(tab_count++, "favourites", getResources().getString(R.string.favourites)));
	    	}
	    	if (tabs.contains("new")){
	    		addItem(new TabItem(tab_count++, "new", getResources().getString(R.string.new_stories)));
	    		// tab_count has already been incremented, so the new tab's index is tab_count - 1.
	    		// With favourites and new both enabled, tab_count reaches 2 and newPosition
	    		// becomes 1.
	    		newPosition = tab_count-1;
	    	}
	    	if (tabs.contains("popular")){
	    		addItem(new TabItem(tab_count++, "popular", getResources().getString(R.string.popular)));
	    	}
	    	if (tabs.contains("picks")){
	    		// This title is a literal string rather than a string resource, so it is not
	    		// localised like the other tabs.
	    		addItem(new TabItem(tab_count++, "picks", "Editor's Picks"));
	    	}
	    	if (tabs.contains("classic")){
	    		addItem(new TabItem(tab_count++, "classic", getResources().getString(R.string.classics)));
	    	}
	    	if (tabs.contains("authors")){
	    		addItem(new TabItem(tab_count++, "authors", getResources().getString(R.string.top_writers)));
	    	}
	    	if (tabs.contains("weekly")){
	    		addItem(new TabItem(tab_count++, "weekly", getResources().getString(R.string.top_writers_weekly)));
	    	}
		}

		@Override
		public int getCount() {
			return ITEMS.size();
		}

		@Override
		public Fragment getItem(int i) {
			TabItem item = ITEMS.get(i);
			Fragment fragment;
			if (item.tag.equalsIgnoreCase("new")){
				fragment = new StoryListFragment();
			} else if (item.tag.equalsIgnoreCase("popular")){
				fragment = new PopularListFragment();
			} else if (item.tag.equalsIgnoreCase("classic")){
				fragment = new ClassicsListFragment();
			} else if (item.tag.equalsIgnoreCase("favourites")){
				fragment = new FavouriteListFragment();
			} else if (item.tag.equalsIgnoreCase("authors")){
				fragment = new TopAuthorListFragment();
			} else if (item.tag.equalsIgnoreCase("weekly")){
				fragment = new WeeklyAuthorListFragment();		
			} else if (item.tag.equalsIgnoreCase("picks")){
				fragment = new EditorsPickListFragment();	
			} else {
				fragment = new DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public CharSequence getPageTitle(int position) {
			TabItem item = ITEMS.get(position);
			return item.display.toUpperCase();
		}
	}

	/**
	 * Placeholder page that shows its section number centred; it is public, static and has a
	 * no-argument constructor so the fragment manager can re-create it.
	 */
	public static class DummySectionFragment extends Fragment {

		public DummySectionFragment() {
		}

		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			TextView textView = new TextView(getActivity());
			textView.setGravity(Gravity.CENTER);
			// Relies on the creator having set ARG_SECTION_NUMBER in the arguments; every place
			// that creates this fragment sets it to position + 1.
			textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
			return textView;
		}
	}

	@Override
	public void onTopAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane) {
		Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
		Bundle args = new Bundle();
		int user_id = holder.UserId;
		args.putInt("profile", user_id);
		intent.putExtras(args);
		startActivity(intent);
		
	}

	@Override
	public void onWeeklyAuthorListItemSelected(UserHolder holder, boolean twinView, View vTwoPane) {
		Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
		Bundle args = new Bundle();
		int user_id = holder.UserId;
		args.putInt("profile", user_id);
		intent.putExtras(args);
		startActivity(intent);
	}


	
	/**
	 * Callback for side-menu taps; setOnMenuClickListener stores it in mOnMenuClickListener.
	 */
	public interface OnMenuClickListener {
		/**
		 * Menu position here is sent when a menu item is clicked.
		 * @param menuPosition
		 */
		void onMenuClick(int menuPosition);
	}
	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
		mOnMenuClickListener = onMenuClickListener;
	}
	private OnMenuClickListener mOnMenuClickListener;

	@Override
	public void onPickListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {

		if(!twinView){
			if (holder.last_chapter>0){
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
				detailIntent.putExtra("chapter", holder.last_chapter);
	    		startActivity(detailIntent);
			} else {
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
	    		detailIntent.putExtra("chapter", holder.FirstChapterId);
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    		startActivity(detailIntent);   
			}
		} else {			
	    	StoryDetailFragment fragment = new StoryDetailFragment();
	        Bundle b = new Bundle();
	        b.putInt("item_id", holder.StoryId);
	        fragment.setArguments(b);
	        getSupportFragmentManager().beginTransaction()
	        .replace(R.id.popular_detail_container, fragment)
	        .commit();
		}
	}

	@Override
	public void onPopularListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		if(!twinView){
			if (holder.last_chapter>0){
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
				detailIntent.putExtra("chapter", holder.last_chapter);
	    		startActivity(detailIntent);
			} else {
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
	    		detailIntent.putExtra("chapter", holder.FirstChapterId);
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    		startActivity(detailIntent);   
			}
		} else {			
	    	StoryDetailFragment fragment = new StoryDetailFragment();
	        Bundle b = new Bundle();
	        b.putInt("item_id", holder.StoryId);
	        fragment.setArguments(b);
	        getSupportFragmentManager().beginTransaction()
	        .replace(R.id.popular_detail_container, fragment)
	        .commit();
		}
	}
	@Override
	public void onClassicsListItemSelected(StoryCursorAdapter.StoryHolder holder, boolean twinView, View vTwoPane) {
		if(!twinView){
			if (holder.last_chapter>0){
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
				detailIntent.putExtra("chapter", holder.last_chapter);
	    		startActivity(detailIntent);
			} else {
				Intent detailIntent = new Intent(TorraVioActivity.this, ReaderActivity.class);
	    		detailIntent.putExtra("chapter", holder.FirstChapterId);
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    		startActivity(detailIntent);   
			}
		} else {			
	    	StoryDetailFragment fragment = new StoryDetailFragment();
	        Bundle b = new Bundle();
	        b.putInt("item_id", holder.StoryId);
	        fragment.setArguments(b);
	        getSupportFragmentManager().beginTransaction()
	        .replace(R.id.classic_detail_container, fragment)
	        .commit();
		}
	}
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	/**
	 * Moves the pager to the tab's index, so tab positions and pager pages must be in the same
	 * order.
	 */
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
	}
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	/**
	 * Uses the same key-to-fragment mapping as the side menu, applied to the drop-down position;
	 * returning true marks the selection as handled. The action bar also calls this when the
	 * navigation list is first set up.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		String[] strings = getResources().getStringArray(R.array.list_names);
		String[] tags = getResources().getStringArray(R.array.list_keys);

		Fragment fragment;
		if (tags[itemPosition].equalsIgnoreCase("new")){
			fragment = new StoryListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("popular")){
			fragment = new PopularListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("classic")){
			fragment = new ClassicsListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("favourites")){
			fragment = new FavouriteListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("authors")){
			fragment = new TopAuthorListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("weekly")){
			fragment = new WeeklyAuthorListFragment();		
		} else if (tags[itemPosition].equalsIgnoreCase("picks")){
			fragment = new EditorsPickListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("history")){
			fragment = new HistoryListFragment();
		} else if (tags[itemPosition].equalsIgnoreCase("drafts")){
			fragment = new DraftsListFragment();
		} else {
			fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, itemPosition+1);
			fragment.setArguments(args);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Tagging the fragment with its display name lets it be found later by that name through
		// the fragment manager.
		ft.replace(R.id.fragment1, fragment, strings[itemPosition]);

		ft.commit();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		String[] strings = getResources().getStringArray(R.array.list_names);
		String[] tags = getResources().getStringArray(R.array.list_keys);

		Fragment fragment;
		if (tags[position].equalsIgnoreCase("new")){
			fragment = new StoryListFragment();
		} else if (tags[position].equalsIgnoreCase("popular")){
			fragment = new PopularListFragment();
		} else if (tags[position].equalsIgnoreCase("classic")){
			fragment = new ClassicsListFragment();
		} else if (tags[position].equalsIgnoreCase("favourites")){
			fragment = new FavouriteListFragment();
		} else if (tags[position].equalsIgnoreCase("authors")){
			fragment = new TopAuthorListFragment();
		} else if (tags[position].equalsIgnoreCase("weekly")){
			fragment = new WeeklyAuthorListFragment();		
		} else if (tags[position].equalsIgnoreCase("picks")){
			fragment = new EditorsPickListFragment();
		} else if (tags[position].equalsIgnoreCase("history")){
			fragment = new HistoryListFragment();
		} else if (tags[position].equalsIgnoreCase("drafts")){
			fragment = new DraftsListFragment();
		} else {
			fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position+1);
			fragment.setArguments(args);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment1, fragment, strings[position]);

		ft.commit();
	}




}
