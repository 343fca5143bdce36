/*
 * Adds a follow button to follower-list rows, with a medal image that shows the row's rank and
 * whether the signed-in account already follows that user. For each bound row it queries the
 * provider's following entry for the user and picks a follow or unfollow icon set by cursor
 * position. It then wires a click to a FollowTask or UnfollowTask, which receives this adapter,
 * the row's progress bar and the button.
 */
package com.torravio.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.melrilia.writers.R;
import com.torravio.listview.FollowerCursorAdapter;
import com.torravio.listview.UserHolder;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FollowTask;
import com.torravio.tasks.UnfollowTask;

import org.holoeverywhere.widget.ProgressBar;

public class TopUserCursorAdapter extends FollowerCursorAdapter {

    public TopUserCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);

    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        super.bindView(view, context, cursor);
        // The holder comes from the tag that the superclass bindView sets, so the super call must
        // run first.
        final UserHolder holder = (UserHolder) view.getTag();
        final ImageButton followButton = (ImageButton) view.findViewById(R.id.btnFollow);
        // One provider query per bound row; a result of exactly one row is taken to mean the
        // account already follows this user.
        Uri uri = Uri.parse("content://com.torravio/following/" + holder.UserId);
        Cursor c = context.getContentResolver()
                .query(uri, null, null, null, null);
        Account acc = NetworkUtilities.getCurrentAccount(context);
        try {
            AccountManager am = AccountManager.get(context);
            String userId = am.getUserData(acc, "user_id");
            Integer.valueOf(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without an account the button is hidden and no click handler is installed.
        if (acc == null) {
            followButton.setVisibility(View.GONE);
            followButton.setFocusable(false);
        } else if (c.getCount() == 1) {
            // Unfollow
            followButton.setVisibility(View.VISIBLE);
            // Rank comes from the row's cursor position: 0 gives gold, 1 silver, 2 bronze and 3 or
            // more iron. The _2 images mark users already followed and the _1 images users not
            // followed.
            if (cursor.getPosition() == 0) {
                followButton.setImageResource(R.drawable.gold_2);
            } else if (cursor.getPosition() == 1) {
                followButton.setImageResource(R.drawable.silver_2);
            } else if (cursor.getPosition() == 2) {
                followButton.setImageResource(R.drawable.bronze_2);
            } else {
                followButton.setImageResource(R.drawable.iron_2);
            }
            followButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The account is looked up again when the button is clicked, not taken from
                    // bind time.
                    new UnfollowTask(NetworkUtilities.getCurrentAccount(context), context,
                            holder.UserId, TopUserCursorAdapter.this, null, null, null,
                            (ProgressBar) view.findViewById(R.id.progressBar2), followButton)
                            .execute();
                }
            });

        } else {
            followButton.setVisibility(View.VISIBLE);
            if (cursor.getPosition() == 0) {
                followButton.setImageResource(R.drawable.gold_1);
            } else if (cursor.getPosition() == 1) {
                followButton.setImageResource(R.drawable.silver_1);
            } else if (cursor.getPosition() == 2) {
                followButton.setImageResource(R.drawable.bronze_1);
            } else {
                followButton.setImageResource(R.drawable.iron_1);
            }
            followButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new FollowTask(NetworkUtilities.getCurrentAccount(context), context,
                            holder.UserId, TopUserCursorAdapter.this, null, null, null,
                            (ProgressBar) view.findViewById(R.id.progressBar2), followButton)
                            .execute();
                }
            });
        }
        // Closed here so that each bind releases its own per-row query cursor.
        c.close();
        // An unfocusable button leaves the list row able to receive item clicks.
        followButton.setFocusable(false);
    }

}
