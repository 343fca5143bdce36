/*
 * Shows one story chapter as swipeable pages and keeps the reader's place in it. An intent
 * supplies a chapter id, and a cursor loader on that chapter's URI feeds onLoadFinished. That
 * callback fills the story fields, builds a StoryPagerAdapter that cuts the text into screen-sized
 * pages, and sets up the like, favourite and header controls. Each page change from a swipe, the
 * seek bar, a volume key or a side tap writes a bookmark through onPageSelected, and finish
 * writes, moves or deletes that bookmark before requesting a history sync. Fields such as storyId,
 * authorId, chapterNumber and clear_bookmark are shared by the loader callback, the options menu
 * and finish, so the menu and the bookmark reflect a chapter only after it has loaded.
 */
package com.torravio;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;
import com.torravio.authenticator.AccountAuthenticator;
import com.torravio.dialog.ReportDialog;
import com.torravio.provider.DatabaseClient;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.AdultifyChapterTask;
import com.torravio.tasks.ChapterLoaderTask;
import com.torravio.tasks.DeleteChapterTask;
import com.torravio.tasks.FavouriteTask;
import com.torravio.tasks.LikeTask;
import com.torravio.tasks.UnfavouriteTask;
import com.torravio.tasks.UnlikeTask;
import com.torravio.tasks.UnpublishChapterTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks for loader 201. Its only query is the row of the current
 * chapterId.
 */
public class ReaderActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{
 
