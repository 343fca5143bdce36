/*
 * Binds each row of a story list cursor to a list item view, filling title, first chapter title,
 * opening lines, author, relative creation time, an updated marker, like count, up to two genre
 * icons, a bookmark icon and a cover image. newView only inflates one of two layouts, chosen by
 * the "covers" preference. bindView then fills whichever layout it gets, looking views up by id
 * each time. Both typefaces are loaded once in the constructor and reused by every bind while the
 * "dyslexic" preference is on. Each column is read in its own try block, so a missing column
 * blanks or hides only its own view and the rest of the row still binds.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class StoryCursorAdapter extends CursorAdapter {

    /**
     * Per-row data attached to the row view as its tag at the end of bindView; a fresh holder is
     * built on every bind, so the tag always describes the cursor position the row was last bound
     * to.
     */
    public class StoryHolder {
        public String StoryTitle;
        public int StoryId;
        public int FirstChapterId;
        /**
         * Stays -1 unless the bookmark step finds a positive last_read, in which case it takes the
         * cursor's last_chapter value.
         */
        public int last_chapter = -1;
        public boolean bookmarkAnimated = false;
        public boolean bookmarked = false;
    }

    /**
     * Regular and bold OpenDyslexic faces, created from assets once here rather than on every
     * bind, and applied only when the "dyslexic" preference is true.
     */
    Typeface face;
    Typeface faceBold;
    LayoutInflater inflater;

    boolean[] bms;

    /**
     * The cursor must be non-null because its count is read here.
     */
    public StoryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

        inflater = LayoutInflater.from(context);
        face = Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Regular.otf");
        faceBold = Typeface.createFromAsset(context.getAssets(), "OpenDyslexic-Bold.otf");

        bms = new boolean[c.getCount()];

    }

    /**
     * Maps genre codes 1 to 12 to their drawable resources; any other code, such as 0 or 13,
     * leaves ret_drawable at -1 and throws IllegalArgumentException, which the callers in bindView
     * catch to hide that icon.
     */
    private int getGenreIcon(int category) {
        int ret_drawable = -1;
        switch (category) {
            case 1:
                ret_drawable = R.drawable.romance;
                break;
            case 2:
                ret_drawable = R.drawable.drama;
                break;
            case 3:
                ret_drawable = R.drawable.fanfiction;
                break;
            case 4:
                ret_drawable = R.drawable.scifi;
                break;
            case 5:
                ret_drawable = R.drawable.mystery;
                break;
            case 6:
                ret_drawable = R.drawable.horror;
                break;
            case 7:
                ret_drawable = R.drawable.thriller;
                break;
            case 8:
                ret_drawable = R.drawable.period;
                break;
            case 9:
                ret_drawable = R.drawable.youth;
                break;
            case 10:
                ret_drawable = R.drawable.humor;
                break;
            case 11:
                ret_drawable = R.drawable.fantasy;
                break;
            case 12:
                ret_drawable = R.drawable.adult;
                break;
        }

        if (ret_drawable == -1) {
            throw new IllegalArgumentException();
        }

        return ret_drawable;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        StoryHolder holder = new StoryHolder();
        // Preferences are read on every bind, so toggling "dyslexic" takes effect the next time a
        // row is bound, without recreating the adapter.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Each id read has its own catch, so a missing _id or first_chapter_id leaves that holder
        // field at 0 and binding carries on.
        try {
            holder.StoryId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            holder.FirstChapterId = cursor.getInt(cursor.getColumnIndexOrThrow("first_chapter_id"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        TextView txtTitle = (TextView) view.findViewById(android.R.id.text1);
        try {
            holder.StoryTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            // A null title shows as empty text; otherwise surrounding whitespace is trimmed.
            txtTitle.setText(holder.StoryTitle == null ? "" : holder.StoryTitle.trim());
        } catch (IllegalArgumentException e) {
            txtTitle.setText("");
        }

        // Dyslexic mode uses the bold face at 16 sp, since the one-argument setTextSize takes sp.
        // Otherwise the text appearance is applied first, then serif bold and a pixel size from
        // list_story_title, so the later calls take precedence over the appearance.
        if (settings.getBoolean("dyslexic", false)) {
            txtTitle.setTypeface(faceBold);
            txtTitle.setTextSize(16);
        } else {
            txtTitle.setTextAppearance(context, R.attr.storyStyle);
            txtTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_story_title));
        }

        TextView txtChapterTitle = (TextView) view.findViewById(R.id.textView1);
        try {
            // The catch takes any Exception, so any failure reading or setting the chapter title
            // hides that line, and an empty title is hidden as well.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("first_chapter_title"));
            txtChapterTitle.setText(title.trim());
            if (title == null || title.length() < 1) {
                txtChapterTitle.setVisibility(View.GONE);
            } else {
                txtChapterTitle.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtChapterTitle.setVisibility(View.GONE);
        }

        // The chapter line uses the regular face at 14 sp, or the chapter appearance followed by
        // serif bold at the list_chapter_title pixel size.
        if (settings.getBoolean("dyslexic", false)) {
            txtChapterTitle.setTypeface(face);
            txtChapterTitle.setTextSize(14);
        } else {
            txtChapterTitle.setTextAppearance(context, R.attr.chapterStyle);
            txtChapterTitle.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtChapterTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_chapter_title));
        }

        TextView txtOpening = (TextView) view.findViewById(R.id.textView2);
        try {
            txtOpening
                    .setText(cursor.getString(cursor.getColumnIndexOrThrow("opening_lines")));
        } catch (IllegalArgumentException e) {
            txtOpening.setText("");
        }

        // Opening lines, author, updated marker and likes all share the regular face at 14 sp in
        // dyslexic mode, or the list_chapter_preview pixel size otherwise.
        if (settings.getBoolean("dyslexic", false)) {
            txtOpening.setTypeface(face);
            txtOpening.setTextSize(14);
        } else {
            txtOpening.setTypeface(Typeface.SERIF);
            txtOpening.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtAuthor = (TextView) view.findViewById(R.id.textView3);
        try {
            // The author line reads "by " plus the user name; a missing column clears it.
            txtAuthor.setText("by " + cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
        } catch (IllegalArgumentException e) {
            txtAuthor.setText("");
        }

        if (settings.getBoolean("dyslexic", false)) {
            txtAuthor.setTypeface(face);
            txtAuthor.setTextSize(14);
        } else {
            txtAuthor.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
            txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtDate = (TextView) view.findViewById(R.id.TextView1);
        try {

            // date_created holds whole seconds as a string and is scaled by SECOND_IN_MILLIS, e.g.
            // "1000" becomes 1,000,000 ms. A null or non-numeric value throws
            // NumberFormatException, which is an IllegalArgumentException, so the date is blanked.
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.valueOf(cursor.getString(cursor
                    .getColumnIndexOrThrow("date_created")))
                    * DateUtils.SECOND_IN_MILLIS);
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            // The value round-trips through Date.toString(), whose names are English, parsed back
            // with the pattern matching that format. On ParseException the date is blanked.
            final Date myDate = simpleDateFormat.parse(c.getTime().toString());
            // getTimeInMillis does not depend on the calendar's zone, so the London zone here does
            // not change the computed span.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.UK);

            // The span is measured from the creation time to now at second resolution and
            // abbreviated; e.g. a story created 7,200,000 ms ago yields a two-hour span.
            final String relTime = DateUtils.getRelativeTimeSpanString(myDate.getTime(),
                    now.getTimeInMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
                    .toString();

            txtDate.setText(relTime);

        } catch (IllegalArgumentException e) {
            txtDate.setText("");
        } catch (ParseException e) {
            e.printStackTrace();
            txtDate.setText("");
        }

        TextView txtUpdated = (TextView) view.findViewById(R.id.TextView02);
        try {

            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.valueOf(cursor.getString(cursor
                    .getColumnIndexOrThrow("date_created")))
                    * DateUtils.SECOND_IN_MILLIS);
            // yesterday is now minus one calendar day, so the marker shows only for a story with
            // more than one chapter created after that point. For example, chapter_count 3 created
            // 5 hours ago shows it, while chapter_count 1, or a creation 2 days ago, hides it.
            final Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DATE, -1);
            if (cursor.getInt(cursor.getColumnIndexOrThrow("chapter_count")) > 1
                    && (c.after(yesterday))) {
                txtUpdated.setVisibility(View.VISIBLE);
            } else {
                txtUpdated.setVisibility(View.GONE);
            }

        } catch (IllegalArgumentException e) {
            txtUpdated.setVisibility(View.GONE);
        }

        if (settings.getBoolean("dyslexic", false)) {
            txtUpdated.setTypeface(face);
            txtUpdated.setTextSize(14);
        } else {
            txtUpdated.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtUpdated.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        TextView txtLikes = (TextView) view.findViewById(R.id.TextView01);
        try {
            // The count shows only when positive; 0 or a missing column hides it.
            int likes = cursor.getInt(cursor.getColumnIndexOrThrow("likes"));
            if (likes > 0) {
                txtLikes.setText(String.valueOf(likes));
                txtLikes.setVisibility(View.VISIBLE);
            } else {
                txtLikes.setVisibility(View.GONE);
            }
        } catch (IllegalArgumentException e) {
            txtLikes.setVisibility(View.GONE);
        }

        if (settings.getBoolean("dyslexic", false)) {
            txtLikes.setTypeface(face);
            txtLikes.setTextSize(14);
        } else {
            txtLikes.setTypeface(Typeface.SERIF, Typeface.BOLD);
            txtLikes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context.getResources().getDimensionPixelSize(R.dimen.list_chapter_preview));
        }

        ImageView genre1 = (ImageView) view.findViewById(R.id.genre_1);

        try {
            // getGenreIcon throws for codes outside 1 to 12, and the broad catch hides this icon
            // in that case as well as for a missing column.
            genre1.setImageResource(getGenreIcon(cursor.getInt(cursor.getColumnIndexOrThrow("genre_1"))));
            genre1.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            genre1.setVisibility(View.GONE);
        }

        ImageView genre2 = (ImageView) view.findViewById(R.id.genre_2);

        try {
            genre2.setImageResource(getGenreIcon(cursor.getInt(cursor.getColumnIndexOrThrow("genre_2"))));
            genre2.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            genre2.setVisibility(View.GONE);
        }

        // The whole genre block is hidden only when both icons are hidden, so one valid genre
        // keeps it visible.
        if (genre1.getVisibility() == View.GONE && genre2.getVisibility() == View.GONE) {
            view.findViewById(R.id.genre_block).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.genre_block).setVisibility(View.VISIBLE);
        }

        ImageView bookmark = (ImageView) view.findViewById(R.id.ico_bookmarked);

        // An animation is attached before the bookmark state is known; the unread branch clears it
        // and the bookmarked branch replaces it with a freshly loaded one.
        bookmark.setAnimation(AnimationUtils.loadAnimation(context, R.anim.bookmark_pivot));

        try {
            // getColumnIndex gives -1 for an absent column instead of throwing at lookup; any
            // exception from the read still reaches the catch, which hides the bookmark. A
            // last_read of 0 or less counts as unread.
            if (cursor.getInt(cursor.getColumnIndex("last_read")) <= 0) {
                holder.last_chapter = -1;
                bookmark.setVisibility(View.GONE);
                holder.bookmarked = false;
                bookmark.clearAnimation();
            } else {

                holder.last_chapter = cursor.getInt(cursor.getColumnIndex("last_chapter"));
                bookmark.setVisibility(View.VISIBLE);
                holder.bookmarked = true;
                bookmark.setAnimation(AnimationUtils.loadAnimation(context, R.anim.bookmark_pivot));

            }
        } catch (Exception e) {
            bookmark.setVisibility(View.GONE);
            holder.bookmarked = false;
            bookmark.clearAnimation();
            e.printStackTrace();
        }

        try {
            final ImageView cover = (ImageView) view.findViewById(R.id.img_cover);
            // The cover URL is the cover_art value with "?preset=thumb" appended, with cover_place
            // as placeholder; the empty catch leaves the image view as it was if anything here
            // fails.
            UrlImageViewHelper.setUrlDrawable(cover, cursor.getString(cursor
                    .getColumnIndex("cover_art"))
                    + "?preset=thumb", R.drawable.cover_place);
        } catch (Exception e) {
        }

        // The tag is set only after every holder field is filled, so code reading it from the view
        // sees the complete bookmark and id values.
        view.setTag(holder);

        try {
            // Starts whichever animation is attached now; after clearAnimation getAnimation()
            // returns null, and the empty catch absorbs the resulting exception for unread rows.
            bookmark.getAnimation().startNow();
        } catch (Exception e) {

        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The layout is chosen per inflation, so views recycled by the list keep the layout they
        // were created with even after the preference changes.
        if (prefs.getBoolean("covers", false)) {
            v = inflater.inflate(R.layout.story_list_image_item, parent, false);
        } else {
            v = inflater.inflate(R.layout.story_list_item, parent, false);
        }

        return v;
    }

}
