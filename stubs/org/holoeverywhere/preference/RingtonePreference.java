// Stand-in for HoloEverywhere's RingtonePreference: stores a sound URI as a String, chosen in a
// dialog between the default notification sound and silence ("").
package org.holoeverywhere.preference;

import android.content.Context;
import android.provider.Settings;
import android.util.AttributeSet;

public class RingtonePreference extends Preference {

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		CharSequence[] entries = {
				"Default notification sound", "Silent"
		};
		CharSequence[] values = {
				Settings.System.DEFAULT_NOTIFICATION_URI.toString(), ""
		};
		chooseString(entries, values, getSharedPreferences().getString(getKey(), mDefaultValue));
	}
}
