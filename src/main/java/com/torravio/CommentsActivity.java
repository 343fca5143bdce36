/*
 * Shows the comments on one chapter and lets a signed-in user post new ones. The chapter id comes
 * from the intent extras. A CommentLoaderTask fills the pull-to-refresh list at start and again on
 * each pull from the top. The post button sends the typed text through a CommentPostTask that is
 * handed the same list. Tapping a comment opens the profile whose id is stored in the row's JSON
 * tag.
 */
package com.torravio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.CommentLoaderTask;
import com.torravio.tasks.CommentPostTask;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.widget.ListView;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends ListActivity {
	
	/*
	 * chapter id
	 */
	int chapterId;
	
	@Override
	public ListView getListView()
    {
           return (ListView)findViewById(R.id.list_view);
    }
	
	public PullToRefreshListView getRefreshListView()
    {
           return (PullToRefreshListView)findViewById(R.id.list_view);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature is requested before setContentView, because window features must be
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setSupportProgressBarIndeterminateVisibility(true);
		
		SettingsActivity.setTheme(this);
		
		setContentView(R.layout.activity_comments);
		
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
		// Without extras no initial load runs and chapterId stays 0.
		if (extras != null) { 
			chapterId = extras.getInt("chapter");
			CommentLoaderTask task = new CommentLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()), this, chapterId, getRefreshListView(), this);
			task.execute();
		}// end extras
		
		PullToRefreshListView lv = getRefreshListView();
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

		    @Override
		    public void onRefresh(PullToRefreshBase refreshView) {
				// Only a pull from the start reloads; a pull from the end does nothing here.
				PullToRefreshBase.Mode mode = refreshView.getCurrentMode();
		        if (mode == PullToRefreshBase.Mode.PULL_FROM_START){
					CommentLoaderTask task = new CommentLoaderTask(NetworkUtilities.getCurrentAccount(getApplicationContext()), CommentsActivity.this, chapterId, getRefreshListView(), CommentsActivity.this);
					task.execute();
		        } 

		    }
		});
		
		
		// With no current account the write area is hidden, so posting is reachable only when
		// signed in.
		if(NetworkUtilities.getCurrentAccount(getApplicationContext()) == null ){
			findViewById(R.id.write_area).setVisibility(View.GONE);
		}
		Button btnPost = (Button) findViewById(R.id.btn_post_comment);
		btnPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.et_comment);
				// Empty input is ignored; the field is cleared right after the task is started,
				// since its text was already copied by toString.
				if (et.getText().length()>0) {
					CommentPostTask task = new CommentPostTask(NetworkUtilities.getCurrentAccount(getApplicationContext()), CommentsActivity.this, chapterId, et.getText().toString(), getRefreshListView());
					task.execute();
					et.setText("");
				}
				
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.activity_comments, menu);
		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row tags are JSON objects; a missing or non-integer id is only logged, and the profile
		// screen still starts without the extra.
		final JSONObject holder = (JSONObject) v.getTag();
		
		Intent detailIntent = new Intent(this, ProfileActivity.class);
		try {
			detailIntent.putExtra("profile", holder.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The fade transition is set before starting the profile; unlike the chapter list, this
		// screen stays open underneath.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		startActivity(detailIntent);
		
		super.onListItemClick(l, v, position, id);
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
