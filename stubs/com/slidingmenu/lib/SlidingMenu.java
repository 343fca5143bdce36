// Stand-in for the SlidingMenu library (com.slidingmenu.lib): a menu ("behind") that shows at the
// left while the content ("above") moves aside by the menu's width. No animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** A drag from the left edge of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mTouchSlop;
	private final int mMargin;
	private int mBehindWidth;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;
	private float mDownX;
	private float mDownY;
	private boolean mDownInZone;

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
		mBehindWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		if (view != null) {
			mAbove.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		if (view != null) {
			mBehind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		mBehind.getLayoutParams().width = width;
		mBehind.requestLayout();
		if (mMenuShowing) {
			mAbove.setTranslationX(width);
		}
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	/**
	 * Opens at once, with no animation, and calls the listener right away; the library scrolls the
	 * content aside and reports the opening when the scroll ends.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(mBehindWidth);
		if (mOpenedListener != null) {
			mOpenedListener.onOpened();
		}
	}

	public void showContent() {
		mMenuShowing = false;
		mBehind.setVisibility(View.GONE);
		mAbove.setTranslationX(0);
		if (mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	/**
	 * With the menu open a touch on the content closes it; with it closed a rightward drag that
	 * starts where the touch mode allows opens it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			if (mMenuShowing) {
				mDownInZone = mDownX >= mBehindWidth;
				return mDownInZone;
			}
			// Only TOUCHMODE_MARGIN lets a drag open the menu in this stub; the library's
			// full-screen touch mode would also allow the drag from anywhere on the content.
			mDownInZone = mTouchModeAbove == TOUCHMODE_MARGIN && mDownX <= mMargin;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			return !mMenuShowing && mDownInZone && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled || !mDownInZone) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			mDownInZone = false;
			if (mMenuShowing) {
				showContent();
			} else if (ev.getX() - mDownX > mBehindWidth / 3) {
				showMenu();
			}
		}
		return true;
	}
}
