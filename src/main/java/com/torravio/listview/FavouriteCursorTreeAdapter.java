/*
 * Backs an expandable list of favourite stories: each group row is a story from the top-level
 * cursor, and its children are fetched per group through getChildrenCursor, which queries the
 * content provider with the group's _id. bindGroupView and bindChildView fill the same set of
 * views from different column names (for example "title" versus "story_title", and "genre_1"
 * versus "category"), and both hide or blank a view whenever its column is missing. The "dyslexic"
 * preference picks between the two OpenDyslexic faces and serif sizes. The "covers" preference
 * decides whether groups use the image layout and whether child rows load a cover thumbnail. Each
 * bound view is tagged with a fresh StoryHolder.
 */
package com.torravio.listview;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;

public class FavouriteCursorTreeAdapter extends CursorTreeAdapter {
	LayoutInflater inflater;
	/**
	 * Kept for getChildrenCursor, which receives no Context but must reach the content resolver.
	 */
	Context context;
	Typeface faceBold, face;

	/**
	 * Row data stored as the view tag. For children, StoryId comes from "story_id" and
	 * FirstChapterId from the child's own "_id"; for groups, they come from "_id" and
	 * "first_chapter_id".
	 */
	public class StoryHolder {
		public int StoryId;
		public int FirstChapterId;
		public String StoryTitle;
		public int last_chapter = -1;
	}

	public FavouriteCursorTreeAdapter(Cursor cursor, Context context,
			boolean autoRequery) {

		super(cursor, context, autoRequery);
		inflater = LayoutInflater.from(context);
		this.context = context;
		face = Typeface.createFromAsset(context.getAssets(),
				"OpenDyslexic-Regular.otf");
		faceBold = Typeface.createFromAsset(context.getAssets(),
				"OpenDyslexic-Bold.otf");

	}

	/**
	 * Binds one chapter-level row under an expanded story. Preferences are read on each call, so a
	 * changed dyslexic or covers setting takes effect as soon as rows are rebound.
	 */
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		StoryHolder curr = new StoryHolder();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// A missing id column is logged and leaves the field at 0; binding goes on with the
		// remaining views.
		try {
			curr.StoryId = cursor.getInt(cursor
					.getColumnIndexOrThrow("story_id"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			curr.FirstChapterId = cursor.getInt(cursor
					.getColumnIndexOrThrow("_id"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Story title
		TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
		try {
			curr.StoryTitle = cursor
					.getString(cursor
							.getColumnIndexOrThrow("story_title"));
			txtTitle.setText(curr.StoryTitle);
		} catch (IllegalArgumentException e) {
			txtTitle.setText("");
		}

		// Font config
		if (prefs.getBoolean("dyslexic", false)) {
			txtTitle.setTypeface(faceBold);
			// 16 and 14 in this class are scaled-pixel sizes, while the serif branches use exact
			// pixel sizes taken from dimension resources.
			txtTitle.setTextSize(16);
		} else {
			txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_story_title));
		}

		// Chapter title
		TextView txtChapterTitle = (TextView) view.findViewById(R.id.textView1);
		try {
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));
			txtChapterTitle.setText(title);
			// A null or empty chapter title hides the line; setText(null) just before it displays
			// nothing.
			if (title == null || title.length() < 1)
				txtChapterTitle.setVisibility(View.GONE);
			else
				txtChapterTitle.setVisibility(View.VISIBLE);
		} catch (IllegalArgumentException e) {
			txtChapterTitle.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtChapterTitle.setTypeface(face);
			txtChapterTitle.setTextSize(14);
		} else {
			txtChapterTitle.setTypeface(Typeface.SERIF);
			txtChapterTitle
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelSize(
									R.dimen.list_chapter_title));
		}

