// Stand-in for HoloEverywhere's SlidingMenu addon: puts a com.slidingmenu.lib.SlidingMenu behind
// the activity's content once a behind view is set.
package org.holoeverywhere.addon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.slidingmenu.lib.SlidingMenu;

import org.holoeverywhere.app.Activity;

public class AddonSlidingMenu extends IAddon {

	@Override
	public Object activity(Activity activity) {
		return new AddonSlidingMenuA(activity);
	}

	public static class AddonSlidingMenuA {
		private final Activity mActivity;
		private SlidingMenu mSlidingMenu;
		private boolean mSlidingActionBar;
		/** Where the SlidingMenu was put, and the frame holding the views it took from there. */
		private ViewGroup mHost;
		private FrameLayout mAbove;

		public AddonSlidingMenuA(Activity activity) {
			mActivity = activity;
		}

		public SlidingMenu getSlidingMenu() {
			if (mSlidingMenu == null) {
				mSlidingMenu = new SlidingMenu(mActivity);
			}
			return mSlidingMenu;
		}

		/**
		 * Call after setContentView: the content shown so far becomes the above part and view the
		 * behind part. A later setContentView would drop the SlidingMenu again.
		 */
		public void setBehindContentView(View view) {
			getSlidingMenu().setMenu(view);
			if (mHost == null) {
				attach();
			}
		}

		/** With true the action bar slides with the content (the whole window moves aside). */
		public void setSlidingActionBarEnabled(boolean enabled) {
			if (enabled == mSlidingActionBar) {
				return;
			}
			boolean attached = mHost != null;
			if (attached) {
				detach();
			}
			mSlidingActionBar = enabled;
			if (attached) {
				attach();
			}
		}

		public void showContent() {
			getSlidingMenu().showContent();
		}

		public void showMenu() {
			getSlidingMenu().showMenu();
		}

		private void attach() {
			ViewGroup host;
			int count;
			if (mSlidingActionBar) {
				// the decor's first child holds the action bar and the content
				host = (ViewGroup) mActivity.getWindow().getDecorView();
				count = 1;
			} else {
				host = (ViewGroup) mActivity.findViewById(android.R.id.content);
				count = host.getChildCount();
			}
			mAbove = new FrameLayout(mActivity);
			for (int i = 0; i < count; i++) {
				View child = host.getChildAt(0);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				host.removeViewAt(0);
				mAbove.addView(child, params);
			}
			SlidingMenu sm = getSlidingMenu();
			sm.setContent(mAbove);
			host.addView(sm, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			mHost = host;
		}

		private void detach() {
			mHost.removeView(mSlidingMenu);
			int i = 0;
			while (mAbove.getChildCount() > 0) {
				View child = mAbove.getChildAt(0);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				mAbove.removeViewAt(0);
				mHost.addView(child, i++, params);
			}
			mSlidingMenu.setContent(null);
			mHost = null;
			mAbove = null;
		}
	}
}
