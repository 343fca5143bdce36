/*
 * Lists chapters in one of two modes picked by intent extras: mode 1 shows candidates for the next
 * chapter after a given one, and mode 2 shows a story's contents. onCreate reads chapterId, mode
 * and alternativeId, then starts a background task that fetches the matching data. It then starts
 * loader 2001, whose cursor from the com.torravio content provider is wrapped in a
 * ChapterCursorAdapter when it arrives. Picking a row opens the reader on that chapter and closes
 * this list.
 */
package com.torravio;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.listview.ChapterCursorAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.ContentsLoaderTask;
import com.torravio.tasks.NextChapterLoaderTask;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.widget.ListView;

public class ChapterSelectorActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * ID of the last chapter the user read (for look next)
	 */
	int chapterId;
	
	/**
	 * Mode used: 1 for next chapter, 2 for Story contents
	 */
	int mode;
	
	/**
	 * Row id excluded from the mode 1 query; it defaults to 0 when the extra is absent.
	 */
	int alternativeId = 0;
	
	@Override
	public ListView getListView()
    {
           // The layout's list_view is the pull-to-refresh widget, so both getters cast the same
           // view to different types.
           return (ListView)findViewById(R.id.list_view);
    }
	
	public PullToRefreshListView getRefreshListView()
    {
           return (PullToRefreshListView)findViewById(R.id.list_view);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsActivity.setTheme(this);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(true);
		setContentView(R.layout.activity_chapters);
		
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) { 
			
			// Missing int extras read as 0, and a mode other than 1 or 2 starts no task.
			chapterId = extras.getInt("chapter");
			mode = extras.getInt("mode");
			alternativeId = extras.getInt("alternative",0);
			
		}// end extras
		
		if (mode==1){
			NextChapterLoaderTask task = new NextChapterLoaderTask(NetworkUtilities.getCurrentAccount(this), this, chapterId, this);
			task.execute();
		}else if (mode==2){
			ContentsLoaderTask task = new ContentsLoaderTask(NetworkUtilities.getCurrentAccount(this), this, chapterId, this);
			task.execute();
		} 
		
		// The loader starts after mode and chapterId are set, because onCreateLoader reads both.
		getSupportLoaderManager().initLoader(2001, null, this);
	}
	
	

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {	
		Uri myUri = null;
		CursorLoader cursorLoaderInfo = null;
		if (mode==1){
			myUri = Uri.parse("content://com.torravio/next/"+chapterId);
			// The selection binds alternativeId as a single value; for example, alternativeId 7
			// drops the row with _id 7 from the next-chapter list.
			cursorLoaderInfo  = new CursorLoader(getApplicationContext(), myUri, null, "_id NOT IN (?)", new String[] { String.valueOf(alternativeId) }, null);
		} else if (mode==2){
			myUri = Uri.parse("content://com.torravio/contents/"+chapterId);
			cursorLoaderInfo  = new CursorLoader(getApplicationContext(), myUri, null, null, null, null);
		} 
		
		return cursorLoaderInfo;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Each row's tag is cast to ChapterCursorAdapter.StoryHolder, and its StoryId becomes the
		// reader's chapter extra.
		ChapterCursorAdapter.StoryHolder holder = (ChapterCursorAdapter.StoryHolder) v.getTag();
		
		Intent detailIntent = new Intent(this, ReaderActivity.class);
		detailIntent.putExtra("chapter", holder.StoryId);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// The list finishes before the reader starts, so going back from the reader skips this
		// screen.
		finish();
		startActivity(detailIntent);
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		// Each finished load replaces the adapter rather than swapping the cursor into the
		// existing one.
		ChapterCursorAdapter adapter = new ChapterCursorAdapter(this, data, true);
		setListAdapter(adapter);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; close this screen
        	finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
	}
	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    super.onPause();
	}
	
}