	public static final String TAG = "ReaderActivity";
	/**
	 * Set in onCreateOptionsMenu each time the menu is built, so it carries the share text for
	 * whatever chapter is loaded at that moment.
	 */
	private ShareActionProvider mShareActionProvider;
	/**
	 * The four bar animations are loaded in onCreate. slideUp and slideDown hide the top and
	 * bottom bars through animListen, and slideUpIn and slideDownIn bring them back through
	 * animListenIn.
	 */
	private Animation slideUp;
	private Animation slideDown;
	private Animation slideUpIn;
	private Animation slideDownIn;
	private View topBar;
	private View bottomBar;
	/**
	 * Its progress mirrors the pager's page index. StoryPagerAdapter sets its max to the last page
	 * index, so progress values map one to one onto pages.
	 */
	private SeekBar seekBar;
	/**
	 * Returns true when at least one activity in the default category can handle an intent with
	 * the given action string, and false when none can.
	 */
	public static boolean isIntentAvailable(Context pContext, String pIntentString) {
		final PackageManager packageManager = pContext.getPackageManager();
		final Intent intent = new Intent(pIntentString);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		                PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * Chapter state copied from the loaded cursor row in onLoadFinished. Until then the zero
	 * defaults are what the menu, the share text and finish see.
	 */
	int authorId = 0;
	int chapterId = 0;
	int storyId = 0;
	int chapterNumber = 0;
	/**
	 * The page to show. onCreate restores it from saved state, onNewIntent resets it to 0, and
	 * StoryPagerAdapter overwrites it when the saved bookmark falls inside one of this chapter's
	 * pages.
	 */
	int currentPage = 0;
	int parentId = 0;
	int comments = 0;
	boolean adult = false;
	/**
	 * Set when the cursor's open column equals 1. When it is true and the user is not the author,
	 * the compose entry is removed from the menu.
	 */
	boolean closed = false;
	/**
	 * Set after a delete or revert is requested from the menu. finish then points the bookmark at
	 * the parent chapter, or drops the story's history entry for a first chapter.
	 */
	boolean clear_bookmark = false;
	/**
	 * Read from the cursor. The revert menu entry is added only when this is true and the
	 * signed-in user is the chapter's owner.
	 */
	public boolean unpublishable = false;
	/**
	 * True while the cover header is shown at full square size (width by width) instead of the
	 * half-height strip. Header clicks and page taps flip it in step with their animations.
	 */
	boolean expanded = false;
	/**
	 * Together with cached, decides whether onLoadFinished plays the bars' slide-in: on the first
	 * load with data, or on the first later load with data after an empty first result.
	 * onNewIntent sets it back to true for a new chapter.
	 */
	public boolean initialLoad = true;
	public boolean cached = false;
	String storyName = "";
	String chapterName = "";
	String chapterContent = "";
	/**
	 * True between a touch-down on the pager and either a move or the 2000 ms timeout. Only while
	 * it is true does a touch-up count as a tap.
	 */
	boolean mBooleanIsPressed=false;
	/**
	 * Set only for the length of the synchronous setCurrentItem call made for a volume key.
	 */
	boolean active = false;
	/**
	 * Runs the runnable that ends a pending tap after two seconds. It is created with the
	 * activity, so it posts to the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int keyCode = event.getKeyCode();
		final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		// Both volume keys return true on down and on up, so they never reach the default handling
		// that would change the volume. Only ACTION_DOWN moves the pager: volume up goes one page
		// back, volume down one page forward, and ViewPager clamps an index past either end.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if(!active && event.getAction() == KeyEvent.ACTION_DOWN){
					active = true;
					mPager.setCurrentItem(mPager.getCurrentItem()-1);
					active = false;
				}	
		    	break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if(!active && event.getAction() == KeyEvent.ACTION_DOWN){
					active = true;
					mPager.setCurrentItem(mPager.getCurrentItem()+1);
					active = false;
				}	
		    	break;
		    default:
		    	result = super.dispatchKeyEvent(event);
		    	break;
		}
		return result;
	}
	/**
	 * Looks for an installed app that can take a text/plain intent. It tries the package prefixes
	 * in the array's order, and the first prefix that matches any resolved activity wins; the
	 * intent is then pinned to that package. Returns null when no prefix matches.
	 */
	public Intent findTwitterClient() {
		final String[] twitterApps = {
		        "com.twitter.android",
		        "com.twidroid",
		        "com.handmark.tweetcaster",
		        "com.thedeck.android",
		        "com.htc.htctwitter",
		};
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}
	/**
	 * Saves the reading position before closing. Which branch runs depends on clear_bookmark and
	 * chapterNumber. Afterwards the story list URIs and the history URI are notified so that
	 * observers reload.
	 */
	@Override
	public void finish() {
		ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		// The bookmark JSON carries the story, the chapter, the position kind, a character offset,
		// the account name and a Unix time in seconds (milliseconds divided by 1000).
		JSONObject bookmark = new JSONObject();
		if(!clear_bookmark){
			try {
				bookmark.put("story_id", storyId);
				bookmark.put("last_chapter", chapterId);
				bookmark.put("position", "chapter");
				StoryPagerAdapter adapter = (StoryPagerAdapter)mPager.getAdapter();
				// If the pager has no adapter or no pages yet, the exception is caught and
				// printed, and the bookmark is still written with the fields put before the
				// failure.
				StoryPagerAdapter.PageItem current = adapter.ITEMS.get(mPager.getCurrentItem());
				bookmark.put("char_pos", current.startChar);
				bookmark.put("user_name",NetworkUtilities.getCurrentAccountName(getApplicationContext()));
				bookmark.put("last_read",Calendar.getInstance().getTimeInMillis()/1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DatabaseClient.updateBookmark(bookmark, getApplicationContext());
		} else if(clear_bookmark && chapterNumber > 1){
			try {
				bookmark.put("story_id", storyId);
				bookmark.put("last_chapter", parentId);
				bookmark.put("position", "chapter");
				bookmark.put("char_pos", 0);
				bookmark.put("user_name",NetworkUtilities.getCurrentAccountName(getApplicationContext()));
				bookmark.put("last_read",Calendar.getInstance().getTimeInMillis()/1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			DatabaseClient.updateBookmark(bookmark, getApplicationContext());
		} else {
			// A cleared first chapter has no parent to fall back to, so the story's history row is
			// deleted instead.
			Uri bookmark_uri = Uri.parse("content://com.torravio.history/story/" + storyId);
			getApplicationContext().getContentResolver().delete(bookmark_uri, null, null);	
		}
		getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.torravio/stories/new"), null);
		getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.torravio/stories/popular"), null);
		getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://com.torravio/stories/classic"), null);
		// Asks the sync framework to run the history authority for the current account with no
		// extra options, so the changed bookmark reaches the server.
		ContentResolver.requestSync(NetworkUtilities.getCurrentAccount(getApplicationContext()),
				"com.torravio.history", new Bundle());
		Uri uri = Uri.parse("content://com.torravio/stories/history");
        getApplicationContext().getContentResolver().notifyChange(uri, null);
		super.finish();
		// Called after super.finish so that the fade pair replaces the default exit transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	 // Builds the default share intent
	private Intent getDefaultShareIntent(){
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
		// storyName is trimmed and the chapter id ends the link, so the text is meaningful only
		// after onLoadFinished has set both.
		String msg = "I'm reading \""+storyName.trim() +"\" on Pocket Writers - http://m.storyshelf.example/"+chapterId;
		intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		return intent;
	}
	/**
	 * Opens the given URI with ACTION_VIEW. If no activity can handle it, a short toast is shown
	 * instead of letting ActivityNotFoundException escape.
	 */
	public void intentMarket(String market){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(market);
		intent.setData(data);             
		try{
			startActivity(intent);
		} catch (ActivityNotFoundException n){
			Toast.makeText(this, "Pas d'applications twitter trouv\u00e9.", Toast.LENGTH_SHORT).show();
		}
	}
	 
	  /**
	   * Reads the chapter id from a deep link or the extras, starts ChapterLoaderTask and loader
	   * 201, and wires the pager, the seek bar and the bar animations. The ViewPager's adapter is
	   * only set later, in onLoadFinished.
	   */
	  @Override
	  public void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    SettingsActivity.setTheme(this);
	    setContentView(R.layout.activity_reader);
	    try{
	    	FrameLayout l = (FrameLayout) findViewById(R.id.chap_top_bar_frame);
	        Display display = getWindowManager().getDefaultDisplay();
	    	// The header frame starts as a strip half the display width tall; for example, a 1080
	    	// px wide display gives 1080 by 540.
	    	l.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(),display.getWidth()/2));
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	    final ActionBar ab = getSupportActionBar();
	    ab.setDisplayShowTitleEnabled(false);
	    ab.setDisplayHomeAsUpEnabled(true);
	    ToggleButton tglLike = (ToggleButton) findViewById(R.id.tglLike);
	    ToggleButton tglFav = (ToggleButton) findViewById(R.id.tglFavourite);
	    Uri data = getIntent().getData();
	    if(data != null){
	    	String s = data.getFragment();
	    	// The chapter id is the third part of the URI fragment split on slashes; for example,
	    	// a fragment "/a/42" splits into "", "a", "42", giving 42. A fragment with fewer parts
	    	// throws.
	    	chapterId = Integer.valueOf(s.split("(\\/)")[2]);
	    	new ChapterLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),ReaderActivity.this,chapterId,tglLike,tglFav,ReaderActivity.this).execute();
	    } else {
	    	Bundle extras = getIntent().getExtras();
	    	if(extras!=null){
	    		chapterId = extras.getInt("chapter");
	    		new ChapterLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),ReaderActivity.this,chapterId,tglLike,tglFav,ReaderActivity.this).execute();
	    	}
	    }
	    // Loader 201 queries the chapter row, and its callbacks are this activity. onNewIntent
	    // restarts the same id for a new chapter.
	    getSupportLoaderManager().initLoader(201, null, this);
	    final Display display = getWindowManager().getDefaultDisplay();
	    final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
	    (findViewById(R.id.parents)).measure(display.getWidth(), display.getHeight());
	    seekBar = (SeekBar) findViewById(R.id.seek_bar);
	    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the seek bar on the selected page, then saves a bookmark at the start
				// character of that page, so the position is stored on every page turn and not
				// only in finish.
				seekBar.setProgress(position);
				JSONObject bookmark = new JSONObject();
				try {
					bookmark.put("story_id", storyId);
					bookmark.put("last_chapter", chapterId);
					bookmark.put("position", "chapter");
					StoryPagerAdapter adapter = (StoryPagerAdapter)mPager.getAdapter();
					StoryPagerAdapter.PageItem current = adapter.ITEMS.get(position);
					bookmark.put("char_pos", current.startChar);
					bookmark.put("user_name",NetworkUtilities.getCurrentAccountName(getApplicationContext()));
					bookmark.put("last_read",Calendar.getInstance().getTimeInMillis()/1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DatabaseClient.updateBookmark(bookmark, getApplicationContext());
			}
	    });
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
	        	// Only drags by the user move the pager. Progress set from onPageSelected comes
	        	// with fromUser false, which avoids a loop between the two listeners.
	        	if(fromUser){
	        		mPager.setCurrentItem(progress,true);
	        	}
	        }
	    });
	    // Posted so that it runs after the pager is attached. A saved current_page from a
	    // recreated activity replaces currentPage before the jump.
	    mPager.post(new Runnable(){
			@Override
			public void run() {
				if (savedInstanceState != null) {
					currentPage = savedInstanceState.getInt("current_page", 0);
				}  
				mPager.setCurrentItem(currentPage);
			}

	    });
	    topBar = findViewById(R.id.chap_top_bar);
	    bottomBar = findViewById(R.id.chap_bottom_bar);
	    slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
	    slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
	    slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
	    slideDownIn = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
	    // slideUp and slideDown share animListen, and the two inbound animations share
	    // animListenIn, so each listener tells the bars' state after its own kind of animation.
	    slideUp.setAnimationListener(animListen);
		slideDown.setAnimationListener(animListen);
		slideUpIn.setAnimationListener(animListenIn);
		slideDownIn.setAnimationListener(animListenIn);
	  }
	  /**
	   * Shrinks a view's height over the animation's duration, resetting its layout params to full
	   * display width on every frame. targetHeight is the amount removed, not the end height.
	   */
	  public class HideAnim extends Animation
	   {
	       View view;
	       int targetHeight;
	       int startingHeight;
	       
	       public HideAnim(View view, int startHeight, int targetHeight)
	       {
	           this.view = view;
	           this.startingHeight = startHeight;
	           this.targetHeight = targetHeight;
	       }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            Display display = getWindowManager().getDefaultDisplay();
	            // With a 1080 px display started as (1080, 540), the height is 1080 at t=0, 810 at
	            // t=0.5 and 540 at t=1.
	            view.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(),(int) (startingHeight - targetHeight*interpolatedTime)));
	            view.requestLayout();
	        }

	        @Override
	        public void initialize(int width, int height, int parentWidth, int parentHeight) {
	            super.initialize(width, height, parentWidth, parentHeight);
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return false;
	        }
	   }
	  /**
	   * Grows a view's height from startHeight to targetHeight at full display width, and loads
	   * the cover image from src into img with the header drawable as placeholder.
	   */
	  public class ShowAnim extends Animation
	   {
	       View view;
	       ImageView img;
	       int targetHeight;
	       int startingHeight;
	       String src;
	       public ShowAnim(View view, int startHeight, int targetHeight, ImageView img, String src)
	       {
	           this.view = view;
	           this.startingHeight = startHeight;
	           this.targetHeight = targetHeight;
	           this.img = img;
	           this.src = src;
	       }

	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            Display display = getWindowManager().getDefaultDisplay();
	            // With start 540 and target 1080, the height is 540 + 540·t: 810 at t=0.5 and 1080
	            // at t=1.
	            view.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(),(int) (startingHeight + (targetHeight-startingHeight)*interpolatedTime)));
	            UrlImageViewHelper.setUrlDrawable(img, src, R.drawable.header);
	            view.requestLayout();
	        }

	        @Override
	        public void initialize(int width, int height, int parentWidth, int parentHeight) {
	            super.initialize(width, height, parentWidth, parentHeight);
	        }

	        @Override
	        public boolean willChangeBounds() {
	            return false;
	        }
	   }
	  /**
	   * The URI is built from chapterId at creation time, so a new chapter needs restartLoader to
	   * query the new id.
	   */
	  @Override
	  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		  Uri query = Uri.parse("content://com.torravio/chapter/" + chapterId);
		  return new CursorLoader(getApplicationContext(), query, null, null, null,null);
	  }
	  /**
	   * Built again after each load through invalidateOptionsMenu, so the comment icon, the
	   * navigation entries and the extra entries follow the loaded chapter's fields.
	   */
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.activity_reader, menu);
	    MenuItem add_comment = menu.findItem(R.id.menu_comment);
	    if(comments > 0){
	    	add_comment.setIcon(R.drawable.ab_comment_active);
	    } else {
	    	add_comment.setIcon(R.drawable.ab_comment);
	    }
	    // Chapter numbers below 2 (including 0 before a load) disable previous, alternatives and
	    // new alternative, since those work from the parent chapter.
	    if(chapterNumber < 2){
	    	menu.findItem(R.id.mnu_nav_previous).setEnabled(false);
	    	menu.findItem(R.id.mnu_nav_alt).setEnabled(false);
	    	menu.findItem(R.id.menu_new_alternative).setEnabled(false);
	    }
	    Account account  = NetworkUtilities.getCurrentAccount(getApplicationContext());
		if(account != null){
			// Requires the account to carry a numeric user_id value; a missing or non-numeric
			// value makes Integer.valueOf throw.
			int user_id = Integer.valueOf(AccountManager.get(getApplicationContext()).getUserData(account, "user_id"));
			// Accounts whose user_id is 2 or 976 get two extra entries: delete chapter and mark as
			// adult.
			if(user_id == 2 || user_id == 976) {
				MenuItem item = menu.add(getResources().getString(R.string.delete_chapter));
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	// The click handler looks up the account and its user_id again, so the
		            	// action runs only if the same check still passes when the entry is
		            	// clicked.
		            	Account account  = NetworkUtilities.getCurrentAccount(getApplicationContext());
		            	if(account != null){
		            		int user_id = Integer.valueOf(AccountManager.get(getApplicationContext()).getUserData(account, "user_id"));
		            		if(user_id == 2 || user_id == 976) {
		            			AlertDialog.Builder publish_dialog = new AlertDialog.Builder(ReaderActivity.this);
		            			publish_dialog.setTitle(getResources().getString(R.string.delete_chapter));
		            			publish_dialog.setMessage(getResources().getString(R.string.delete_chapter_message));
		            			publish_dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		            				@Override
		            				public void onClick(DialogInterface dialog, int which) {
		            					dialog.dismiss();
		            				}
		            			});
		            			publish_dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
		            				@Override
		            				public void onClick(DialogInterface dialog, int which) {
		            					// clear_bookmark is set together with the delete request,
		            					// so finish will not store a bookmark on the deleted
		            					// chapter.
		            					new DeleteChapterTask(account,ReaderActivity.this,ReaderActivity.this,chapterId,storyId).execute();
		            					clear_bookmark = true;
		            					dialog.dismiss();
		            				}
		            			});
		            			publish_dialog.show();
		            		}
		            	}
		            	return true;
		            }
				});
				item.setIcon(R.drawable.ab_trash);
				MenuItem adult_item = menu.add(getResources().getString(R.string.mark_as_adult));
				adult_item.setIcon(R.drawable.ab_padlock);
				adult_item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	Account account  = NetworkUtilities.getCurrentAccount(getApplicationContext());
		            	if(account != null){
		            		int user_id = Integer.valueOf(AccountManager.get(getApplicationContext()).getUserData(account, "user_id"));
		            		if(user_id == 2 || user_id == 976) {
		            			new AdultifyChapterTask(account,ReaderActivity.this,ReaderActivity.this,chapterId,storyId).execute();
		            		}
		            	}
		            	return true;
		            }
				});
			}
			// The chapter's owner gets a revert entry when the row is unpublishable. Like delete,
			// it sets clear_bookmark so that finish moves or drops the bookmark.
			if(user_id == authorId && unpublishable){
				MenuItem item_un = menu.add(getResources().getString(R.string.revert));
				item_un.setIcon(R.drawable.ab_trash);
				item_un.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		            public boolean onMenuItemClick(MenuItem item) {
		            	Account account  = NetworkUtilities.getCurrentAccount(getApplicationContext());
		            	if(account != null){
	            			Integer.valueOf(AccountManager.get(getApplicationContext()).getUserData(account, "user_id"));
	            			new UnpublishChapterTask(account,ReaderActivity.this,ReaderActivity.this,chapterId,storyId).execute();
	            			clear_bookmark = true;
		            	}
		            	return true;
		            }
				});
			}
			if(closed && user_id != authorId){
				menu.removeItem(R.id.menu_compose);
			}
		}
	    // Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.menu_share);
	    // Fetch and store ShareActionProvider
	    mShareActionProvider = (ShareActionProvider) item.getActionProvider();
	    Intent shareIntent = getDefaultShareIntent();
	    if (shareIntent != null){
	    	mShareActionProvider.setShareIntent(shareIntent);
	    }
	    return true;
	   }
	  /**
	   * Marks the next delivered cursor as an initial load again.
	   */
	  @Override
	  public void onLoaderReset(Loader<Cursor> loader) {
		  initialLoad = true;
	  }
	  /**
	   * Applies each cursor for the chapter. A row fills the fields, the pages, the header and the
	   * toggles. No row on the first delivery is waited out, while no row on a later delivery
	   * closes the reader.
	   */
	  @SuppressLint("NewApi")
	  @Override
	  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(cursor != null && cursor.moveToFirst()) {
			if(initialLoad){
			    cached = true;
			}
			// Picks the cover size preset from the screen size bucket. It stays "ios" only when
			// none of the four buckets match.
			String preset = "ios";
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				preset = "xlarge";
			}
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				preset = "large";
			}
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				preset = "normal";
			}
			else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			   preset = "small";
			}
		    try{
		    	final ImageView cover = (ImageView) findViewById(R.id.cover_art);
		    	FrameLayout l = (FrameLayout) findViewById(R.id.chap_top_bar_frame);
		        Display display = getWindowManager().getDefaultDisplay();
		        // Keeps the header's height in step with expanded across reloads: half the width
		        // when collapsed and the full width when expanded.
		        if(!expanded){
		        	l.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(),display.getWidth()/2));
		        } else {
		        	l.setLayoutParams(new LinearLayout.LayoutParams(display.getWidth(),display.getWidth()));
		        }
				UrlImageViewHelper.setUrlDrawable(cover,cursor.getString(cursor.getColumnIndex("art")) + "?preset=" + preset, R.drawable.header);
		    } catch (Exception e){
		    	e.printStackTrace();
		    }
		    // storyId must be set before the adapter is built below, because StoryPagerAdapter
		    // looks up the story's bookmark by it.
		    storyId = cursor.getInt(cursor.getColumnIndex("story_id"));
		    authorId = cursor.getInt(cursor.getColumnIndex("owner_id"));
		    parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
		    comments = cursor.getInt(cursor.getColumnIndex("comments"));
		    adult = cursor.getInt(cursor.getColumnIndex("adult")) == 1;
		    closed = cursor.getInt(cursor.getColumnIndex("open")) == 1;
		    unpublishable = cursor.getInt(cursor.getColumnIndex("unpublishable")) == 1;
		    final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		    // The pages are cut again only when the content text changed, so reloads that change
		    // only counts or flags keep the current pages.
		    if(!chapterContent.equals(cursor.getString(cursor.getColumnIndex("content")))){
		    	mPager.setAdapter(new StoryPagerAdapter(cursor.getString(cursor.getColumnIndex("content")),mPager.getMeasuredHeight(),mPager.getMeasuredWidth()));
		    	chapterContent = cursor.getString(cursor.getColumnIndex("content"));
		    }
		    TextView title = (TextView) findViewById(R.id.story_title);
		    title.setText(cursor.getString(cursor.getColumnIndex("story_title")));
		    storyName = title.getText().toString();
		    TextView chapt = (TextView) findViewById(R.id.chapter_title);
		    chapt.setText(cursor.getString(cursor.getColumnIndex("title")));
		    chapterName = chapt.getText().toString();
		    // When the chapter title equals the story title, the chapter title view is hidden, so
		    // the same text is not shown twice.
		    if(storyName.equals(chapterName)){
		    	chapt.setVisibility(View.GONE);
		    } else {
		    	chapt.setVisibility(View.VISIBLE);
		    }
		    mPager.setOnTouchListener(tapPages);
		    // Jumps without animation to currentPage, which the adapter may just have set from the
		    // bookmark.
		    mPager.setCurrentItem(currentPage, false);
		    chapterNumber = cursor.getInt(cursor.getColumnIndex("chapter_number"));
		    ToggleButton tglLike = (ToggleButton) findViewById(R.id.tglLike);
		    ToggleButton tglFav = (ToggleButton) findViewById(R.id.tglFavourite);
		    // Like and favourite controls are shown only with a signed-in account; without one
		    // they and their parent views are hidden.
		    if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
		    	Uri like_uri = Uri.parse("content://com.torravio/like/"+chapterId);
				Cursor testCursor = getApplicationContext().getContentResolver().query(like_uri,null,null,null,null);
				// A row at the like URI means the chapter is liked; the favourite URI below is
				// read the same way.
				boolean liked = testCursor.moveToFirst();
				tglLike.setChecked(liked);
				testCursor.close();
				like_uri = Uri.parse("content://com.torravio/favourite/"+chapterId);
				testCursor = getApplicationContext().getContentResolver().query(like_uri,null,null,null,null);
				boolean faved = testCursor.moveToFirst();
				tglFav.setChecked(faved);
				testCursor.close();
		    	findViewById(R.id.LikeParent).setVisibility(View.VISIBLE);
		    	findViewById(R.id.FavouriteParent).setVisibility(View.VISIBLE);
		    	tglLike.setVisibility(View.VISIBLE);
		    	tglFav.setVisibility(View.VISIBLE);
		    	// Each toggle starts the matching network task with the toggle and its progress
		    	// bar, and records the new state in the local database right away.
		    	tglLike.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
		    		  @Override
		    		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    			  if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
		    				  if (isChecked){
		    					  new LikeTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),getApplicationContext(),chapterId,tglLike,(ProgressBar) findViewById(R.id.progressBarLike)).execute();
		    					  DatabaseClient.updateLike(chapterId, true, getApplicationContext());
		    				  } else {
		    					  new UnlikeTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),getApplicationContext(),chapterId,tglLike,(ProgressBar) findViewById(R.id.progressBarLike)).execute();
		    					  DatabaseClient.updateLike(chapterId, false, getApplicationContext());
		    				  }
		    			  }
		    		  }
		    	});
		    	tglFav.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
		    		  @Override
		    		  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    			  if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
		    				  if (isChecked){
		    					  new FavouriteTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),getApplicationContext(),chapterId,tglFav,(ProgressBar) findViewById(R.id.progressBarFav)).execute();
		    					  DatabaseClient.updateFavourite(chapterId, true, getApplicationContext());
		    				  } else {
		    					  new UnfavouriteTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),getApplicationContext(),chapterId,tglFav,(ProgressBar) findViewById(R.id.progressBarFav)).execute();
		    					  DatabaseClient.updateFavourite(chapterId, false, getApplicationContext());
		    				  }
		    			  }
		    		  }
		    	});
		    } else {
		    	tglLike.setVisibility(View.GONE);
		    	tglFav.setVisibility(View.GONE);
		    	findViewById(R.id.LikeParent).setVisibility(View.GONE);
		    	findViewById(R.id.FavouriteParent).setVisibility(View.GONE);
		    }
		    
		    // Tapping the top bar toggles the header between the half strip and a square cover
		    // over 1000 ms, fading the titles out when expanding and back in when collapsing.
		    topBar.setOnClickListener(
		    		new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				String preset = "ios";
		    				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		    					preset = "xlarge";
		    				}
		    				else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
		    					preset = "large";
		    				}
		    				else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
		    					preset = "normal";
		    				}
		    				else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
		    				   preset = "small";
		    				}
		    				if(!expanded){
		    					FrameLayout	l = (FrameLayout) findViewById(R.id.chap_top_bar_frame);
		    					Display display = getWindowManager().getDefaultDisplay();
		    					final ImageView cover = (ImageView) findViewById(R.id.cover_art);
		    					// The image URL comes from the art column of the cursor given to
		    					// this onLoadFinished call.
		    					final String url = cursor.getString(cursor.getColumnIndex("art"));
		    					Animation ani = new ShowAnim(l , display.getWidth()/2 , display.getWidth(), cover, url + "?preset=" + preset);
		    					ani.setDuration(1000);
		    					l.startAnimation(ani);
		    					findViewById(R.id.story_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_out_only));
		    					findViewById(R.id.chapter_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_out_only));
		    					expanded = true;
		    				} else {
		    					FrameLayout	l = (FrameLayout) findViewById(R.id.chap_top_bar_frame);
		    					Display display = getWindowManager().getDefaultDisplay();
		    					Animation ani = new HideAnim(l, display.getWidth(), display.getWidth()/2);
		    					ani.setDuration(1000);
		    					l.startAnimation(ani);
		    					findViewById(R.id.story_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_in_only));
		    					findViewById(R.id.chapter_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_in_only));
		    					expanded = false;
		    				}
		    			}
		    		}
		    );
		    
		    // Rebuilds the options menu on API 11 and later so that it picks up the fields just
		    // read.
		    try{
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    		invalidateOptionsMenu();
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		    // Worked cases: a first load with a row sets cached, so the bars slide in and
		    // initialLoad turns false. A first load that is empty leaves cached false, so the next
		    // load with a row matches the second test and slides the bars in. After that both
		    // flags block it.
		    if((initialLoad && cached) || (!initialLoad && !cached)){
		    	topBar.clearAnimation();
			    bottomBar.clearAnimation();
			    topBar.setVisibility(View.VISIBLE);
			    bottomBar.setVisibility(View.VISIBLE);
			    topBar.startAnimation(slideUpIn);
			    bottomBar.startAnimation(slideDownIn);
			    findViewById(R.id.story_title).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_only));
				findViewById(R.id.chapter_title).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_only));
		    	initialLoad = false;
		    	cached = true;
		    }
	    } else {
	    	// An empty first result only ends the initial phase. An empty result afterwards means
	    	// the chapter row is gone, and the reader closes.
	    	if(initialLoad){
	    		initialLoad = false;
	    	}else{
	    		initialLoad = false;
	    		finish();
	    	}
	    }
	  }
	  /**
	   * showBars records whether the bars are visible; barsAnimating blocks new bar toggles while
	   * an animation runs.
	   */
	  private boolean showBars = true;
	  private boolean barsAnimating = false;
	  /**
	   * Used for the outbound animations. The bar whose slide just ended is set to GONE, and the
	   * bars are recorded as hidden and idle.
	   */
	  private Animation.AnimationListener animListen = new Animation.AnimationListener() {

	        @Override
	        public void onAnimationEnd(Animation anim) {
	             if (anim == slideUp) {
	                  topBar.setVisibility(View.GONE);
	                  topBar.clearAnimation();
	             } else if (anim == slideDown) {
	                  bottomBar.setVisibility(View.GONE);
	                  bottomBar.clearAnimation();
	             }
	             showBars = false;
	             barsAnimating = false;
	        }

	        @Override
	        public void onAnimationRepeat(Animation anim) {

	        }

	        @Override
	        public void onAnimationStart(Animation anim) {
	        	barsAnimating = true;
	        }
	   };
	   /**
	    * Attached to slideUpIn and slideDownIn. When either ends, it records the bars as shown and
	    * clears barsAnimating, which lets taps toggle the bars again.
	    */
	   private Animation.AnimationListener animListenIn = new Animation.AnimationListener() {

		        @Override
		        public void onAnimationEnd(Animation anim) {
		             if (anim == slideUp) {
		                  topBar.setVisibility(View.VISIBLE);
		                  topBar.clearAnimation();
		             } else if (anim == slideDown) {
		                  bottomBar.setVisibility(View.VISIBLE);
		                  bottomBar.clearAnimation();
		             }
		             showBars = true;
		             barsAnimating = false;
		        }
		
		        @Override
		        public void onAnimationRepeat(Animation anim) {
		
		        }
		
		        @Override
		        public void onAnimationStart(Animation anim) {
		        	barsAnimating = true;
		        }
		   };
	  /**
	   * Handles a new chapter arriving while the reader is open: reads the id as onCreate does,
	   * resets the per-chapter view state and restarts the loader.
	   */
	  @Override
	  protected void onNewIntent(Intent intent) {
		  ToggleButton tglLike = (ToggleButton) findViewById(R.id.tglLike);
		  ToggleButton tglFav = (ToggleButton) findViewById(R.id.tglFavourite);
		  // The toggle listeners are removed first, so that changing their checked state while the
		  // new chapter loads does not start like or favourite tasks.
		  tglLike.setOnCheckedChangeListener(null);
		  tglFav.setOnCheckedChangeListener(null);
		  Uri data = intent.getData();
		  if(data != null){
		    	String s = data.getFragment();
		    	chapterId = Integer.valueOf(s.split("(\\/)")[2]);
		    	new ChapterLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),ReaderActivity.this,chapterId,tglLike,tglFav,ReaderActivity.this).execute();
		  } else {
		    	Bundle extras = intent.getExtras();
		    	if(extras!=null){
		    		chapterId = extras.getInt("chapter");
		    		new ChapterLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()),ReaderActivity.this,chapterId,tglLike,tglFav,ReaderActivity.this).execute();
		    	}
		  }
		  // Resets the view state so the next cursor is treated as a first load, with a collapsed
		  // header, starting from page 0 unless the bookmark places it elsewhere.
		  this.initialLoad = true;
		  this.expanded = false;
		  this.currentPage = 0;
		  // Restarting the loader builds a new query from the chapterId just set.
		  getSupportLoaderManager().restartLoader(201, null, this);
		  super.onNewIntent(intent);
	  }
	  /**
	   * Returns true for each handled entry. The profile, new next and new alternative entries
	   * fall through to super when there is no account, after starting the sign-in screen.
	   */
	  @Override
	  public boolean onOptionsItemSelected(final MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	      this.finish();
	      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	      return true;
	    } else if (item.getItemId() == R.id.menu_profile) {
	    	if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
	    		Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
				Bundle args = new Bundle();
				args.putInt("profile", authorId);
				intent.putExtras(args);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return true;
	    	} else {
	    		final Intent intent = new Intent(getApplicationContext(),AccountAuthenticator.class);
	    		// Sign-in is started for result with request code 999.
	    		startActivityForResult(intent,999);
	    	}
	    } else if (item.getItemId() == R.id.menu_comment) {
			Intent intent = new Intent(getApplicationContext(),CommentsActivity.class);
			Bundle args = new Bundle();
			args.putInt("chapter", chapterId);
			intent.putExtras(args);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.mnu_nav_next) {
			// Opens the chapter selector for this chapter in mode 1.
			Intent intent = new Intent(getApplicationContext(),ChapterSelectorActivity.class);
			Bundle args = new Bundle();
			args.putInt("chapter", chapterId);
			args.putInt("mode", 1);
			intent.putExtras(args);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.mnu_nav_previous) {
			// Opens the reader again on the parent chapter id. The menu disables this entry for
			// chapter numbers below 2.
			Intent detailIntent = new Intent(getApplicationContext(), ReaderActivity.class);
            detailIntent.putExtra("chapter", parentId);
            startActivity(detailIntent);
			return true;
		}  else if (item.getItemId() == R.id.mnu_nav_alt) {
			// Opens the selector on the parent chapter, passing this chapter as the alternative,
			// in mode 1.
			Intent intent = new Intent(getApplicationContext(),ChapterSelectorActivity.class);
			Bundle args = new Bundle();
			args.putInt("chapter", parentId);
			args.putInt("alternative", chapterId);
			args.putInt("mode", 1);
			intent.putExtras(args);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.menu_report) {
			new ReportDialog(this,chapterId).show();
			return true;
		} else if (item.getItemId() == R.id.mnu_nav_contents) {
			Intent intent = new Intent(getApplicationContext(),ChapterSelectorActivity.class);
			Bundle args = new Bundle();
			args.putInt("chapter", chapterId);
			args.putInt("mode", 2);
			intent.putExtras(args);
			startActivity(intent);
			return true;
		} else if (item.getItemId() == R.id.menu_new_next) {
			if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
				Intent intent = new Intent(getApplicationContext(),NewChapterActivity.class);
				Bundle args = new Bundle();
				args.putInt("story_id", storyId);
				args.putString("story_title", storyName);
				args.putInt("parent_id", chapterId);
				// A next chapter takes this chapter as its parent and the following number, for
				// example chapter 3 from chapter 2.
				args.putInt("chapter_number", chapterNumber+1);
				intent.putExtras(args);
				startActivity(intent);
				return true;
	    	} else {
	    		final Intent intent = new Intent(getApplicationContext(),AccountAuthenticator.class);
	    		startActivityForResult(intent,999);
	    	}
		}  else if (item.getItemId() == R.id.menu_new_alternative) {
			if(NetworkUtilities.getCurrentAccount(getApplicationContext()) != null){
				Intent intent = new Intent(getApplicationContext(),NewChapterActivity.class);
				Bundle args = new Bundle();
				args.putInt("story_id", storyId);
				args.putString("story_title", storyName);
				// An alternative takes this chapter's number and follows the same parent.
				args.putInt("parent_id", parentId);
				args.putInt("chapter_number", chapterNumber);
				intent.putExtras(args);
				startActivity(intent);
				return true;
	    	} else {
	    		final Intent intent = new Intent(getApplicationContext(),AccountAuthenticator.class);
	    		startActivityForResult(intent,999);
	    	}
		}
	    return super.onOptionsItemSelected(item);
	  }
	  /**
	   * Ends a pending tap when it fires two seconds after touch-down, so a long press is not
	   * taken as a tap.
	   */
	  private final Runnable runnable = new Runnable() {

		    @Override
		    public void run() {
		        mBooleanIsPressed=false;
		    }
	 };
	 /**
	  * Turns short taps on the pager into navigation. A touch-down, then no move, then an up
	  * within two seconds counts as a tap. It returns true only for such taps on the pager or a
	  * TextView, so swipes still reach the pager.
	  */
	 private View.OnTouchListener tapPages = new View.OnTouchListener() {
		 public boolean onTouch(View v, MotionEvent event) {
			 if(event.getAction()==MotionEvent.ACTION_DOWN) {
				 handler.postDelayed(runnable, 2000);
				 mBooleanIsPressed=true;
			 } else if(event.getAction()==MotionEvent.ACTION_MOVE) {
				 mBooleanIsPressed=false;
				 handler.removeCallbacks(runnable);
			 } else if(event.getAction()==MotionEvent.ACTION_UP && mBooleanIsPressed) {
				 mBooleanIsPressed=false;
				 handler.removeCallbacks(runnable);
				 final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
				 if(v == mPager || v instanceof TextView){
					 DisplayMetrics metrics = new DisplayMetrics(); 
					 getWindowManager().getDefaultDisplay()
		                .getMetrics(metrics);
					 Rect rectgle= new Rect();
					 Window window= ReaderActivity.this.getWindow();
					 window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
					 int contentViewTop= 
					 window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
					 int width = metrics.widthPixels;
					 int height = metrics.heightPixels - contentViewTop; // remove actionbar
					 // Horizontal thirds decide the action; for example, on a 1080 px wide display
					 // x above 756 goes forward one page, x below 324 goes back, and the middle
					 // toggles the bars.
					 if(event.getX() > width*0.7){
						 if(!(event.getY() > height*0.7)){
							 event.getY();
						 }
						 mPager.setCurrentItem(mPager.getCurrentItem()+1);
					 }else if (event.getX() < width*0.3) {
						 if(!(event.getY() > height*0.7)){
							 event.getY();
						 }
						 mPager.setCurrentItem(mPager.getCurrentItem()-1);
					 } else {
						 // Middle taps either hide shown bars or show hidden ones. The
						 // barsAnimating check keeps a tap during an animation from doing
						 // anything.
						 if(showBars && !barsAnimating){
							 topBar.clearAnimation();
							 bottomBar.clearAnimation();
							 topBar.startAnimation(slideUp);
							 bottomBar.startAnimation(slideDown);
						 }
						 if(!showBars && !barsAnimating){
							 topBar.clearAnimation();
							 bottomBar.clearAnimation();
							 topBar.setVisibility(View.VISIBLE);
							 bottomBar.setVisibility(View.VISIBLE);
							 topBar.startAnimation(slideUpIn);
							 bottomBar.startAnimation(slideDownIn);
						 }
					 }
					 return true;
				 }
			 }   
			 return false;
		}
	 };
	 @Override
	  protected void onPause() {
		 // Sets the fade pair for the transition whenever the activity is paused.
		 overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		 super.onPause();
	 }
	 @Override
	 protected void onSaveInstanceState(Bundle outState){
		 super.onSaveInstanceState(outState);
		 final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
		 // Saves the visible page so that onCreate can restore it after recreation.
		 outState.putInt("current_page", mPager.getCurrentItem());
	 }
	 /**
	  * Cuts one chapter's text into pages sized to the pager by laying it out in an off-screen
	  * TextView styled like the page views. Each page keeps its character range in the whole
	  * chapter, which the bookmarks use.
	  */
	 public class StoryPagerAdapter extends PagerAdapter {
		 	Typeface face;
		    Typeface faceBold;
			/**
			 * Text size in scaled pixels, used both for measuring and for the page views.
			 */
			private float font_size = 16.0f;
			/**
			 * Pages in order; the index in this list is the pager position. ITEM_MAP holds the
			 * same pages keyed by their position as a string.
			 */
			private List<PageItem> ITEMS = new ArrayList<PageItem>();
			private Map<String, PageItem> ITEM_MAP = new HashMap<String, PageItem>();
		    private String chapterText;
		    private int height;
		    private int width;

		    /**
		     * h and w are the pager's measured size. Pages are cut here, and the page holding the
		     * story's saved char_pos becomes currentPage when the bookmark is at this chapter.
		     */
		    public StoryPagerAdapter(String text, int h, int w) {
		        chapterText = text;
		        height = h;
		        width = w;
		        // The story's saved bookmark is read once here and checked against every page as
		        // it is cut.
		        Uri query = Uri.parse("content://com.torravio/bookmark/" + storyId);
		        Cursor c = getApplicationContext().getContentResolver().query(query, null, null, null,null);
		        face = Typeface.createFromAsset(getApplicationContext().getAssets(),"OpenDyslexic-Regular.otf");
		        faceBold = Typeface.createFromAsset(getApplicationContext().getAssets(),"OpenDyslexic-Bold.otf");
		        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        // The measuring view must use the same size, padding, typeface, text size and line
		        // spacing as instantiateItem, otherwise a page's text would not fit its view.
		        TextView tv = new TextView(getApplicationContext());
	        	tv.setHeight(height);
				tv.setWidth(width);
				tv.setMaxWidth(width);
				tv.setMaxHeight(height);
				tv.setPadding(24, 12, 24, 12);
				if(preferences.getBoolean("dyslexic", false)){
			    	tv.setTypeface(face);
			    	tv.setTextSize(font_size);
			    } else {
			    	tv.setTypeface(Typeface.SERIF,Typeface.NORMAL);
			    	tv.setTextSize(font_size);
			    }
			    tv.setTextColor(getResources().getColor(R.color.text_black));
				tv.setLineSpacing(2, 1);
				LinearLayout.LayoutParams lparams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				tv.setLayoutParams(lparams);
		        tv.measure(width,height);
		        tv.layout(0, 0, 0, 0);
		        boolean finished = false;
		        int pageNumber = 0;
		        int total_pos = 0;
		        // Split the chapter text into pages that fit the measured view
		        while(!finished){
		        	try{
			        	// Each pass lays out the text that is still left. The first pass fills
			        	// pages from the start of the chapter.
			        	tv.setText(chapterText);
		        	} catch(Exception e){
		        		e.printStackTrace();
		        		break;
		        	}
					Layout l = tv.getLayout();
					// Repeats measure and layout until the TextView has a Layout to read line
					// positions from.
					while(l == null){
						tv.measure(width,height);
				        tv.layout(0, 0, 0, 0);
				        l = tv.getLayout();
					}
					int total_start = total_pos;
					int linestart = l.getLineStart(0);
					int view_height = (tv.getMeasuredHeight()-tv.getPaddingTop()-tv.getPaddingBottom());
					// The number of whole lines that fit, minus one, is the index of the last line
					// on the page; for example, 800 px of content at 40 px per line gives index
					// 19, that is 20 lines.
					int line_count = (view_height /tv.getLineHeight()) - 1;
					// A view shorter than two lines leaves no line index, and cutting stops with
					// the pages made so far.
					if(line_count > 0){
						// Text shorter than a page is clamped to its last line.
						if(line_count >= tv.getLayout().getLineCount()){
							line_count = tv.getLayout().getLineCount() -1;
						}
						int lineend = tv.getLayout().getLineEnd(line_count);
						if(lineend > tv.getText().toString().length()){
							lineend = tv.getText().toString().length();
						}
						String displayed = tv.getText().toString().substring(linestart, lineend);
						// lineend is relative to the remaining text, so adding it keeps total_pos
						// absolute; for example, pages ending at 1200 and then 1150 give ranges
						// 0–1200 and 1200–2350.
						total_pos += lineend;
						PageItem page = new PageItem(pageNumber,displayed,total_start,total_pos);
						// The max follows the page index, so after the loop it is the last page's
						// index.
						seekBar.setMax(pageNumber);
						addItem(page);
						// Pages share their boundary characters, so a char_pos of 1200 matches
						// page 0 (0–1200) and page 1 (1200–2350), and the later page wins.
						if(c.moveToFirst() && c.getInt(c.getColumnIndex("last_chapter")) == chapterId){
							int charPos = c.getInt(c.getColumnIndex("char_pos"));
							if (page.startChar <= charPos && charPos <= page.endChar){
								currentPage = page.position;
							}
						}
						// Cutting ends when the page reaches the end of the text; otherwise the
						// text taken is dropped and the next page starts from what remains.
						if(lineend >= chapterText.length()){
				        	finished = true;
				        } else {
				        	chapterText = chapterText.substring(lineend);
				        	pageNumber++;
				        }
					} else {
						break;
					}
				}
		        // The bookmark cursor is closed once cutting has ended, whether all the text was
		        // paged or not.
		        c.close();
		    }
		    private void addItem(PageItem item) {
		        ITEMS.add(item);
		        ITEM_MAP.put(String.valueOf(item.position), item);
		    }
		    @Override
		    public void destroyItem(View collection, int position, Object view) {
		        ((ViewPager) collection).removeView((View) view);
		    }
		
		    @Override
		    public int getCount() {
		        return ITEMS.size();
		    }
		
		    @Override
		    public int getItemPosition(Object object) {
		        return POSITION_NONE;
		    }
		
		    @SuppressLint("DefaultLocale")
			@Override
		    public CharSequence getPageTitle(int position) {
		    	StoryPagerAdapter.PageItem item = ITEMS.get(position);
		        return String.valueOf(item.position).toUpperCase();
		    }
		    
		    @SuppressWarnings("deprecation")
		    @Override
		    public Object instantiateItem(ViewGroup container, int position) {
		        TextView tv = new TextView(getApplicationContext());
		        final PageItem p = ITEMS.get(position);
		        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        tv.setText(p.text);
		    	tv.setHeight(height);
				tv.setWidth(width);
				tv.setMaxWidth(width);
				tv.setMaxHeight(height);
				tv.setPadding(24, 12, 24, 12);
				if(preferences.getBoolean("dyslexic", false)){
			    	tv.setTypeface(face);
			    	tv.setTextSize(font_size);
			    } else {
			    	tv.setTypeface(Typeface.SERIF,Typeface.NORMAL);
			    	tv.setTextSize(font_size);
			    }
			    tv.setTextColor(getResources().getColor(R.color.text_black));
			    tv.setBackgroundColor(getResources().getColor(R.color.page_white));
			    // The paper drawable replaces the plain color set just before as the page
			    // background.
			    tv.setBackgroundResource(R.drawable.paper_back);
				tv.setLineSpacing(2, 1);
				LinearLayout.LayoutParams lparams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				tv.setLayoutParams(lparams);
		        tv.measure(width,height);
		        tv.layout(0, 0, 0, 0);
		        tv.setOnClickListener(
		        		new View.OnClickListener() {
		        			@Override
		        			public void onClick(View v) {
		        				// A tap on the page text hides the bars when they are shown and
		        				// idle. It also collapses an expanded header, or otherwise fades
		        				// the titles out.
		        				if(showBars && !barsAnimating){
									 topBar.clearAnimation();
									 bottomBar.clearAnimation();
									 topBar.startAnimation(slideUp);
									 bottomBar.startAnimation(slideDown);
									if(expanded){
			    	    				FrameLayout	l = (FrameLayout) findViewById(R.id.chap_top_bar_frame);
			    	    				Display display = getWindowManager().getDefaultDisplay();
			    	    				Animation ani = new HideAnim(l, display.getWidth(), display.getWidth()/2);
			    	    				ani.setDuration(1000);
			    	    				l.startAnimation(ani);
			    	    				expanded = false;
			    	    			} else {
				    					findViewById(R.id.story_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_out_only));
				    					findViewById(R.id.chapter_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_out_only));
			    					}
								}
								// When the bars are hidden and idle, they are made visible and
								// slid back in, and the titles fade in.
								if(!showBars && !barsAnimating){
									 topBar.clearAnimation();
									 bottomBar.clearAnimation();
									 topBar.setVisibility(View.VISIBLE);
									 bottomBar.setVisibility(View.VISIBLE);
									 topBar.startAnimation(slideUpIn);
									 bottomBar.startAnimation(slideDownIn);
									 findViewById(R.id.story_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_in_only));
						    		 findViewById(R.id.chapter_title).startAnimation(AnimationUtils.loadAnimation(ReaderActivity.this, R.anim.fade_in_only));
								}
		        			}
		        		}
		        );
		        container.addView(tv);
		        return tv;
		    }
		
		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		        return view == object;
		    }
		    
		    /**
		     * One page of the chapter. position is its pager index, and startChar and endChar give
		     * its character range in the whole chapter text, which the bookmark's char_pos is
		     * matched against.
		     */
		    class PageItem {
			    int position;
			    String text;
			    int startChar;
			    int endChar;
			    boolean isLast;
			    boolean isFirst;
			 
			    PageItem(int p, String t,int s,int e) {
			        isLast = false;
			        isFirst = false;
			        position = p;
			        text = t;
			        startChar = s;
			        endChar= e;
			    }
			}
	    }
}
