package com.torravio.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

/**
 * A fragment representing a single story detail screen.
 */
public class StoryDetailFragment extends SherlockFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	Cursor cursor;
	
	/**
	 * The id of the story this fragment is presenting.
	 */
	int storyId = -1;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public StoryDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null. Without ARG_ITEM_ID, storyId stays -1 and no query
		// runs, leaving the views unfilled.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Story id specified by the fragment arguments.
			storyId = getArguments().getInt(ARG_ITEM_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_story_detail,
				container, false);

		
		if(storyId >  -1){
			Uri query = Uri.parse("content://com.torravio/stories/"+storyId);
			// This query runs synchronously on the calling thread every time the view is created.
			cursor = getActivity().getContentResolver().query(query, null,null,null, null);
		
		
			if(cursor != null){
				if(cursor.getCount() >= 1){
					cursor.moveToFirst();
			// Show the story details in the views.
			String title = cursor.getString(cursor.getColumnIndex("title"));
			((TextView) rootView.findViewById(R.id.story_detail))
					.setText(title);
			((TextView) rootView.findViewById(R.id.author_name))
			.setText(cursor.getString(cursor.getColumnIndex("user_name")));
			ImageView avatar = (ImageView) rootView.findViewById(R.id.avatar);
			try {
				// If the helper throws, the sample avatar is shown instead.
				UrlImageViewHelper.setUrlDrawable(avatar,
						cursor.getString(cursor
								.getColumnIndex("avatar")), R.drawable.sample_avatar);
			} catch (Exception e) {
				avatar.setImageResource(R.drawable.sample_avatar);
			}
			((TextView) rootView.findViewById(R.id.opening_lines)).setText(cursor.getString(cursor.getColumnIndex("opening_lines")).trim()+"…");
			
				}
				cursor.close();
			}
		}
		return rootView;
	}
}
