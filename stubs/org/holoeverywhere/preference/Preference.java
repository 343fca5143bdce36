// Stand-in for HoloEverywhere's Preference: one row of a PreferenceActivity, read from the
// preference XML; its value lives in the default SharedPreferences under its key.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {
	static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	private final Context mContext;
	private final String mKey;
	private final CharSequence mTitle;
	private final CharSequence mSummary;
	/** android:defaultValue as a resource id (0 if it is not a reference) and as text. */
	protected final int mDefaultResId;
	protected final String mDefaultValue;
	private Intent mIntent;
	private OnPreferenceClickListener mClickListener;
	private BaseAdapter mOwner;

	public Preference(Context context, AttributeSet attrs) {
		mContext = context;
		mKey = attrs.getAttributeValue(ANDROID_NS, "key");
		mTitle = getText(context, attrs, "title");
		mSummary = getText(context, attrs, "summary");
		mDefaultResId = attrs.getAttributeResourceValue(ANDROID_NS, "defaultValue", 0);
		mDefaultValue = attrs.getAttributeValue(ANDROID_NS, "defaultValue");
	}

	static CharSequence getText(Context context, AttributeSet attrs, String name) {
		int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
		return resId != 0 ? context.getText(resId) : attrs.getAttributeValue(ANDROID_NS, name);
	}

	public Context getContext() {
		return mContext;
	}

	public String getKey() {
		return mKey;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public void setIntent(Intent intent) {
		mIntent = intent;
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
		mClickListener = listener;
	}

	protected SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/** Whether a click on the row reaches performClick. */
	boolean isSelectable() {
		return true;
	}

	void setOwner(BaseAdapter owner) {
		mOwner = owner;
	}

	/** Redraws the rows after a value changed. */
	protected void notifyChanged() {
		if (mOwner != null) {
			mOwner.notifyDataSetChanged();
		}
	}

	/** The preference's own action first, then the listener; the intent only if that declined. */
	void performClick() {
		onClick();
		if (mClickListener != null && mClickListener.onPreferenceClick(this)) {
			return;
		}
		if (mIntent != null) {
			mContext.startActivity(mIntent);
		}
	}

	protected void onClick() {
	}

	/** A row with the title, the summary if any, and the widget at the end if any. */
	View getView(ViewGroup parent) {
		int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(android.view.Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad / 2, pad, pad / 2);
		row.setMinimumHeight(pad * 3);
		LinearLayout texts = new LinearLayout(mContext);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(mContext);
		title.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
		title.setText(mTitle);
		texts.addView(title);
		if (mSummary != null && mSummary.length() > 0) {
			TextView summary = new TextView(mContext);
			summary.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
			summary.setText(mSummary);
			texts.addView(summary);
		}
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		View widget = onCreateWidget();
		if (widget != null) {
			row.addView(widget);
		}
		return row;
	}

	protected View onCreateWidget() {
		return null;
	}

	/** Shows a single-choice dialog over entries and stores the chosen value as a String. */
	void chooseString(CharSequence[] entries, final CharSequence[] values, String current) {
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i].toString().equals(current)) {
				checked = i;
			}
		}
		new android.app.AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setSingleChoiceItems(entries, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getSharedPreferences().edit().putString(mKey, values[which].toString()).commit();
						dialog.dismiss();
						notifyChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
