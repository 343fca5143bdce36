// Stand-in for HoloEverywhere's ListPreference: one of android:entryValues, chosen in a dialog
// that shows android:entries, stored as a String.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends Preference {
	private final int mEntriesId;
	private final int mEntryValuesId;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEntriesId = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
		mEntryValuesId = attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0);
	}

	public String getValue() {
		String def = mDefaultResId != 0 ? getContext().getString(mDefaultResId) : mDefaultValue;
		return getSharedPreferences().getString(getKey(), def);
	}

	@Override
	protected void onClick() {
		chooseString(getContext().getResources().getTextArray(mEntriesId),
				getContext().getResources().getTextArray(mEntryValuesId), getValue());
	}
}
