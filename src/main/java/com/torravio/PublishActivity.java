/*
 * Lets the user choose a chapter draft's language, adult flag and up to two categories, and then
 * save, publish or delete the draft, or go back to the editor. onCreate fills the spinners and
 * reads ids and text from the launching intent. If extras are present, it starts a cursor loader
 * on the draft's provider URI, and onLoadFinished replaces the fields with the stored row and
 * syncs the widgets. The menu actions hand the fields and widget values to background tasks. The
 * unsaved flag is set only by a language change and cleared after each load; going back checks it
 * to decide whether to ask first.
 */
package com.torravio;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.DeleteDraftTask;
import com.torravio.tasks.PublishChapterTask;
import com.torravio.tasks.SaveChapterTask;

import java.util.Arrays;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

public class PublishActivity extends Activity implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Row _id of the draft in the local provider, taken from the intent and then replaced by the
     * loaded row.
     */
    private int local_chapter_id;
    /**
     * Appended to the drafts URI in onCreateLoader; after loading it holds the row's story_sync
     * column and is passed back to the editor as local_id.
     */
    private int local_id;
    private int parent_id;
    private int story_id;
    /**
     * Stays 0 when the intent carries no chapter_id, because Bundle.getInt returns 0 for a missing
     * key.
     */
    private int chapter_id = 0;
    private String chapter_title;
    private String chapter_content ;
    private String story_title;
    /**
     * Values above 1, set by the loaded row, hide the second category.
     */
    private int chapter_number = 1;
    private boolean adult = false;
    /**
     * Fallback code used when the loaded row has no language.
     */
    private String lang = "eng";
    /**
     * Decides whether the back-to-editor action asks for confirmation.
     */
    private boolean unsaved = false;
    /**
     * Menu item handed to the running save or publish task after its action view has been
     * replaced.
     */
    private MenuItem item;
    /**
     * Both key arrays line up by position with the name arrays shown in the spinners, so a spinner
     * position indexes straight into them.
     */
    private String[] languageKeys;
    private String[] categoryKeys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before any setContentView call so that the inflated views pick
        // it up.
        SettingsActivity.setTheme(this);
        setContentView(R.layout.activity_new_chapter);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false); // hide the title
        actionBar.setDisplayHomeAsUpEnabled(true); // enable the up arrow
        setContentView(R.layout.activity_publish);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                PublishActivity.this, R.array.language_names,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner langSpinner = (Spinner) findViewById(R.id.spinLang);
        langSpinner.setAdapter(adapter);
        langSpinner
                .setOnItemSelectedListener(new org.holoeverywhere.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(
                            org.holoeverywhere.widget.AdapterView<?> parent) {
                    }

                    @Override
                    public void onItemSelected(
                            org.holoeverywhere.widget.AdapterView<?> parent,
                            View view, int pos, long id) {
                        // pos indexes languageKeys, so R.array.language_codes must have the same
                        // order and length as R.array.language_names.
                        if (!languageKeys[pos].equals(lang)) {
                            lang = languageKeys[pos];
                            unsaved = true;
                        }
                    }
                });

        // CAT 1
        ArrayAdapter<CharSequence> cat1 = ArrayAdapter.createFromResource(
                PublishActivity.this, R.array.category_names,
                android.R.layout.simple_spinner_item);
        cat1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cat1Spinner = (Spinner) findViewById(R.id.cat_a_spinner);
        cat1Spinner.setAdapter(cat1);
        // Fixed default positions; the publish action maps whatever position is selected back
        // through categoryKeys.
        cat1Spinner.setSelection(1);

        // CAT 2
        ArrayAdapter<CharSequence> cat2 = ArrayAdapter.createFromResource(
                PublishActivity.this, R.array.category_names,
                android.R.layout.simple_spinner_item);
        cat2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner cat2Spinner = (Spinner) findViewById(R.id.cat_b_spinner);
        cat2Spinner.setAdapter(cat2);
        cat2Spinner.setSelection(7);

        // Loaded here, before onCreate returns, so the arrays exist by the time any spinner
        // callback or menu action reads them.
        languageKeys = getResources().getStringArray(R.array.language_codes);
        categoryKeys = getResources().getStringArray(R.array.category_keys);

        // Passed from the other activity
        Bundle extras = getIntent().getExtras();

        // Each extra is read in its own try block so that one failure does not skip the rest; a
        // missing int reads as 0 and a missing string as null.
        if (extras != null) {
            try {
                story_id = extras.getInt("story_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                local_chapter_id = extras.getInt("local_chapter_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                local_id = extras.getInt("local_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                chapter_id = extras.getInt("chapter_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                chapter_title = extras.getString("chapter_title");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                chapter_content = extras.getString("chapter_content");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                story_title = extras.getString("story_title");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The draft is loaded only when extras exist, so without them every field keeps its
            // default; onCreateLoader does not look at the id.
            getSupportLoaderManager().initLoader(4001, null ,this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.activity_publish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        // Up simply closes the screen, with no unsaved-changes check.
        case android.R.id.home:
            finish();
            break;
        case R.id.menu_chapter_back:
            // The confirmation dialog appears only after a language change that no later load has
            // cleared.
            if (unsaved) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(
                        R.string.unsaved_changes));
                builder.setMessage(getResources().getString(
                        R.string.unsaved_changes_message));
                // The button labelled yes discards the changes and reopens the editor with the
                // same story keys as the direct path below.
                builder.setNegativeButton(
                        getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        NewChapterActivity.class);
                                Bundle args = new Bundle();
                                try {
                                    args.putInt("local_id", local_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    args.putInt("story_id", story_id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    args.putString("story_title", story_title);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                intent.putExtras(args);
                                // Finishing before starting the editor keeps this screen off the
                                // back stack.
                                finish();
                                startActivity(intent);
                            }
                        });
                builder.setPositiveButton(
                        getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else {
                Intent intent = new Intent(getApplicationContext(),
                        NewChapterActivity.class);
                Bundle args = new Bundle();
                try {
                    args.putInt("local_id", local_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    args.putInt("story_id", story_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    args.putString("story_title", story_title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtras(args);
                finish();
                startActivity(intent);
            }
            break;
        // The delete task, built from chapter_id and story_id, runs only if the user confirms.
        case R.id.menu_chapter_delete:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setMessage(getResources().getString(
                    R.string.delete_draft_message));
            builder.setNegativeButton(
                    getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(
                    getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteDraftTask task = new DeleteDraftTask(
                                    NetworkUtilities
                                            .getCurrentAccount(PublishActivity.this),
                                    PublishActivity.this,
                                    PublishActivity.this, chapter_id, story_id);
                            task.execute();
                            dialog.dismiss();
                        }
                    });
            builder.show();
            break;
        case R.id.menu_save_chapter:
            CheckBox chkAdult = (CheckBox) findViewById(R.id.chk_adult);
            this.item = item;
            // The action view is swapped before the task starts, and the task receives the item.
            item.setActionView(R.layout.menu_action);
            // Saving sends the language and the adult flag but no category selection.
            SaveChapterTask saveTask = new SaveChapterTask(
                    this,
                    item,
                    NetworkUtilities.getCurrentAccount(PublishActivity.this),
                    PublishActivity.this, local_chapter_id, chapter_id,
                    story_id, chapter_title, chapter_content, lang,
                    chapter_number, chkAdult.isChecked(), parent_id,
                    story_title, false);
            saveTask.execute();
            break;
        case R.id.menu_publish_chapter:
            int c1, c2;
            CheckBox chkAdults = (CheckBox) findViewById(R.id.chk_adult);
            Spinner cat1Spinner = (Spinner) findViewById(R.id.cat_a_spinner);
            Spinner cat2Spinner = (Spinner) findViewById(R.id.cat_b_spinner);
            // The category key at the chosen position is parsed as an integer; for example, a key
            // "12" there gives c1 = 12.
            c1 = Integer.valueOf(categoryKeys[cat1Spinner
                    .getSelectedItemPosition()]);
            // The second spinner is hidden by onLoadFinished for chapters after the first, and in
            // that case the category is sent as 0.
            if (cat2Spinner.getVisibility() == View.GONE)
                c2 = 0;
            else
                c2 = Integer.valueOf(categoryKeys[cat2Spinner
                        .getSelectedItemPosition()]);
            this.item = item;
            item.setActionView(R.layout.menu_action);
            PublishChapterTask publishTask = new PublishChapterTask(
                    this,
                    item,
                    NetworkUtilities.getCurrentAccount(PublishActivity.this),
                    PublishActivity.this, local_chapter_id, chapter_id,
                    story_id, chapter_title, chapter_content, lang,
                    chapter_number, chkAdults.isChecked(), parent_id, c1, c2,
                    PublishActivity.this);
            publishTask.execute();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // Do a nice animation when switch from one activity to antother
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onPause();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The drafts path ends in local_id, so local_id 5 queries the row at /drafts/5; the null
        // arguments select all columns with no filter or sort order.
        Uri url = Uri
                .parse("content://com.torravio/drafts/" + local_id);
        return new CursorLoader(getApplicationContext(), url, null,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read. An empty cursor leaves every field as it was, but unsaved is
        // still cleared below.
        if (data.moveToFirst()) {
            chapter_title = data.getString(data
                    .getColumnIndex("title"));
            chapter_content = data.getString(data
                    .getColumnIndex("content"));
            // local_id is replaced by the story_sync column, and the back action later passes that
            // value to the editor.
            local_id = data.getInt(data.getColumnIndex("story_sync"));
            story_id = data.getInt(data
                    .getColumnIndex("story_id"));
            local_chapter_id = data.getInt(data
                    .getColumnIndex("_id"));
            chapter_id = data.getInt(data
                    .getColumnIndex("chapter_id"));
            story_title = data.getString(data.getColumnIndex("story_title"));
            lang = data.getString(data.getColumnIndex("lang"));
            // The adult flag is stored as an integer, and only 1 counts as true.
            adult = (data.getInt(data.getColumnIndex("adult")) == 1);
            parent_id = data.getInt(data.getColumnIndex("parent_id"));
            chapter_number = data.getInt(data
                    .getColumnIndex("chapter_number"));
            
            Spinner langSpinner = (Spinner) findViewById(R.id.spinLang);
            // The listener is detached so that the selection set from the stored value does not
            // mark the draft unsaved. lang is already assigned, so a later callback at the same
            // position finds the codes equal and leaves unsaved alone.
            langSpinner
                    .setOnItemSelectedListener(null);
            if (lang != null) {
            	// binarySearch gives a valid position only if language_codes is in sorted order; a
            	// negative result leaves the spinner on its current item.
            	int lPos = Arrays.binarySearch(languageKeys, lang);
            	if(lPos >= 0)
            		langSpinner.setSelection(lPos);
            } else {
            	lang = "eng";
            }
            langSpinner
                    .setOnItemSelectedListener(new org.holoeverywhere.widget.AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onNothingSelected(
                                org.holoeverywhere.widget.AdapterView<?> parent) {
                        }

                        @Override
                        public void onItemSelected(
                                org.holoeverywhere.widget.AdapterView<?> parent,
                                View view, int pos, long id) {
                            if (!languageKeys[pos].equals(lang)) {
                                lang = languageKeys[pos];
                                unsaved = true;
                            }
                        }
                    });
            
            CheckBox chkAdult = (CheckBox) findViewById(R.id.chk_adult);
            chkAdult.setChecked(adult);
            // Chapters after the first hide the second category and its label, so publishing sends
            // 0 for it.
            if (chapter_number > 1) {
                Spinner cat2Spinner = (Spinner) findViewById(R.id.cat_b_spinner);
                cat2Spinner.setVisibility(View.GONE); // Hide the second
                                                      // Category
                View label = findViewById(R.id.textView3);
                label.setVisibility(View.GONE);
            }
        }
        // Whatever was just loaded counts as the saved state.
        unsaved = false;
    }
}
