/*
 * Shows one user's profile: a header of name, avatar, counts and bio from a content-provider row,
 * above a list of that user's activity. onCreate reads the user id and starts a ProfileLoaderTask
 * for it. onCreateView starts a cursor loader on the users URI for the same id, and onLoadFinished
 * fills the shared header view from the first row. onViewStateRestored attaches that header to the
 * list. It then chooses a timeline task for the signed-in user's own profile or a feed task for
 * anyone else.
 */
package com.torravio.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;
import com.torravio.AvatarViewActivity;
import com.torravio.listview.TimelineJSONAdapter;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.FeedLoadTask;
import com.torravio.tasks.ProfileLoaderTask;
import com.torravio.tasks.TimelineLoadTak;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;

public class ProfileMainFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{


	/**
	 * Stays 0 when the arguments carry no "user_id", so the loader then queries "users/0".
	 */
	private int user_id = 0;
	
	/**
	 * Inflated once and kept in a field, so a recreated view reuses the same header.
	 * onLoadFinished and onViewStateRestored both read it, so it must exist before either runs.
	 */
	private View headerView;
	
   @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments Bundle.
		if(getArguments().containsKey("user_id")){
			user_id = getArguments().getInt("user_id");
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
			// The thread pool lets this load run alongside the other tasks.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			  new ProfileLoaderTask(NetworkUtilities.getCurrentAccount(
						getActivity().getApplicationContext()),getActivity().getApplicationContext(),user_id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else{
				  new ProfileLoaderTask(NetworkUtilities.getCurrentAccount(
							getActivity().getApplicationContext()),getActivity().getApplicationContext(),user_id).execute();
			}
		}
		
	
				
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Built from user_id, which onCreate sets before any view is created, so the loader asks
		// for the user chosen in the arguments.
		Uri query = Uri
				.parse("content://com.torravio/users/" + user_id);
		
		return new CursorLoader(getActivity(),query, null, null, null, null);
	}
	
	
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.profile_fragment,
				container, false);
		
		if(headerView == null){
			headerView = inflater.inflate(R.layout.profile_header, null, false);
		}
		
		// initLoader reuses an existing loader with id 101 if there is one, so recreating the view
		// does not query again. This object receives the callbacks.
		LoaderManager lm = getLoaderManager();
		lm.initLoader(101, null, this);
		return rootView;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

	/**
	 * Does nothing on an empty cursor. Otherwise it reads only the first row.
	 */
	public void onLoadFinished(Loader<Cursor> loader,final Cursor profileCursor) {
		if (profileCursor.getCount() >= 1) {
			View rootView = getView();
			// Maps the screen-size bits to a preset name that is appended to the avatar URL. On a
			// large-layout tablet the URL ends in "?preset=large". If no size bucket matches, it
			// stays "ios".
			String screensize = "ios";
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			    screensize = "xlarge";
			}else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			    screensize = "large";
			}else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			    screensize = "normal";
			}else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			    screensize = "small";
			}
			ListView lv = (ListView) rootView.findViewById(R.id.listView1);
			profileCursor.moveToFirst();
			TextView userName = (TextView) headerView.findViewById(R.id.user_name);
			userName.setText(profileCursor.getString(profileCursor.getColumnIndex("user_name")));
			ImageView avatar = (ImageView) headerView.findViewById(R.id.user_avatar);
			// The avatar container is set to the full display width and half of it in height, for
			// example 720 by 360 pixels. A failure is ignored, so the layout keeps its own size.
			FrameLayout fl = (FrameLayout) rootView.findViewById(R.id.avatar_container);
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			try{
			fl.setLayoutParams(new RelativeLayout.LayoutParams(display.getWidth(), display.getWidth()/2));
			}catch (Exception e){
				
			}
			try {
				String url = profileCursor
						.getString(profileCursor
								.getColumnIndex("avatar"))+"?preset="+screensize;
				
				UrlImageViewHelper.setUrlDrawable(avatar, url,
						R.drawable.header);
				// The click handler reads the captured cursor when it is clicked. It passes the
				// bare avatar URL, without the preset suffix, to AvatarViewActivity.
				avatar.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AvatarViewActivity.class);
						Bundle args = new Bundle();
						args.putString("avatar", profileCursor.getString(profileCursor.getColumnIndex("avatar")));
						intent.putExtras(args);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					}
					
				});
			} catch (Exception e) {
				avatar.setImageResource(R.drawable.sample_avatar);
			}
			TextView joinDate = (TextView) headerView.findViewById(R.id.join_date);
			Calendar cal = Calendar.getInstance();
            // The server time must match "yyyy-MM-dd HH:mm:ss". On a match the text becomes a
            // relative span such as "Joined 3 days ago". The label is set to GONE on both the
            // success and the failure path.
            try {
                // Parsing time from the server
                SimpleDateFormat df = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                Date d = df.parse(profileCursor.getString(profileCursor
						.getColumnIndex("joined")));
                cal.setTime(d);
              
                joinDate.setText("Joined " + DateUtils.getRelativeTimeSpanString(cal.getTimeInMillis()));
                joinDate.setVisibility(View.GONE);
            } catch (Exception e) {
            	joinDate.setVisibility(View.GONE);
            	e.printStackTrace();
                
            }
			
			TextView userLikes = (TextView)headerView.findViewById(R.id.profile_likes);
			// Counts use the default locale's grouping, so 12345 likes become "12,345\nGiven" in a
			// US locale. The newline puts the number above its label.
			userLikes.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("likes")))+"\nGiven");
			TextView userLiked = (TextView)headerView.findViewById(R.id.profile_liked);
			userLiked.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("liked")))+"\nEarned");
			TextView userBiog = (TextView) headerView.findViewById(R.id.profile_biog);
			String bio = profileCursor.getString(profileCursor.getColumnIndex("biog"));
			// A null or empty bio, or the literal text "null" in any case, is shown as an empty
			// string.
			if(bio == null || bio.length() == 0 || bio.equalsIgnoreCase("null"))
				bio = "";
			userBiog.setText(bio);
			
			TextView storiesStart = (TextView)headerView.findViewById(R.id.stories_started);
			storiesStart.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("books")))+"\nStories");
					
			TextView chaptersStart = (TextView)headerView.findViewById(R.id.chapters_started);
			chaptersStart.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("chapters")))+"\nChapters");
			
			TextView profFollowers = (TextView)headerView.findViewById(R.id.profile_followers);
			profFollowers.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("followers")))+"\nFollowers");
			
			TextView profFollowing = (TextView)headerView.findViewById(R.id.profile_following);
			profFollowing.setText(NumberFormat.getInstance().format(profileCursor.getInt(profileCursor.getColumnIndex("following")))+"\nFollowing");
							
		}
		
		
		
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		
		ListView listView = (ListView) getView().findViewById(R.id.listView1);
		// This method can run again on the same retained header. The check prevents a second copy
		// of it. The header is added before setAdapter, which older ListView versions require, and
		// an empty JSON adapter is set so the list shows the header before any data arrives.
		if(listView.getHeaderViewsCount() < 1){
			listView.addHeaderView(headerView);
			listView.setAdapter(new TimelineJSONAdapter(new JSONArray(), getSupportActivity().getApplicationContext()));
		}
		
		TextView message = (TextView) headerView.findViewById(R.id.loading_text);
		ProgressBar progress = (ProgressBar) headerView.findViewById(R.id.progressBar1);
		Account account = NetworkUtilities.getCurrentAccount(getSupportActivity().getApplicationContext());
		try{
			// Integer.valueOf throws when there is no account user data, and the catch below then
			// loads the feed. So an unknown signed-in user is handled like a visit to someone
			// else's profile.
			int myUserId = Integer.valueOf(AccountManager.get(getSupportActivity().getApplicationContext()).getUserData(account, "user_id"));
			// On your own profile a TimelineLoadTak runs with no user id. For another user a
			// FeedLoadTask runs with user_id. Both write into the same list, message and progress
			// views.
			if(this.user_id == myUserId){
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					TimelineLoadTak task = new TimelineLoadTak(account, getSupportActivity().getApplicationContext(),listView, message, progress);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					TimelineLoadTak task = new TimelineLoadTak(account, getSupportActivity().getApplicationContext(),listView, message, progress);
					task.execute();
				}
			}else{
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					FeedLoadTask task = new FeedLoadTask(account, getSupportActivity().getApplicationContext(),listView, message, progress, user_id);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					FeedLoadTask task = new FeedLoadTask(account, getSupportActivity().getApplicationContext(),listView, message, progress, user_id);
					task.execute();
				}
			}
		}catch(Exception e){
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				FeedLoadTask task = new FeedLoadTask(account, getSupportActivity().getApplicationContext(),listView, message, progress, user_id);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				FeedLoadTask task = new FeedLoadTask(account, getSupportActivity().getApplicationContext(),listView, message, progress, user_id);
				task.execute();
			}
		}
		// The base class is called only after the header is attached and the load task has
		// started.
		super.onViewStateRestored(savedInstanceState);
	}
	
	
		
	
	

}
