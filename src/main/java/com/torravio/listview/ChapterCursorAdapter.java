/*
 * Binds rows of a story cursor into story list items: title, first chapter title, opening lines,
 * author, relative creation date, an updated badge, likes and a genre icon. Each column is read
 * with getColumnIndexOrThrow, and a missing column blanks or hides only its own view rather than
 * failing the whole row. A dyslexic preference switches every text to OpenDyslexic faces at fixed
 * sizes; otherwise serif faces are sized from dimension resources. The ids read are kept in a
 * StoryHolder set as the row's tag.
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

public class ChapterCursorAdapter extends CursorAdapter {

    /**
     * Row data kept on the view tag; the ids stay 0 when their column is absent, and last_chapter
     * starts at -1.
     */
    public class StoryHolder {
        public String StoryTitle;

        public int StoryId;

        public int FirstChapterId;

        public int last_chapter = -1;
    }

    LayoutInflater inflater;
    Typeface face;
    Typeface faceBold;

    /**
     * Both OpenDyslexic faces are loaded once here from assets and shared by every row, since
     * bindView runs for each row shown.
     */
    public ChapterCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        inflater = LayoutInflater.from(context);
        face = Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Regular.otf");
        faceBold = Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Bold.otf");
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // A new holder for each bind, so a recycled view never keeps ids from the row it showed
        // before.
        StoryHolder holder = new StoryHolder();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A missing _id column is logged and leaves StoryId at 0, while a missing
            // first_chapter_id is ignored silently.
            holder.StoryId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        }
        try {
            holder.FirstChapterId = cursor.getInt(cursor
                    .getColumnIndexOrThrow("first_chapter_id"));
        } catch (IllegalArgumentException e) {
        }
        TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
        try {
            holder.StoryTitle = cursor.getString(cursor
                    .getColumnIndexOrThrow("title"));
            txtTitle.setText(holder.StoryTitle == null ? "" : holder.StoryTitle.trim());
        } catch (IllegalArgumentException e) {
            txtTitle.setText("");
        }
        // The dyslexic preference is read again for each text view. When set, the title uses the
        // bold face at 16 sp; otherwise it uses serif bold at the list_story_title pixel size.
        if (preferences.getBoolean("dyslexic", false)) {
            txtTitle.setTypeface(faceBold);
            txtTitle.setTextSize(16);
        } else {
            txtTitle.setTextAppearance(context, R.attr.storyStyle);
            txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_story_title));
        }

        TextView txtChapterTitle = (TextView) view.findViewById(R.id.textView1);

        try {
            String title = cursor.getString(cursor
                    .getColumnIndexOrThrow("first_chapter_title"));
            txtChapterTitle.setText(title == null ? "" : title.trim());
            // Hidden when the chapter title is null or empty, so the item collapses instead of
            // showing a blank line.
            if (title == null || title.length() < 1) {
                txtChapterTitle.setVisibility(View.GONE);
            } else {
                txtChapterTitle.setVisibility(View.VISIBLE);
            }
        } catch (IllegalArgumentException e) {
            txtChapterTitle.setVisibility(View.GONE);
        }
        if (preferences.getBoolean("dyslexic", false)) {
            txtChapterTitle.setTypeface(face);
            txtChapterTitle.setTextSize(14);
        } else {
            txtChapterTitle.setTextAppearance(context, R.attr.chapterStyle);
            txtChapterTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtChapterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_chapter_title));
        }

        TextView txtOpening = (TextView) view.findViewById(R.id.textView2);
        try {
            txtOpening.setText(cursor.getString(cursor
                    .getColumnIndexOrThrow("opening_lines")));
        } catch (IllegalArgumentException e) {
            txtOpening.setText("");
        }
        if (preferences.getBoolean("dyslexic", false)) {
            txtOpening.setTypeface(face);
            txtOpening.setTextSize(14);
        } else {
            txtOpening.setTypeface(Typeface.SERIF);
            txtOpening.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtAuthor = (TextView) view.findViewById(R.id.textView3);
        try {
            txtAuthor.setText(cursor.getString(cursor
                    .getColumnIndexOrThrow("user_name")));
        } catch (IllegalArgumentException e) {
            txtAuthor.setText("");
        }
        if (preferences.getBoolean("dyslexic", false)) {
            txtAuthor.setTypeface(face);
            txtAuthor.setTextSize(14);
        } else {
            txtAuthor.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtDate = (TextView) view.findViewById(R.id.TextView1);
        try {
            Calendar cal = Calendar.getInstance();
            // date_created holds seconds since the epoch and is scaled to milliseconds, so
            // 1400000000 becomes 1400000000000. A non-numeric value throws NumberFormatException,
            // which is an IllegalArgumentException, so it also blanks the date.
            cal.setTimeInMillis(Long.valueOf(cursor.getString(cursor
                    .getColumnIndexOrThrow("date_created")))
                    * DateUtils.SECOND_IN_MILLIS);
            txtDate.setText(DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis()));
        } catch (IllegalArgumentException e) {
            txtDate.setText("");
        }
        
        TextView txtUpdated = (TextView) view.findViewById(R.id.TextView02);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Long.valueOf(cursor.getString(cursor
                    .getColumnIndexOrThrow("date_created")))
                    * DateUtils.SECOND_IN_MILLIS);
            // Yesterday means now minus one calendar day, so the badge needs more than one chapter
            // and a creation time inside that window. For example, 3 chapters created 5 hours ago
            // show it, and a single chapter never does.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("chapter_count")) > 1
                    && cal.after(yesterday)) {
                txtUpdated.setVisibility(View.VISIBLE);
            } else {
                txtUpdated.setVisibility(View.GONE);
            }
        } catch (IllegalArgumentException e) {
            txtUpdated.setVisibility(View.GONE);
        }
        if (preferences.getBoolean("dyslexic", false)) {
            txtUpdated.setTypeface(face);
            txtUpdated.setTextSize(14);
        } else {
            txtUpdated.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtUpdated.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtLikes = (TextView) view.findViewById(R.id.TextView01);
        try {
            int likes = cursor.getInt(cursor.getColumnIndexOrThrow("likes"));
            // Zero or negative likes hide the count entirely.
            if (likes > 0) {
                txtLikes.setText(String.valueOf(likes));
                txtLikes.setVisibility(View.VISIBLE);
            } else {
                txtLikes.setVisibility(View.GONE);
            }
        } catch (IllegalArgumentException e) {
            txtLikes.setVisibility(View.GONE);
        }
        if (preferences.getBoolean("dyslexic", false)) {
            txtLikes.setTypeface(face);
            txtLikes.setTextSize(14);
        } else {
            txtLikes.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtLikes.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                    .getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        ImageView genre1 = (ImageView) view.findViewById(R.id.genre_1);

        try {
            // Categories 1 to 12 map to icons. Any other value, for example 13, makes getGenreIcon
            // throw IllegalArgumentException, and this catch then hides the icon.
            genre1.setImageResource(getGenreIcon(cursor.getInt(cursor
                    .getColumnIndexOrThrow("category"))));
            genre1.setVisibility(View.VISIBLE);
        } catch (IllegalArgumentException e) {
            genre1.setVisibility(View.GONE);
        }
        ImageView genre2 = (ImageView) view.findViewById(R.id.genre_2);

        // This adapter always hides the second genre slot and the bookmark marker.
        genre2.setVisibility(View.GONE);

        ImageView bookmark = (ImageView) view.findViewById(R.id.ico_bookmarked);
        bookmark.setVisibility(View.GONE);
        view.setTag(holder);
    }
    
    /**
     * Throws rather than returning a default, so bindView's catch can hide the icon for unknown
     * categories.
     */
    private int getGenreIcon(int category) {
        switch (category) {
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
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflates the layout; bindView fills in all content, and CursorAdapter calls it for
        // new and recycled views alike.
        View v = inflater.inflate(R.layout.story_list_item, parent, false);
        return v;
    }

}
