/*
 * Binds rows of a drafts cursor into story list items. newView inflates the story_list_item
 * layout, and bindView fills it from named columns, leaving text empty or a view hidden whenever a
 * column is absent. A "dyslexic" preference, read again on every bind, switches each text view
 * between the two OpenDyslexic faces loaded once in the constructor and serif text sized from
 * dimension resources. Likes, genre icons and the bookmark icon are always hidden for drafts. Each
 * bound view gets a StoryHolder tag carrying the row's local and server ids and its title.
 */
package com.torravio.listview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrilia.writers.R;

import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class DraftsCursorAdapter extends CursorAdapter {
	LayoutInflater inflater; 
	/**
	 * Loaded once per adapter, so every bind reuses the same Typeface objects instead of reading
	 * the font assets again.
	 */
	Typeface faceBold, face;
	
	/**
	 * Per-row data attached to the item view as its tag; bindView fills only LocalStoryId, StoryId
	 * and StoryTitle, so the other fields keep their defaults (0, null, and last_chapter -1).
	 */
	public class StoryHolder
	{
		public int StoryId;
		public int ChapterId;
		public int LocalStoryId;
		public int LocalChapterId;
		public String StoryTitle;
		public String ChapterTitle;
		public int last_chapter = -1;
	}
	
	public DraftsCursorAdapter(Context context, Cursor c, boolean autoRequery) 
	{
		super(context, c, autoRequery);
		inflater = LayoutInflater.from(context);
		face=Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Regular.otf");
        faceBold=Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Bold.otf");
		
	}
	

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		StoryHolder story = new StoryHolder();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		
		// Each column read sits in its own try, so a cursor lacking "_id" or "story_id" leaves
		// that field at 0 and binding continues.
		try{
			story.LocalStoryId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		try{
			story.StoryId = cursor.getInt(cursor.getColumnIndexOrThrow("story_id"));
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		//Story title
		TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
		try
		{
			story.StoryTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			// A null title shows as empty text; otherwise leading and trailing whitespace is
			// trimmed before display.
			txtTitle.setText(story.StoryTitle == null ? "" : story.StoryTitle.trim());
		}catch(IllegalArgumentException e)
		{
			txtTitle.setText("");
		}
		
		
		//Font config
		if(prefs.getBoolean("dyslexic", false))
        {
			// setTextSize without a unit is in scaled pixels, so 16 here follows the user's font
			// scale, unlike the exact pixel sizes in the other branch.
			txtTitle.setTypeface(faceBold);
			txtTitle.setTextSize(16);
        }else{
			txtTitle.setTextAppearance(context, R.attr.storyStyle);
			txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
			// getDimensionPixelSize already converts the dimension to whole pixels, hence
			// COMPLEX_UNIT_PX rather than the default scaled-pixel unit.
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_story_title));
        }
		
		//Chapter title
		TextView txtChapterTitle = (TextView) view.findViewById(R.id.textView1);
		try
		{
			String title = cursor.getString(cursor.getColumnIndexOrThrow("first_chapter_title"));
			txtChapterTitle.setText(title.trim());
			// An empty chapter title hides the line entirely rather than leaving a blank row.
			if(title == null || title.length() < 1)
				txtChapterTitle.setVisibility(View.GONE);
			else
				txtChapterTitle.setVisibility(View.VISIBLE);
		}catch(Exception e)
		{
			// Catches any Exception, so a missing column or any failure while reading or trimming
			// the value hides the chapter line.
			txtChapterTitle.setVisibility(View.GONE);
		}
		
		
		//fontconfig
		if(prefs.getBoolean("dyslexic", false))
        {
			txtChapterTitle.setTypeface(face);
			txtChapterTitle.setTextSize(14);
        }else{
        	txtChapterTitle.setTextAppearance(context, R.attr.chapterStyle);
        	txtChapterTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
        	txtChapterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_chapter_title));
        }
		
		//Opening lines
		TextView txtOpening = (TextView) view.findViewById(R.id.textView2);
		try
		{
			txtOpening.setText(cursor.getString(cursor.getColumnIndexOrThrow("opening_lines")));
		}catch(IllegalArgumentException e)
		{
			txtOpening.setText("");
		}
		
		//fontconfig
		if(prefs.getBoolean("dyslexic", false))
        {
			txtOpening.setTypeface(face);
			txtOpening.setTextSize(14);
        }else{
        	txtOpening.setTypeface(Typeface.SERIF);
        	txtOpening.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }
		
		//Author
		TextView txtAuthor = (TextView) view.findViewById(R.id.textView3);
		try
		{
			txtAuthor.setText(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
		}catch(IllegalArgumentException e)
		{
			txtAuthor.setText("");
		}
		//fontconfig
		if(prefs.getBoolean("dyslexic", false))
        {
			txtAuthor.setTypeface(face);
			txtAuthor.setTextSize(14);
        }else{
        	txtAuthor.setTypeface(Typeface.SERIF, Typeface.BOLD);
        	txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }
		
		TextView txtDate = (TextView) view.findViewById(R.id.TextView1);
		try
		{
			Calendar date = Calendar.getInstance();
			// date_created is read as a string of seconds and scaled by 1000, e.g. "120" becomes
			// 120000 ms. A non-numeric or null string throws NumberFormatException, a subclass of
			// IllegalArgumentException, so it lands in the same catch as a missing column and
			// blanks the date.
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("date_created")))*DateUtils.SECOND_IN_MILLIS);
			txtDate.setText(DateUtils.getRelativeTimeSpanString(date.getTimeInMillis()));
		}catch(IllegalArgumentException e)
		{
			txtDate.setText("");
		}
		
		//Updated
		TextView txtUpdated = (TextView) view.findViewById(R.id.TextView02);
		try
		{
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("date_created")))*DateUtils.SECOND_IN_MILLIS);
			
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);
			
			// The updated marker needs both more than one chapter and a creation time later than
			// now minus one calendar day; a draft with chapter_count 1 never shows it.
			if(cursor.getInt(cursor.getColumnIndexOrThrow("chapter_count")) > 1 && date.after(yesterday))
				txtUpdated.setVisibility(View.VISIBLE);
			else
				txtUpdated.setVisibility(View.GONE);
		}catch(IllegalArgumentException e)
		{
			txtUpdated.setVisibility(View.GONE);
		}
		
		//fontconfig
		if(prefs.getBoolean("dyslexic", false))
        {
			txtUpdated.setTypeface(face);
			txtUpdated.setTextSize(14);
        }else{
        	txtUpdated.setTypeface(Typeface.SERIF, Typeface.BOLD);
        	txtUpdated.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }
		
		//likes
		TextView txtLikes = (TextView) view.findViewById(R.id.TextView01);
		// Drafts have no likes, genres or bookmark, so these views of the shared layout are hidden
		// on every bind.
		txtLikes.setVisibility(View.GONE);
		
		ImageView icon = (ImageView) view.findViewById(R.id.genre_1);
		icon.setVisibility(View.GONE);
		icon = (ImageView) view.findViewById(R.id.genre_2);
		icon.setVisibility(View.GONE);
		ImageView bookmark = (ImageView) view.findViewById(R.id.ico_bookmarked);
		bookmark.setVisibility(View.GONE);
		// Replaces any earlier tag, so a recycled view always carries the holder for the row just
		// bound.
		view.setTag(story);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// attachToRoot is false because the list attaches the returned view itself; parent is
		// still passed so the layout parameters resolve against it.
		View v = inflater.inflate(R.layout.story_list_item, parent, false);
		
		return v;
	}
}
