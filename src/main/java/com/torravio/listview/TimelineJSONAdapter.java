/*
 * Turns a JSON array of activity events into list rows, one per element, each with an optional day
 * header or footer, an avatar or cover image, a relative timestamp with an optional "via" app
 * name, and an HTML message. getView reads the entry's verb and direction and parses its
 * London-time "created" stamp. It then compares the entry's yyyyMMdd day with its neighbours' to
 * decide whether the row opens or closes a day group. The message and image are chosen by verb
 * (follow, like, comment, favourite, chapter, story) and worded from either side according to the
 * direction, "in" or "out".
 */
package com.torravio.listview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineJSONAdapter extends BaseAdapter {

    /**
     * Backing data; may be null, in which case getCount reports no rows.
     */
    JSONArray timeline;
    Context context;
    LayoutInflater inflater;
    /**
     * Lobster face loaded once from assets and used only for the day header text.
     */
    Typeface face;

    public TimelineJSONAdapter(JSONArray entries, Context context) {

        this.timeline = entries;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.face = Typeface.createFromAsset(this.context.getAssets(), "Lobster.ttf");
    }

    @Override
    public int getCount() {

        return this.timeline != null ? this.timeline.length() : 0;
    }

    @Override
    public Object getItem(int arg0) {

        // opt returns null for an index outside the array, so an out-of-range lookup yields null
        // instead of throwing.
        return this.timeline.opt(arg0);
    }

    @Override
    public long getItemId(int arg0) {

        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        UserHolder uh = new UserHolder();
        // A recycled view is reused as it is; only a null convertView inflates a new
        // timeline_entry row.
        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.timeline_entry, parent, false);
        }

        // optJSONObject gives null for a missing or non-object element, and such a row is returned
        // without being filled.
        final JSONObject entry = this.timeline.optJSONObject(position);

        if (entry != null) {

            // An empty verb matches none of the verb branches below, so the message area is left
            // unset.
            String verb = "";
            try {

                verb = entry.getString("verb");

            } catch (JSONException e) {

                e.printStackTrace();
            }

            // direction defaults to "in" when the entry lacks it.
            String direction = "in";
            try {

                direction = entry.getString("direction");

            } catch (JSONException e) {

                e.printStackTrace();
            }

            Date d;
            try {
                // created is parsed as "yyyy-MM-dd HH:mm:ss" in London time; a missing or
                // malformed value throws before the header, footer or timestamp is set, since all
                // of them sit in this try.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                final String created = entry.getString("created");
                d = sdf.parse(created);

                View fh = convertView.findViewById(R.id.frame_header);
                View fb = convertView.findViewById(R.id.imageView4);

                // Header and footer visibility are set explicitly first so that a recycled row
                // does not keep the state of the entry it showed before. Row 0 always opens a
                // group and the last row always closes one.
                if (position == 0) {
                    fh.setVisibility(View.VISIBLE);
                } else {
                    fh.setVisibility(View.GONE);
                }

                if (position == this.getCount() - 1) {
                    fb.setVisibility(View.VISIBLE);
                } else {
                    fb.setVisibility(View.GONE);
                }

                // The header text is set on every row, even while hidden, so it is already correct
                // if the neighbour check below makes it visible.
                TextView header = (TextView) convertView.findViewById(R.id.tv_header);
                header.setTypeface(face);
                Date today = new Date();
                // Yesterday is now minus 86,400,000 ms.
                // sdf2 has no zone set, so days are compared as yyyyMMdd strings in the device's
                // default zone.
                Date yesterday = new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");

                // An entry whose day string equals today's prints "Today", one equal to the day 24
                // hours ago prints "Yesterday", and anything else prints day, full month name and
                // year.
                if (sdf2.format(today).compareTo(sdf2.format(d)) == 0) {
                    header.setText("Today");
                } else if (sdf2.format(yesterday).compareTo(sdf2.format(d)) == 0) {
                    header.setText("Yesterday");
                } else {
                    SimpleDateFormat sdf3 = new SimpleDateFormat("d MMMM yyyy");
                    header.setText(sdf3.format(d));
                }

                // Show the day header when this entry starts a new day
                if (fh.getVisibility() == View.GONE) {

                    // This is only reached when position > 0, since row 0 already made the header
                    // visible, so position - 1 is in range.
                    JSONObject prev = (JSONObject) this.getItem(position - 1);
                    // The previous entry is parsed with the same London-time format; a failure
                    // here jumps to the outer catch, which skips the timestamp.
                    final Date d2 = sdf.parse(prev.getString("created"));
                    // For example, if rows 4 and 5 format to different yyyyMMdd strings, row 5
                    // shows the header, while equal strings keep it hidden so a single header
                    // covers the whole day.
                    if (sdf2.format(d).compareTo(sdf2.format(d2)) != 0) {
                        fh.setVisibility(View.VISIBLE);
                    }

                }

                // Show the footer when the next entry belongs to another day
                if (fb.getVisibility() == View.GONE) {

                    // Unlike the header check, this one has its own catch, so a bad next entry
                    // only hides the footer instead of aborting the rest of the row's timestamp
                    // setup.
                    try {
                        final JSONObject next = (JSONObject) this.getItem(position + 1);
                        final Date nextDate = sdf.parse(next.getString("created"));
                        // The footer closes a day group: it shows when the next row falls on a
                        // different day.
                        if (sdf2.format(d).compareTo(sdf2.format(nextDate)) != 0) {
                            fb.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        fb.setVisibility(View.GONE);
                    }
                }

                TextView txtDate = (TextView) convertView.findViewById(R.id.tv_timeline_timestamp);
                // The application object is optional; when present its name becomes a suffix, e.g.
                // a name of Web gives " via Web".
                JSONObject app = entry.optJSONObject("application");
                String app_string = "";
                if (app != null) {
                    app_string += " via " + app.optString("name");
                }
                // Relative span from the parsed time to now at second resolution, abbreviated,
                // with the app suffix appended.
                final String relTime = DateUtils
                        .getRelativeTimeSpanString(d.getTime(), new Date().getTime(),
                                DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
                        + app_string;

                txtDate.setText(relTime);
            } catch (JSONException e) {

                // These catches only log, so a bad timestamp does not stop the message section
                // below from being filled.
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Verbs are matched without regard to case; follow rows need only the user object.
            if (verb.equalsIgnoreCase("follow")) {

                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {

                    final JSONObject user = entry.getJSONObject("user");

                    // The avatar URL gets "?preset=thumb" appended, with sample_avatar as
                    // placeholder while loading.
                    UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb",
                            R.drawable.sample_avatar);

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    // A direction other than "in" or "out" leaves the message text unchanged.
                    if (direction.equalsIgnoreCase("in")) {

                        message.setText(Html.fromHtml("<b>" + user.optString("name")
                                + "</b> is now following you."));

                    } else if (direction.equalsIgnoreCase("out")) {

                        message.setText(Html.fromHtml("You are now following <b>"
                                + user.optString("name") + "</b>."));

                    }

                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.sample_avatar);
                    // Without the user object the row keeps the placeholder avatar and no message.
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            } else if (verb.equalsIgnoreCase("like")) {

                // Like, comment and favourite rows each require user, item_story and item_chapter;
                // if any one is missing, the call throws before anything is drawn, and the catch
                // resets the avatar and message.
                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    final JSONObject user = entry.getJSONObject("user");
                    final JSONObject story = entry.getJSONObject("item_story");
                    final JSONObject chapter = entry.getJSONObject("item_chapter");

                    UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb",
                            R.drawable.sample_avatar);

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    // Incoming wording names the other user as acting on your chapter, while
                    // outgoing wording names them as the author of the chapter you acted on.
                    if (direction.equalsIgnoreCase("in")) {
                        message.setText(Html.fromHtml("<b>" + user.optString("name")
                                + "</b> liked your chapter <b>'" + chapter.optString("title")
                                + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
                    } else if (direction.equalsIgnoreCase("out")) {
                        message.setText(Html.fromHtml("You liked <b>" + user.optString("name")
                                + "</b>'s chapter <b>'" + chapter.optString("title")
                                + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
                    }

                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.sample_avatar);
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            } else if (verb.equalsIgnoreCase("comment")) {

                // Same three objects and wording pattern as likes, with only the verb in the text
                // changed.
                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    final JSONObject user = entry.getJSONObject("user");
                    final JSONObject story = entry.getJSONObject("item_story");
                    final JSONObject chapter = entry.getJSONObject("item_chapter");

                    UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb",
                            R.drawable.sample_avatar);

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    if (direction.equalsIgnoreCase("in")) {
                        message.setText(Html.fromHtml("<b>" + user.optString("name")
                                + "</b> commented on your chapter <b>'" + chapter.optString("title")
                                + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
                    } else if (direction.equalsIgnoreCase("out")) {
                        message.setText(Html.fromHtml("You commented on <b>"
                                + user.optString("name") + "</b>'s chapter <b>'"
                                + chapter.optString("title") + "'</b> from the story <b>'"
                                + story.optString("title") + "'</b>."));
                    }

                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.sample_avatar);
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            } else if (verb.equalsIgnoreCase("favourite")) {

                // Same structure again, for favourites.
                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    final JSONObject user = entry.getJSONObject("user");
                    final JSONObject story = entry.getJSONObject("item_story");
                    final JSONObject chapter = entry.getJSONObject("item_chapter");

                    UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb",
                            R.drawable.sample_avatar);

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    if (direction.equalsIgnoreCase("in")) {
                        message.setText(Html.fromHtml("<b>" + user.optString("name")
                                + "</b> favourited your chapter <b>'" + chapter.optString("title")
                                + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
                    } else if (direction.equalsIgnoreCase("out")) {
                        message.setText(Html.fromHtml("You favourited <b>"
                                + user.optString("name") + "</b>'s chapter <b>'"
                                + chapter.optString("title") + "'</b> from the story <b>'"
                                + story.optString("title") + "'</b>."));
                    }

                } catch (Exception e) {
                    avatar.setImageResource(R.drawable.sample_avatar);
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            } else if (verb.equalsIgnoreCase("chapter")) {

                // Chapter rows show cover art instead of an avatar, preferring the chapter's
                // cover_art and falling back to the story's; the "" default means a missing key
                // counts as empty.
                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    final JSONObject story = entry.getJSONObject("item_story");
                    final JSONObject chapter = entry.getJSONObject("item_chapter");
                    // The inner catch only logs, so an art failure does not keep the message from
                    // being set.
                    try {

                        String chapter_art = chapter.optString("cover_art", "");
                        String story_art = story.optString("cover_art", "");

                        if (chapter_art != null && chapter_art.length() > 0) {
                            UrlImageViewHelper.setUrlDrawable(avatar, chapter_art + "?preset=thumb",
                                    R.drawable.sample_avatar);
                        } else {
                            UrlImageViewHelper.setUrlDrawable(avatar, story_art + "?preset=thumb",
                                    R.drawable.sample_avatar);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    if (direction.equalsIgnoreCase("in")) {

                        message.setText(Html.fromHtml("<b></b>."));
                    } else if (direction.equalsIgnoreCase("out")) {
                        message.setText(Html.fromHtml("You wrote a new chapter <b>'"
                                + chapter.optString("title") + "'</b> in the story <b>'"
                                + story.optString("title") + "'</b>."));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    avatar.setImageResource(R.drawable.sample_avatar);
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            } else if (verb.equalsIgnoreCase("story")) {

                // Story rows reverse the preference, using the story's cover_art first and the
                // chapter's as fallback.
                ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
                try {
                    final JSONObject story = entry.getJSONObject("item_story");
                    // item_chapter must be present here as well, or the outer catch resets the
                    // avatar and clears the message.
                    final JSONObject chapter = entry.getJSONObject("item_chapter");
                    try {

                        String chapter_art = chapter.optString("cover_art", "");
                        String story_art = story.optString("cover_art", "");

                        if (story_art != null && story_art.length() > 0) {
                            UrlImageViewHelper.setUrlDrawable(avatar, story_art + "?preset=thumb",
                                    R.drawable.sample_avatar);
                        } else {
                            UrlImageViewHelper.setUrlDrawable(avatar, chapter_art + "?preset=thumb",
                                    R.drawable.sample_avatar);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
                    if (direction.equalsIgnoreCase("in")) {

                        message.setText(Html.fromHtml("<b></b>."));
                    } else if (direction.equalsIgnoreCase("out")) {
                        message.setText(Html.fromHtml("You wrote a new story <b>'"
                                + story.optString("title") + "'</b>."));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    avatar.setImageResource(R.drawable.sample_avatar);
                    ((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
                }

            }
        }


        // The row is returned in every case, including when the entry was null and nothing was
        // filled.
        return convertView;
    }

}
