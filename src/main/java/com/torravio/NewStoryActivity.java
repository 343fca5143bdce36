package com.torravio;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.CreateStoryTask;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

/**
 * The title of a new story (no extras) or of a draft story (extras local_id, story_id, title).
 * Next saves it with CreateStoryTask, which goes on to NewChapterActivity.
 */
public class NewStoryActivity extends Activity {

	private int local_id;
	private int story_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsActivity.setTheme(this);
		setContentView(R.layout.activity_new_story);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Missing ids stay 0, which CreateStoryTask takes for a new story
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			local_id = extras.getInt("local_id");
			story_id = extras.getInt("story_id");
			((EditText) findViewById(R.id.et_story_title)).setText(extras.getString("title"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_new_story, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_story_next:
			// The same rule as NewChapterActivity's for chapter titles: 1 to 50 characters trimmed
			String title = ((EditText) findViewById(R.id.et_story_title)).getText().toString().trim();
			if (title.length() >= 1 && title.length() <= 50) {
				item.setActionView(R.layout.menu_action);
				new CreateStoryTask(this, item, NetworkUtilities.getCurrentAccount(this), this, local_id, story_id, title).execute();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Title Error");
				builder.setMessage("Story title must be set and at most 50 characters.\n\n"
						+ "Please correct this to continue.");
				builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
}
