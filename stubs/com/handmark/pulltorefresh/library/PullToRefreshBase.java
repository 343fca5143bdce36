// Stand-in for Android-PullToRefresh's PullToRefreshBase: a vertical layout holding the refreshable
// view between two small indicators. A drag down at the start (or up at the end) of the view past
// a threshold refreshes: the indicator shows and the OnRefreshListener is called. No animation.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH, DISABLED;

		/** Old name of PULL_FROM_START. */
		@Deprecated
		public static final Mode PULL_DOWN_TO_REFRESH = PULL_FROM_START;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final Indicator mHeader;
	private final Indicator mFooter;
	private final int mTouchSlop;
	private final int mThreshold;
	private final Mode mMode;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private float mDownY;
	/** The direction of the drag being made, or null. */
	private Mode mPulling;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mMode = modeOf(attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		mHeader = new Indicator(context);
		mFooter = new Indicator(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** The layout's ptrMode: pullFromStart, pullFromEnd, both or disabled; both when absent. */
	private static Mode modeOf(AttributeSet attrs) {
		for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
			if ("ptrMode".equals(attrs.getAttributeName(i))) {
				String mode = attrs.getAttributeValue(i);
				if ("pullFromStart".equals(mode))
					return Mode.PULL_FROM_START;
				if ("pullFromEnd".equals(mode))
					return Mode.PULL_FROM_END;
				if ("disabled".equals(mode))
					return Mode.DISABLED;
			}
		}
		return Mode.BOTH;
	}

	/** Makes the view to refresh; called from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the view shows its very start, so a drag down may start a pull. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the view shows its very end, so a drag up may start a pull. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** The direction of the last pull (PULL_FROM_START before any). */
	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** Shows the refreshing state without calling the listener. */
	public final void setRefreshing() {
		setRefreshing(true);
	}

	/**
	 * Shows the refreshing state without calling the listener; doScroll (scroll the indicator into
	 * view) makes no difference here.
	 */
	public final void setRefreshing(boolean doScroll) {
		if (!mRefreshing) {
			mRefreshing = true;
			indicatorFor(mCurrentMode).showRefreshing();
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.hide();
		mFooter.hide();
	}

	private Indicator indicatorFor(Mode mode) {
		return mode == Mode.PULL_FROM_END ? mFooter : mHeader;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = null;
			return false;
		case MotionEvent.ACTION_MOVE:
			return startPull(ev);
		default:
			return false;
		}
	}

	/** Starts a pull once the drag went past the touch slop in a direction the view is ready for. */
	private boolean startPull(MotionEvent ev) {
		if (mPulling == null && !mRefreshing) {
			float dy = ev.getY() - mDownY;
			if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
				mPulling = Mode.PULL_FROM_START;
			} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
				mPulling = Mode.PULL_FROM_END;
			}
		}
		return mPulling != null;
	}

	/** Gets the pull once intercepted, or every touch when no child took it. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = null;
			return true;
		}
		if (!startPull(ev)) {
			return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
		}
		float distance = Math.abs(ev.getY() - mDownY);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			indicatorFor(mPulling).showPull(distance >= mThreshold);
			return true;
		case MotionEvent.ACTION_UP:
			Mode pulled = mPulling;
			mPulling = null;
			indicatorFor(pulled).hide();
			if (distance >= mThreshold) {
				mCurrentMode = pulled;
				setRefreshing(true);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			indicatorFor(mPulling).hide();
			mPulling = null;
			return true;
		default:
			return true;
		}
	}

	/** A small spinner and a line of text, hidden unless pulling or refreshing. */
	private static class Indicator extends LinearLayout {
		private final ProgressBar mProgress;
		private final TextView mText;

		Indicator(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgress.setIndeterminate(true);
			addView(mProgress);
			mText = new TextView(context);
			mText.setPadding(pad, 0, 0, 0);
			addView(mText);
			setVisibility(GONE);
		}

		void showPull(boolean release) {
			mProgress.setVisibility(GONE);
			mText.setText(release ? "Release to refresh" : "Pull to refresh");
			setVisibility(VISIBLE);
		}

		void showRefreshing() {
			mProgress.setVisibility(VISIBLE);
			mText.setText("Loading\u2026");
			setVisibility(VISIBLE);
		}

		void hide() {
			setVisibility(GONE);
		}
	}
}
