/*
 * Adapts a JSONArray of comment objects to a list, binding each entry's user name, content,
 * relative creation time and avatar into a comment_item row. Views are recycled through
 * convertView, and each field is bound in its own try block so a missing key does not stop the
 * others.
 */
package com.torravio.listview;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsJSONAdapter extends BaseAdapter {

    Context context;

    /**
     * May be null, in which case the list reports no rows.
     */
    JSONArray comments;

    LayoutInflater inflater;

    public CommentsJSONAdapter(JSONArray comments, Context context) {
        this.comments = comments;
        this.context = context;
        inflater = org.holoeverywhere.LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return comments != null ? comments.length() : 0;
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an index out of range instead of throwing.
        return comments.opt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_item, parent, false);
        }
        JSONObject entry = comments.optJSONObject(position);
        // An element that is not a JSON object leaves the row as inflated or recycled, with no
        // fields bound again.
        if (entry != null) {
            try {
                TextView name = (TextView) convertView.findViewById(R.id.userName);
                name.setText(entry.getJSONObject("user").getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                TextView comment = (TextView) convertView.findViewById(R.id.comment);
                comment.setText(entry.getString("content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            TextView txtDate = (TextView) convertView.findViewById(R.id.date);
            try {
                Calendar cal = Calendar.getInstance();
                String dateString = entry.getString("date_created");
                // Parses with the device's default time zone. A value in another layout throws
                // ParseException, which is logged and leaves the date text as it was; only
                // IllegalArgumentException clears it.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                cal.setTime(formatter.parse(dateString));
                txtDate.setText(DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis()));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                txtDate.setText("");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            try {
                UrlImageViewHelper.setUrlDrawable(
                        avatar,
                        entry.getJSONObject("user").optString("avatar") + "?preset=thumb",
                        R.drawable.sample_avatar);
            } catch (Exception e) {
                avatar.setImageResource(R.drawable.sample_avatar);
            }
            try {
                // Tags the row with its user object, replacing any tag from an earlier use of this
                // view.
                convertView.setTag(entry.getJSONObject("user"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

}
