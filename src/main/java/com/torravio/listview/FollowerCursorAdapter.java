/*
 * Binds user rows from a database cursor into user_list_item views. newView only inflates the
 * layout, and bindView fills it. bindView reads the user's id, name, like counts, story counts and
 * avatar from named cursor columns, then queries the content provider's following/<id> path to
 * choose between a follow and an unfollow button. A click starts a FollowTask or UnfollowTask that
 * receives this adapter, the row's progress bar and the button. With no current account the button
 * is hidden.
 */
package com.torravio.listview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FollowTask;
import com.torravio.tasks.UnfollowTask;

import java.text.NumberFormat;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Cursor adapter which binds each follower to a list view
 */
public class FollowerCursorAdapter extends CursorAdapter{
	
	/**
	 * Created once from the constructor's context and reused by every newView call.
	 */
	LayoutInflater inflater;

	public FollowerCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		final UserHolder holder = new UserHolder();
		// The id is read from "_id" and, if that read throws, from "id", so cursors with either
		// column name work.
		try {
			holder.UserId = cursor.getInt(cursor.getColumnIndex("_id"));
		} catch (Exception e) {
			holder.UserId = cursor.getInt(cursor.getColumnIndex("id"));
		}
		try {
			TextView username = (TextView) view.findViewById(R.id.tv_list_username);
			holder.UserName = cursor.getString(cursor.getColumnIndex("user_name"));
			username.setText(holder.UserName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			TextView likes = (TextView) view.findViewById(R.id.tv_likes);
			// Counts are grouped for the default locale, e.g. liked 1234 and weekly_likes 5 give
			// "1,234 (5 this week)" in an English locale. Each text field has its own try, so a
			// missing column skips only that field.
			likes.setText(NumberFormat.getInstance().format(cursor.getInt(cursor.getColumnIndex("liked"))) + " (" + NumberFormat.getInstance().format(cursor.getInt(cursor.getColumnIndex("weekly_likes"))) +  " this week)");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			TextView stories = (TextView) view.findViewById(R.id.tv_stories);
			// E.g. books 3 and chapters 12 show "3 stories, 12 chapters".
			stories.setText(NumberFormat.getInstance().format(cursor.getInt(cursor.getColumnIndex("books"))) + " stories, " + NumberFormat.getInstance().format(cursor.getInt(cursor.getColumnIndex("chapters"))) + " chapters");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ImageView avatar = (ImageView) view.findViewById(R.id.img_list_avatar);
		try {
			UrlImageViewHelper.setUrlDrawable(avatar, cursor.getString(cursor.getColumnIndex("avatar")) + "?preset=thumb", R.drawable.sample_avatar);
		} catch (Exception e) {
			avatar.setImageResource(R.drawable.sample_avatar);
		}
		final ImageButton followButton = (ImageButton) view.findViewById(R.id.btnFollow);

		// The following table is looked up for this id. The branches below treat a count of
		// exactly one as already following and any other count as not following.
		Uri query = Uri.parse("content://com.torravio/following/" + holder.UserId);
		Cursor c = context.getContentResolver().query(query, null, null, null, null);
		Account acc = NetworkUtilities.getCurrentAccount(context);
		int user_id = 0;
		try {
			user_id = Integer.valueOf(AccountManager.get(context).getUserData(acc, "user_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(acc == null){
			followButton.setVisibility(View.GONE);
			followButton.setFocusable(false);
		}else if(c.getCount() == 1){
			//If this guy is already being followed
			followButton.setVisibility(View.VISIBLE);
			followButton.setImageResource(R.drawable.unfollow);
			followButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The account is fetched again at click time. This adapter fills the fourth
					// argument, the slot that FollowerJSONAdapter leaves null.
					new UnfollowTask(NetworkUtilities.getCurrentAccount(context), context, holder.UserId, FollowerCursorAdapter.this, null, null, null, ((ProgressBar) view.findViewById(R.id.progressBar2)), followButton).execute();
				}
			});
		}else{
			followButton.setVisibility(View.VISIBLE);
			followButton.setImageResource(R.drawable.follow);
			//If this item hasn't yet been followed - make the user want to follow him
			followButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new FollowTask(NetworkUtilities.getCurrentAccount(context), context, holder.UserId, FollowerCursorAdapter.this, null, null, null, ((ProgressBar) view.findViewById(R.id.progressBar2)), followButton).execute();
				}
			});
		}
		// The lookup cursor is closed once its count has been read, whichever branch ran.
		c.close();
		// A focusable child would stop the list row itself from receiving item clicks.
		followButton.setFocusable(false);
		view.setTag(holder);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only inflates; bindView fills the row.
		View v = inflater.inflate(R.layout.user_list_item, parent, false);
		return v;
	}
}