		// Opening lines
		TextView txtOpening = (TextView) view.findViewById(R.id.textView2);
		try {
			txtOpening
					.setText(cursor
							.getString(cursor
									.getColumnIndexOrThrow("opening_lines")));
		} catch (IllegalArgumentException e) {
			txtOpening.setText("");
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtOpening.setTypeface(face);
			txtOpening.setTextSize(14);
		} else {
			txtOpening.setTypeface(Typeface.SERIF);
			txtOpening.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// Author
		TextView txtAuthor = (TextView) view.findViewById(R.id.textView3);
		try {
			txtAuthor.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("user_name")));
		} catch (IllegalArgumentException e) {
			txtAuthor.setText("");
		}
		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtAuthor.setTypeface(face);
			txtAuthor.setTextSize(14);
		} else {
			txtAuthor.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		TextView txtDate = (TextView) view.findViewById(R.id.TextView1);
		try {
			Calendar date = Calendar.getInstance();
			// Seconds from date_created times 1000 give milliseconds. A non-numeric or null string
			// raises NumberFormatException, which this IllegalArgumentException catch also
			// handles, so the date is blanked.
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow("date_created"))) * DateUtils.SECOND_IN_MILLIS);
			txtDate.setText(DateUtils.getRelativeTimeSpanString(date
					.getTimeInMillis()));
		} catch (IllegalArgumentException e) {
			txtDate.setText("");
		}

		// Updated
		TextView txtUpdated = (TextView) view.findViewById(R.id.TextView02);
		try {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow("date_created"))) * DateUtils.SECOND_IN_MILLIS);

			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);

			// Shown only when chapter_count exceeds 1 and the creation time lies within the last
			// day. For example, count 3 created 5 hours ago shows it, while count 3 created 2 days
			// ago or count 1 at any time hides it.
			if (cursor.getInt(cursor
					.getColumnIndexOrThrow("chapter_count")) > 1
					&& date.after(yesterday))
				txtUpdated.setVisibility(View.VISIBLE);
			else
				txtUpdated.setVisibility(View.GONE);
		} catch (IllegalArgumentException e) {
			txtUpdated.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtUpdated.setTypeface(face);
			txtUpdated.setTextSize(14);
		} else {
			txtUpdated.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtUpdated.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// likes
		TextView txtLikes = (TextView) view.findViewById(R.id.TextView01);
		try {
			int likes = cursor.getInt(cursor
					.getColumnIndexOrThrow("likes"));
			// Zero or negative likes hide the counter instead of showing "0".
			if (likes > 0) {
				txtLikes.setText(String.valueOf(likes));
				txtLikes.setVisibility(View.VISIBLE);
			} else
				txtLikes.setVisibility(View.GONE);
		} catch (IllegalArgumentException e) {
			txtLikes.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtLikes.setTypeface(face);
			txtLikes.setTextSize(14);
		} else {
			txtLikes.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtLikes.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// genre1
		ImageView icon = (ImageView) view.findViewById(R.id.genre_1);
		try {
			int genre1 = cursor.getInt(cursor
					.getColumnIndexOrThrow("category"));
			// getGenreIcon throws IllegalArgumentException for values outside 1 to 12, so an
			// unknown category such as 0 hides the icon through the same catch as a missing
			// column.
			icon.setImageResource(getGenreIcon(genre1));
			icon.setVisibility(View.VISIBLE);
		} catch (IllegalArgumentException e) {
			icon.setVisibility(View.GONE);
		}

		// genre2
		icon = (ImageView) view.findViewById(R.id.genre_2);
		// Child rows read a single genre, so the second icon is always hidden.
		icon.setVisibility(View.GONE);

		// PREVIEW-COVER
		ImageView cover = (ImageView) view.findViewById(R.id.imageView1);
		// The cover is made visible and loaded only when the covers preference is on. The URL is
		// the cover_art value with "?preset=thumb" appended, and cover_place is the helper's
		// placeholder image.
		if (prefs.getBoolean("covers", false)) {
			cover.setVisibility(View.VISIBLE);
			UrlImageViewHelper.setUrlDrawable(
					cover,
					cursor.getString(cursor.getColumnIndex("cover_art"))
							+ "?preset=thumb", R.drawable.cover_place);
		} else
			cover.setVisibility(View.GONE);

		// Tagging with a fresh holder on every bind keeps a recycled view tied to the row just
		// bound.
		view.setTag(curr);
	}

	/**
	 * Binds a story group row. It mirrors bindChildView but reads group columns, fills both genre
	 * icons and always tries to load a cover.
	 */
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		StoryHolder curr = new StoryHolder();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		try {
			// The group's _id is the story id, the same value getChildrenCursor uses to fetch this
			// story's children.
			curr.StoryId = cursor.getInt(cursor
					.getColumnIndexOrThrow("_id"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		try {
			curr.FirstChapterId = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("first_chapter_id"));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		// Story title
		TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
		try {
			curr.StoryTitle = cursor
					.getString(cursor
							.getColumnIndexOrThrow("title"));
			txtTitle.setText(curr.StoryTitle);
		} catch (IllegalArgumentException e) {
			txtTitle.setText("");
		}

		// Font config
		if (prefs.getBoolean("dyslexic", false)) {
			txtTitle.setTypeface(faceBold);
			txtTitle.setTextSize(16);
		} else {
			txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_story_title));
		}

		// Chapter title
		TextView txtChapterTitle = (TextView) view.findViewById(R.id.textView1);
		try {
			String title = cursor
					.getString(cursor
							.getColumnIndexOrThrow("first_chapter_title"));
			txtChapterTitle.setText(title);
			if (title == null || title.length() < 1)
				txtChapterTitle.setVisibility(View.GONE);
			else
				txtChapterTitle.setVisibility(View.VISIBLE);

		} catch (IllegalArgumentException e) {
			txtChapterTitle.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtChapterTitle.setTypeface(face);
			txtChapterTitle.setTextSize(14);
		} else {
			txtChapterTitle.setTypeface(Typeface.SERIF);
			txtChapterTitle
					.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimensionPixelSize(
									R.dimen.list_chapter_title));
		}

		// Opening lines
		TextView txtOpening = (TextView) view.findViewById(R.id.textView2);
		try {
			txtOpening
					.setText(cursor
							.getString(cursor
									.getColumnIndexOrThrow("opening_lines")));
		} catch (IllegalArgumentException e) {
			txtOpening.setText("");
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtOpening.setTypeface(face);
			txtOpening.setTextSize(14);
		} else {
			txtOpening.setTypeface(Typeface.SERIF);
			txtOpening.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// Author
		TextView txtAuthor = (TextView) view.findViewById(R.id.textView3);
		try {
			txtAuthor.setText(cursor.getString(cursor
					.getColumnIndexOrThrow("user_name")));
		} catch (IllegalArgumentException e) {
			txtAuthor.setText("");
		}
		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtAuthor.setTypeface(face);
			txtAuthor.setTextSize(14);
		} else {
			txtAuthor.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		TextView txtDate = (TextView) view.findViewById(R.id.TextView1);
		try {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow("date_created"))) * DateUtils.SECOND_IN_MILLIS);
			txtDate.setText(DateUtils.getRelativeTimeSpanString(date
					.getTimeInMillis()));
		} catch (IllegalArgumentException e) {
			txtDate.setText("");
		}

		// Updated
		TextView txtUpdated = (TextView) view.findViewById(R.id.TextView02);
		try {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(Long.valueOf(cursor.getString(cursor
					.getColumnIndexOrThrow("date_created"))) * DateUtils.SECOND_IN_MILLIS);

			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);

			if (cursor.getInt(cursor
					.getColumnIndexOrThrow("chapter_count")) > 1
					&& date.after(yesterday))
				txtUpdated.setVisibility(View.VISIBLE);
			else
				txtUpdated.setVisibility(View.GONE);
		} catch (IllegalArgumentException e) {
			txtUpdated.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtUpdated.setTypeface(face);
			txtUpdated.setTextSize(14);
		} else {
			txtUpdated.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtUpdated.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// likes
		TextView txtLikes = (TextView) view.findViewById(R.id.TextView01);
		try {
			int likes = cursor.getInt(cursor
					.getColumnIndexOrThrow("likes"));
			if (likes > 0) {
				txtLikes.setText(String.valueOf(likes));
				txtLikes.setVisibility(View.VISIBLE);
			} else
				txtLikes.setVisibility(View.GONE);
		} catch (IllegalArgumentException e) {
			txtLikes.setVisibility(View.GONE);
		}

		// fontconfig
		if (prefs.getBoolean("dyslexic", false)) {
			txtLikes.setTypeface(face);
			txtLikes.setTextSize(14);
		} else {
			txtLikes.setTypeface(Typeface.SERIF, Typeface.BOLD);
			txtLikes.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
					.getResources().getDimensionPixelSize(
							R.dimen.list_chapter_preview));
		}

		// genre1
		ImageView icon = (ImageView) view.findViewById(R.id.genre_1);
		try {
			int genre1 = cursor.getInt(cursor
					.getColumnIndexOrThrow("genre_1"));
			icon.setImageResource(getGenreIcon(genre1));
			icon.setVisibility(View.VISIBLE);
		} catch (IllegalArgumentException e) {
			icon.setVisibility(View.GONE);
		}

		// genre2
		icon = (ImageView) view.findViewById(R.id.genre_2);
		// genre_2 follows the same rule as genre_1: a missing column or a value outside 1 to 12
		// hides the icon.
		try {
			int genre2 = cursor.getInt(cursor
					.getColumnIndexOrThrow("genre_2"));
			icon.setImageResource(getGenreIcon(genre2));
			icon.setVisibility(View.VISIBLE);
		} catch (IllegalArgumentException e) {
			icon.setVisibility(View.GONE);
		}

		// PREVIEW-COVER
		try{
			ImageView cover = (ImageView) view.findViewById(R.id.img_cover);
			UrlImageViewHelper.setUrlDrawable(
					cover,
					cursor.getString(cursor.getColumnIndex("cover_art"))
							+ "?preset=thumb", R.drawable.cover_place);
		} catch(Exception e)
		{
		}
		view.setTag(curr);
	}

	/**
	 * CursorTreeAdapter calls this for a group whose children it needs; the query result becomes
	 * that group's children cursor.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		// Appends the group's _id to the favourites story path, e.g. _id 42 gives
		// .../favourites/story/42. The null projection, selection and sort order leave those
		// choices to the provider.
		Uri uri = Uri.parse("content://com.torravio/favourites/story/"
				+ groupCursor.getInt(groupCursor.getColumnIndex("_id")));
		return this.context.getContentResolver().query(uri, null, null,
				null, null);
	}

	/**
	 * Maps the numeric genre codes 1 to 12 to drawable icons. Any other value throws
	 * IllegalArgumentException, which both bind methods catch so that they hide the icon.
	 */
	private int getGenreIcon(int g) {
		switch (g) {
		case 1:
			return R.drawable.romance;
		case 2:
			return R.drawable.drama;
		case 3:
			return R.drawable.fanfiction;
		case 4:
			return R.drawable.scifi;
		case 5:
			return R.drawable.mystery;
		case 6:
			return R.drawable.horror;
		case 7:
			return R.drawable.thriller;
		case 8:
			return R.drawable.period;
		case 9:
			return R.drawable.youth;
		case 10:
			return R.drawable.humor;
		case 11:
			return R.drawable.fantasy;
		case 12:
			return R.drawable.adult;
		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		// Children always use child_story_list_item; whether a cover appears is decided on each
		// bind.
		View v = inflater.inflate(R.layout.child_story_list_item, parent,
				false);
		return v;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		// The layout is chosen when a group view is created, so story_list_image_item is inflated
		// only while the covers preference is on.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		View v;
		if (prefs.getBoolean("covers", false)) 
			v = inflater.inflate(R.layout.story_list_image_item, parent, false);
		else
			v = inflater.inflate(R.layout.story_list_item, parent, false);
		return v;
	}

}
