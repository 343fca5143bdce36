/*
 * Binds a JSON array of user objects into user_list_item rows, reusing the list's recycled view
 * when one is offered. getView shows the name, like and story counts and the avatar, then picks
 * the follow button state. The button is hidden with no current account or on the signed-in user's
 * own entry. Otherwise it shows unfollow or follow according to the object's "am_following" flag.
 * A click starts the matching FollowTask or UnfollowTask and flips that flag in the JSON object at
 * once, so the next bind of the row shows the opposite button.
 */
package com.torravio.listview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FollowTask;
import com.torravio.tasks.UnfollowTask;

import java.text.NumberFormat;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONadapter which binds each follower to a list view
 */
public class FollowerJSONAdapter extends BaseAdapter{
	
	Context context;
	LayoutInflater inflater;
	/**
	 * Public so it can be read or replaced from outside; getCount treats null as an empty list.
	 */
	public JSONArray users;
	
	
	public FollowerJSONAdapter(JSONArray userList, Context ctx) {
		super();
		users = userList;
		context = ctx;
		inflater = LayoutInflater.from(context);
	}
	public int getCount() {
		return users != null ? users.length() : 0;
	}

	public Object getItem(int position) {
		return users.opt(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserHolder holder = new UserHolder();
		if(convertView == null){
			convertView = inflater.inflate(R.layout.user_list_item, parent, false);
		}
		// Final copy of the row, so the click listeners can find this row's progress bar later.
		final View itemView = convertView;
		final JSONObject user = users.optJSONObject(position);
		if(user != null){
			// optInt yields 0 when "user_id" is missing.
			holder.UserId = user.optInt("user_id");
			try {
				TextView username = (TextView) convertView.findViewById(R.id.tv_list_username);
				holder.UserName = user.optString("username");
				username.setText(holder.UserName);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				TextView likes = (TextView) convertView.findViewById(R.id.tv_likes);
				// Total likes sit in a nested "likes" object while the weekly figure is top-level,
				// e.g. 1234 and 5 give "1,234 (5 this week)" in an English locale.
				likes.setText(NumberFormat.getInstance().format(user.getJSONObject("likes").getInt("liked")) + " (" + NumberFormat.getInstance().format(user.getInt("weekly_likes")) +  " this week)");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				TextView stories = (TextView) convertView.findViewById(R.id.tv_stories);
				// Missing "stories_started" or "chapters_started" throws, and the stories line is
				// left as it was.
				stories.setText(NumberFormat.getInstance().format(user.getInt("stories_started")) + " stories, " + NumberFormat.getInstance().format(user.getInt("chapters_started")) + " chapters");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			ImageView avatar = (ImageView) convertView.findViewById(R.id.img_list_avatar);
			try {
				UrlImageViewHelper.setUrlDrawable(avatar, user.optString("avatar") + "?preset=thumb", R.drawable.sample_avatar);
			} catch (Exception e1) {
				avatar.setImageResource(R.drawable.sample_avatar);
			}
			final ImageButton followButton = (ImageButton) convertView.findViewById(R.id.btnFollow);

			Account acc = NetworkUtilities.getCurrentAccount(context);
			// Starts at -1, so when the account's user data can't be read it cannot match an entry
			// whose missing "user_id" gave 0. That entry keeps its button.
			int user_id = -1;
			try {
				user_id = Integer.valueOf(AccountManager.get(context).getUserData(acc, "user_id"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(acc == null){
				followButton.setVisibility(View.GONE);
				followButton.setFocusable(false);
			}else if(holder.UserId == user_id){
				followButton.setVisibility(View.GONE);
				followButton.setFocusable(false);
			}else if(user.optBoolean("am_following", false)){
				//If this guy is already being followed
				followButton.setVisibility(View.VISIBLE);
				followButton.setImageResource(R.drawable.unfollow);
				followButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// This adapter fills the fifth argument, while the cursor-adapter slot
						// stays null.
						new UnfollowTask(NetworkUtilities.getCurrentAccount(context), context, holder.UserId, null, FollowerJSONAdapter.this, null, null, ((ProgressBar) itemView.findViewById(R.id.progressBar2)), followButton).execute();
						try {
							// The flag is flipped as soon as the task starts, before its result is
							// known, so a rebind of this row shows the follow button.
							user.put("am_following", false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// Keeps the row itself clickable, since a focusable child would take the list's
				// item clicks.
				followButton.setFocusable(false);
			}else{
				followButton.setVisibility(View.VISIBLE);
				followButton.setImageResource(R.drawable.follow);
				//If this item hasn't yet been followed - make the user want to follow him
				followButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new FollowTask(NetworkUtilities.getCurrentAccount(context), context, holder.UserId, null, FollowerJSONAdapter.this, null, null, ((ProgressBar) itemView.findViewById(R.id.progressBar2)), followButton).execute();
						try {
							// Same idea in reverse: the next bind of this row shows the unfollow
							// button.
							user.put("am_following", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				followButton.setFocusable(false);
			}
			itemView.setTag(holder);
		}
		return convertView;
	}
}
