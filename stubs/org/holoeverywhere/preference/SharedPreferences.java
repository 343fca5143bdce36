// Stand-in for HoloEverywhere's SharedPreferences: the platform interface plus a listener type that
// receives this interface.
package org.holoeverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {

	public interface OnSharedPreferenceChangeListener {
		void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);
	}

	void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener);
}
