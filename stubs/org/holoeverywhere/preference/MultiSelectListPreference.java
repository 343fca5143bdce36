// Stand-in for HoloEverywhere's MultiSelectListPreference: a set of android:entryValues, chosen in
// a dialog that shows android:entries, stored as a Set<String>.
package org.holoeverywhere.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

public class MultiSelectListPreference extends Preference {
	private final int mEntriesId;
	private final int mEntryValuesId;

	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEntriesId = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
		mEntryValuesId = attrs.getAttributeResourceValue(ANDROID_NS, "entryValues", 0);
	}

	/** The stored set, or the android:defaultValue array when nothing is stored. */
	public Set<String> getValues() {
		Set<String> def = new HashSet<String>();
		if (mDefaultResId != 0) {
			for (CharSequence value : getContext().getResources().getTextArray(mDefaultResId)) {
				def.add(value.toString());
			}
		}
		return new HashSet<String>(getSharedPreferences().getStringSet(getKey(), def));
	}

	@Override
	protected void onClick() {
		CharSequence[] entries = getContext().getResources().getTextArray(mEntriesId);
		final CharSequence[] values = getContext().getResources().getTextArray(mEntryValuesId);
		final boolean[] checked = new boolean[values.length];
		Set<String> current = getValues();
		for (int i = 0; i < values.length; i++) {
			checked[i] = current.contains(values[i].toString());
		}
		new android.app.AlertDialog.Builder(getContext())
				.setTitle(getTitle())
				.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Set<String> chosen = new HashSet<String>();
						for (int i = 0; i < values.length; i++) {
							if (checked[i]) {
								chosen.add(values[i].toString());
							}
						}
						getSharedPreferences().edit().putStringSet(getKey(), chosen).commit();
						notifyChanged();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
