// Stand-in for HoloEverywhere's CheckBoxPreference: a boolean that a click toggles.
package org.holoeverywhere.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxPreference extends Preference {

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		boolean def = mDefaultResId != 0 ? getContext().getResources().getBoolean(mDefaultResId)
				: Boolean.parseBoolean(mDefaultValue);
		return getSharedPreferences().getBoolean(getKey(), def);
	}

	@Override
	protected void onClick() {
		getSharedPreferences().edit().putBoolean(getKey(), !isChecked()).commit();
		notifyChanged();
	}

	@Override
	protected View onCreateWidget() {
		CheckBox box = new CheckBox(getContext());
		box.setChecked(isChecked());
		// the row takes the clicks
		box.setFocusable(false);
		box.setClickable(false);
		return box;
	}
}
