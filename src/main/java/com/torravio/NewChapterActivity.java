/*
 * Edits a single chapter draft. onCreate copies initial values from the intent extras into the
 * public state fields and the title and content views. It then starts DraftLoadTask and a
 * CursorLoader on the drafts URI for local_id, and a loaded row overwrites both the fields and the
 * views. The menu actions read the current text and pass it, together with that state, to
 * SaveChapterTask (save or publish) or DeleteDraftTask, or they go back to NewStoryActivity. Sync
 * for the current account's com.torravio authority is turned off in onCreate and turned back on in
 * finish.
 */
package com.torravio;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.DeleteDraftTask;
import com.torravio.tasks.DraftLoadTask;
import com.torravio.tasks.SaveChapterTask;

import java.util.Calendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.EditText;

public class NewChapterActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static Uri image;
    final Calendar cal = Calendar.getInstance();
    /**
     * State of the open draft. It is first taken from the extras and then replaced by each loaded
     * draft row, and the menu actions pass these values on to the tasks.
     */
    public String chapter_title;
    public String story_title;
    public String chapter_content;
    public String lang;
    public boolean adult;
    public int chapter_id;
    public int parent_id;
    /**
     * Starts at 1, but when extras exist, Bundle.getInt returns 0 for a missing key and overwrites
     * it. Example: extras without chapter_number set it to 0, so onCreateOptionsMenu removes the
     * back-to-story item.
     */
    public int chapter_number = 1;
    public int local_chapter_id;
    public int local_id;
    public int story_id;
    /**
     * The save or publish item that was last given the progress action view.
     */
    private MenuItem item;

    /**
     * Pairs with the setIsSyncable(..., 0) call in onCreate. Every exit through finish re-enables
     * sync, including the home button and the back-to-story action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void finish() {
        // Re-enable sync once editing is done
        ContentResolver.setIsSyncable(NetworkUtilities.getCurrentAccount(getApplicationContext()), "com.torravio", 1);
        super.finish();
    }

    /**
     * Sync is disabled before anything is loaded. Each extra is copied in its own try block, so
     * one failure does not stop the rest. The theme and layout are set only when extras are
     * present. The draft task and the loader start in every case and use the ids as they stand,
     * which are 0 when there were no extras.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable sync while the draft is being edited
        ContentResolver.setIsSyncable(NetworkUtilities.getCurrentAccount(getApplicationContext()), "com.torravio", 0);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                this.story_id = extras.getInt("story_id");
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.local_chapter_id = extras.getInt("local_chapter_id");
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.local_id = extras.getInt("local_id");

            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.chapter_id = extras.getInt("chapter_id");

            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.chapter_number = extras.getInt("chapter_number");

            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.parent_id = extras.getInt("parent_id");

            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                this.chapter_title = extras.getString("chapter_title");
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                this.chapter_content = extras.getString("chapter_content");
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                this.story_title = extras.getString("story_title");
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // The theme has to be applied before setContentView so that the inflated views pick it
            // up.
            SettingsActivity.setTheme(this);
            setContentView(R.layout.activity_new_chapter);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            try {
                final EditText title = (EditText) findViewById(R.id.et_chap_title);
                title.setText(this.chapter_title);
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                final EditText content = (EditText) findViewById(R.id.et_chap_content);
                content.setText(this.chapter_content);
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }
        // Starts only after the fields are filled from the extras, so the task receives those ids.
        final DraftLoadTask task = new DraftLoadTask(NetworkUtilities.getCurrentAccount(this), this, this.local_chapter_id, this.story_id, this.local_id);
        task.execute();

        // Loader id 3001. onCreateLoader ignores the id and args and builds its URI from local_id
        // at the moment the loader is created.
        getSupportLoaderManager().initLoader(3001, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        final Uri uri = Uri.parse("content://com.torravio/drafts/" + this.local_id);
        return new CursorLoader(getApplicationContext(), uri, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_new_chapter, menu);
        // The back-to-story item is kept only for chapter 1. For example, chapter 2 removes it.
        if (this.chapter_number != 1) {
            menu.removeItem(R.id.menu_chapter_back);
        }
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Only the first row is used. An empty cursor leaves both the fields and the views
        // unchanged.
        if (cursor.moveToFirst()) {

            this.chapter_title = cursor.getString(cursor.getColumnIndex("title"));
            this.chapter_content = cursor.getString(cursor.getColumnIndex("content"));
            // local_id takes the row's story_sync value. Together with the lines around it, this
            // means later saves and loads use the database values rather than the extras.
            this.local_id = cursor.getInt(cursor.getColumnIndex("story_sync"));
            this.story_id = cursor.getInt(cursor.getColumnIndex("story_id"));
            this.local_chapter_id = cursor.getInt(cursor.getColumnIndex("_id"));
            this.chapter_id = cursor.getInt(cursor.getColumnIndex("chapter_id"));
            this.story_title = cursor.getString(cursor.getColumnIndex("story_title"));
            this.lang = cursor.getString(cursor.getColumnIndex("lang"));
            // adult is stored as an integer, and only 1 counts as true.
            this.adult = cursor.getInt(cursor.getColumnIndex("adult")) == 1;
            this.parent_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
            this.chapter_number = cursor.getInt(cursor.getColumnIndex("chapter_number"));

            try {
                final EditText title = (EditText) findViewById(R.id.et_chap_title);
                title.setText(this.chapter_title);

            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                // Keep the cursor position when the content is reloaded
                final EditText content = (EditText) findViewById(R.id.et_chap_content);
                // When the reloaded text is shorter than the old position, setSelection throws.
                // The catch only logs it and keeps the new text in place.
                final int posi = content.getSelectionEnd();
                content.setText(this.chapter_content);
                content.setSelection(posi, posi);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Title and content are read from the views when the item is tapped, so the saved text
        // includes edits not yet stored.
        final EditText title = (EditText) findViewById(R.id.et_chap_title);
        final EditText content = (EditText) findViewById(R.id.et_chap_content);

        switch (item.getItemId()) {
            case R.id.menu_save_chapter:
                this.item = item;
                item.setActionView(R.layout.menu_action);
                // The last argument is false for a plain save. The publish case passes true.
                final SaveChapterTask saveTask = new SaveChapterTask(this, item,
                        NetworkUtilities.getCurrentAccount(this), this,
                        this.local_id, this.chapter_id, this.story_id, title.getText().toString(),
                        content.getText().toString(), this.lang, this.chapter_number,
                        this.adult, this.parent_id,
                        this.story_title, false);
                saveTask.execute();
                return true;
            case R.id.menu_chapter_back:
                // The story screen receives local_id, story_id and the story title. This activity
                // finishes first, which turns sync back on before the story activity starts.
                final Intent intent = new Intent(getApplicationContext(), NewStoryActivity.class);
                final Bundle args = new Bundle();
                args.putInt("local_id", this.local_id);
                args.putInt("story_id", this.story_id);
                args.putString("title", this.story_title);
                intent.putExtras(args);
                finish();
                startActivity(intent);
                return true;
            case R.id.menu_publish_chapter:

                // Publishing needs a trimmed title of 1 to 50 characters and trimmed content of at
                // least 250 characters. For example, a 60-character title or 249 characters of
                // content shows an error dialog and nothing is sent.
                if (title.getText().toString().trim().length() >= 1 && title.getText().toString().trim().length() <= 50) {
                    if (content.getText().toString().trim().length() >= 250) {
                        this.item = item;
                        item.setActionView(R.layout.menu_action);

                        final EditText titleTemp = (EditText) findViewById(R.id.et_chap_title);
                        final EditText contentTemp = (EditText) findViewById(R.id.et_chap_content);
                        final SaveChapterTask saveTaskFinal = new SaveChapterTask(this, item, NetworkUtilities.getCurrentAccount(this),
                                this, this.local_id, this.chapter_id, this.story_id,
                                titleTemp.getText().toString(), contentTemp.getText().toString(), this.lang, this.chapter_number,
                                this.adult, this.parent_id, this.story_title, true);
                        saveTaskFinal.execute();
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Publish Error");
                        builder.setMessage("Chapter text must be at least 250 characters.\n\n" +
                                "Please correct this to continue.");
                        builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button1) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Title Error");
                    builder.setMessage("Chapter title must be set and less than 45 characters.\n\n" +
                            "Please correct this to continue.");
                    builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button1) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }

                return true;
            // Delete asks for confirmation, and only Yes starts DeleteDraftTask. It passes
            // chapter_id and story_id, not the local ids.
            case R.id.menu_chapter_delete:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.delete));

                builder.setMessage(getResources().getString(R.string.delete_draft_message));
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button1) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button1) {

                        // NewChapterActivity.this is needed because inside the listener, this
                        // refers to the click listener.
                        final DeleteDraftTask task = new DeleteDraftTask(NetworkUtilities.getCurrentAccount(NewChapterActivity.this),
                                NewChapterActivity.this, NewChapterActivity.this, NewChapterActivity.this.chapter_id, NewChapterActivity.this.story_id);
                        task.execute();
                        dialog.dismiss();
                    }
                });

                builder.show();
                return true;
            // The up button leaves through finish, so sync is re-enabled on this path too.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Applies the fade animations to the transition that is pausing this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onPause();
    }
}
