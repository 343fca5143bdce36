/*
 * Turns a JSON array of timeline activity entries into list rows. getView reads each entry's
 * "verb", "direction" and "created" fields, then sets day-group header and footer visibility by
 * comparing the entry's calendar day with the previous and next entries fetched through getItem.
 * It then writes a relative timestamp with an optional app name, and fills the avatar and message
 * according to the verb. Grouping only comes out right when entries of the same day sit next to
 * each other in the array. JSON and parse errors are printed, and the affected part of the row is
 * skipped rather than failing the list.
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

public class FeedJSONAdapter extends BaseAdapter{

	/**
	 * Entries in display order; may be null, which getCount treats as an empty list.
	 */
	JSONArray timeline;
	Context context;
	LayoutInflater inflater;
	/**
	 * Loaded once per adapter from the Lobster.ttf asset and applied to the day header on every
	 * bind.
	 */
	Typeface face;
	
	public FeedJSONAdapter(JSONArray entries, Context ctx) {
		super();
		timeline = entries;
		context = ctx;
		inflater = LayoutInflater.from(context);
		face = Typeface.createFromAsset(this.context.getAssets(), "Lobster.ttf");
	}
	public int getCount() {
		return timeline!= null ? timeline.length() : 0;
	}

	public Object getItem(int position) {
		// opt returns null instead of throwing for an index outside 0..length-1.
		return timeline.opt(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserHolder holder = new UserHolder();
		if(convertView == null){
			// A new row is inflated only when the list has no view to recycle. A recycled row
			// arrives with a previous entry's contents, so header and footer visibility and header
			// text are set below on every bind rather than assumed.
			convertView = inflater.inflate(R.layout.timeline_entry, parent, false);
		}
		// optJSONObject gives null for a missing or non-object element, and the row is then
		// returned as it came in.
		JSONObject entry = timeline.optJSONObject(position);
		if(entry != null){
			// Defaults to empty, so a missing "verb" matches none of the verb branches further
			// down.
			String verb = ""; 
			try {
				verb = entry.getString("verb");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Without a "direction" field the row is worded as an incoming event.
			String direction = "in";
			try {
				direction = entry.getString("direction");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Server timestamps are read as London time. A missing or malformed "created"
				// throws and jumps to the catches below, which skips the header, footer and
				// timestamp for this row.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
				String created = entry.getString("created");
				
				Date d = sdf.parse(created);
				
				View fh = convertView.findViewById(R.id.frame_header);
				View fb = convertView.findViewById(R.id.imageView4);
			
				// The first row always opens with a day header and the last row always closes with
				// a footer. The code below adds the headers and footers in between.
				if(position == 0){
					fh.setVisibility(View.VISIBLE);
				}else{
					fh.setVisibility(View.GONE);
				}
				
				if(position == this.getCount()-1){
					fb.setVisibility(View.VISIBLE);
				}else{
					fb.setVisibility(View.GONE);
				}
				
				TextView header = ((TextView)convertView.findViewById(R.id.tv_header));
				header.setTypeface(face);
				
				// Days are compared as yyyyMMdd strings, so only the calendar date matters, not
				// the time of day. Yesterday is simply now minus 24 hours.
				Date today = new Date();
				Date yesterday = new Date(System.currentTimeMillis()-DateUtils.DAY_IN_MILLIS);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");
				if(sdf2.format(today).compareTo(sdf2.format(d)) == 0){
					header.setText("Today");
				}else if(sdf2.format(yesterday).compareTo(sdf2.format(d)) == 0){
					header.setText("Yesterday");
				}else{
					// Older days show the day number, the full month name and the four-digit year.
					SimpleDateFormat sdf3 = new SimpleDateFormat("d MMMM yyyy");
					header.setText(sdf3.format(d));
				}
				
				// Worked example with entries on days A, A, B, B: row 0 shows a header because it
				// is the first row. Row 1 keeps its header hidden because row 0 is also day A. Row
				// 2 shows a header because row 1 is day A. The position-1 lookup is reached only
				// for rows after the first, since only those hid the header.
				if(fh.getVisibility() == View.GONE){
					// The cast assumes the neighbour is an object. A failure here lands in the
					// outer catch, which also skips the timestamp.
					JSONObject prev = (JSONObject) this.getItem(position-1);
					if(sdf2.format(d).compareTo(sdf2.format(sdf.parse(prev.getString("created")))) != 0){
						fh.setVisibility(View.VISIBLE);
					}
				}
				
				// Mirror of the header rule: in the A, A, B, B example, row 1 shows a footer
				// because row 2 is day B, and row 3 shows one because it is the last row. Any
				// failure reading the next entry keeps the footer hidden.
				if(fb.getVisibility() == View.GONE){
					try{
						JSONObject next = (JSONObject) this.getItem(position+1);
						if(sdf2.format(d).compareTo(sdf2.format(sdf.parse(next.getString("created")))) != 0){
							fb.setVisibility(View.VISIBLE);
						}
					}catch(Exception e){
						fb.setVisibility(View.GONE);
					}
				}
				
				TextView txtDate = (TextView) convertView.findViewById(R.id.tv_timeline_timestamp);
				// The optional "application" object adds a suffix, e.g. a name of Web appends "
				// via Web"; without it the suffix stays empty.
				JSONObject app = entry.optJSONObject("application");
				String app_string = "";
				if(app != null){
					app_string = app_string + " via " + app.optString("name");
				}
				// The span runs from the creation time to now, with second granularity and
				// abbreviated units.
				txtDate.setText(DateUtils.getRelativeTimeSpanString(sdf.parse(created).getTime(), new Date().getTime(), DateUtils.SECOND_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE) + app_string);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			// Each verb branch loads the avatar through UrlImageViewHelper, with "?preset=thumb"
			// appended and sample_avatar as the placeholder. It then builds an HTML message worded
			// by direction. A missing nested object resets the avatar and clears the message.
			if(verb.equalsIgnoreCase("follow")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject user = entry.getJSONObject("user");
					UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb", R.drawable.sample_avatar);
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					// Only "in" and "out" set text; any other direction leaves the message view
					// untouched.
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("Was followed by <b>" + user.optString("name") + "</b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Followed <b>" + user.optString("name") + "</b>."));
					}
				} catch (Exception e1) {
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}else if(verb.equalsIgnoreCase("like")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject user = entry.getJSONObject("user");
					// Likes, comments and favourites need all three of "user", "item_story" and
					// "item_chapter". getJSONObject throws when one is absent, which sends the row
					// to the catch below.
					final JSONObject story = entry.getJSONObject("item_story");
					final JSONObject chapter = entry.getJSONObject("item_chapter");
					UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb", R.drawable.sample_avatar);
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("<b>" + user.optString("name") + "</b> liked your chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Liked <b>" + user.optString("name") + "</b>'s chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}
				} catch (Exception e1) {
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}else if(verb.equalsIgnoreCase("comment")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject user = entry.getJSONObject("user");
					final JSONObject story = entry.getJSONObject("item_story");
					final JSONObject chapter = entry.getJSONObject("item_chapter");
					UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb", R.drawable.sample_avatar);
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("<b>" + user.optString("name") + "</b> commented on your chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Commented on <b>" + user.optString("name") + "</b>'s chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}
				} catch (Exception e1) {
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}else if(verb.equalsIgnoreCase("favourite")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject user = entry.getJSONObject("user");
					final JSONObject story = entry.getJSONObject("item_story");
					final JSONObject chapter = entry.getJSONObject("item_chapter");
					UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb", R.drawable.sample_avatar);
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("<b>" + user.optString("name") + "</b> favourited your chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Favourited <b>" + user.optString("name") + "</b>'s chapter <b>'" + chapter.optString("title") + "'</b> from the story <b>'" + story.optString("title") + "'</b>."));
					}
				} catch (Exception e1) {
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}else if(verb.equalsIgnoreCase("chapter")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject story = entry.getJSONObject("item_story");
					final JSONObject chapter = entry.getJSONObject("item_chapter");
					// The cover lookup has its own try, so an image failure still lets the message
					// be written.
					try{
						String chapter_art = chapter.optString("cover_art", "");
						String story_art = story.optString("cover_art", "");
						// Chapter rows prefer the chapter's cover and fall back to the story's.
						// Story rows (below) use the opposite order.
						if(chapter_art != null && !chapter_art.equals("")){
							UrlImageViewHelper.setUrlDrawable(avatar, chapter_art + "?preset=thumb", R.drawable.sample_avatar);
						}else{
							UrlImageViewHelper.setUrlDrawable(avatar, story_art + "?preset=thumb", R.drawable.sample_avatar);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("<b></b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Wrote a new chapter <b>'" + chapter.optString("title") + "'</b> in the story <b>'" + story.optString("title") + "'</b>."));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}else if(verb.equalsIgnoreCase("story")){
				final ImageView avatar = (ImageView) convertView.findViewById(R.id.imageView1);
				try {
					final JSONObject story = entry.getJSONObject("item_story");
					// The chapter object is required here too. A story entry without
					// "item_chapter" goes to the catch and shows only the placeholder, even though
					// the message uses just the story title.
					final JSONObject chapter = entry.getJSONObject("item_chapter");
					try{
						String chapter_art = chapter.optString("cover_art", "");
						String story_art = story.optString("cover_art", "");
						if(story_art != null && !story_art.equals("")){
							UrlImageViewHelper.setUrlDrawable(avatar, story_art + "?preset=thumb", R.drawable.sample_avatar);
						}else{
							UrlImageViewHelper.setUrlDrawable(avatar, chapter_art + "?preset=thumb", R.drawable.sample_avatar);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					TextView message = (TextView) convertView.findViewById(R.id.tv_timeline_content);
					if(direction.equalsIgnoreCase("in")){
						message.setText(Html.fromHtml("<b></b>."));
					}else if(direction.equalsIgnoreCase("out")){
						message.setText(Html.fromHtml("Wrote a new story <b>'" + story.optString("title") + "'</b>."));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					avatar.setImageResource(R.drawable.sample_avatar);
					((TextView) convertView.findViewById(R.id.tv_timeline_content)).setText("");
				}
			}
		}
		return convertView;
	}

}
