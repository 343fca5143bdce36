/*
 * Shows a full-screen avatar image loaded from a URL passed in the launching intent's extras. The
 * image size preset is chosen from the device's screen-size class, and tapping the image closes
 * the screen.
 */
package com.torravio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.melrilia.writers.R;

import org.holoeverywhere.app.Activity;

public class AvatarViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.avatar_layout);
		
		final ImageView avatar = (ImageView) findViewById(R.id.img_avatar_large);
		// Any tap on the image ends the activity, so the image doubles as a close button.
		avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// Masking keeps only the size bits of screenLayout, yielding one of the SCREENLAYOUT_SIZE
		// constants.
		int screenSize = getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String avatar_uri = extras.getString("avatar");
			
			switch (screenSize) {
		     case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    	 UrlImageViewHelper.setUrlDrawable(avatar, avatar_uri+"?preset=small");
		         break;
		     case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    	 UrlImageViewHelper.setUrlDrawable(avatar, avatar_uri+"?preset=normal");
		         break;
		     case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	 UrlImageViewHelper.setUrlDrawable(avatar, avatar_uri+"?preset=large");
		         break;
		     case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    	 UrlImageViewHelper.setUrlDrawable(avatar, avatar_uri+"?preset=xlarge");
		         break;
		     // Any size outside the four known classes, including an undefined one, falls back to
		     // the ios preset.
		     default:
		    	 UrlImageViewHelper.setUrlDrawable(avatar, avatar_uri+"?preset=ios");
			}
		}

	}
	
	@Override
	protected void onPause() {
		// Requests the fade transition before the pause proceeds.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    super.onPause();
	}

}
