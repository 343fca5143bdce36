/*
 * Starts the avatar screen under Robolectric and checks that the large avatar is visible under a
 * showing action bar, that the application's theme is the pink one, and that tapping the avatar
 * finishes the activity.
 */
package com.torravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrilia.writers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarViewActivityTest {

	@Test
	public void showsTheAvatarUnderTheThemesActionBarAndClosesOnTap() {
		AvatarViewActivity activity = Robolectric.buildActivity(AvatarViewActivity.class).setup().get();

		View avatar = activity.findViewById(R.id.img_avatar_large);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(R.style.AppTheme_Pink, activity.getApplicationInfo().theme);

		avatar.performClick();
		assertTrue(activity.isFinishing());
	}
}
