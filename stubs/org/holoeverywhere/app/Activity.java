// Stand-in for HoloEverywhere's Activity, built on ActionBarSherlock: adds the addon mechanism
// (@Addons, addon(Class)) and hands out HoloEverywhere's LayoutInflater.
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.addon.IAddon;

public class Activity extends SherlockFragmentActivity {

	/**
	 * Names the activity's addons, e.g. "SlidingMenu". Kept for the annotation only: helpers are
	 * made on first use by addon(Class).
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface Addons {
		String[] value();
	}

	private final Map<Class<?>, Object> mAddons = new HashMap<Class<?>, Object>();
	private LayoutInflater mLayoutInflater;

	/** Returns this activity's helper of the given addon, made on first use. */
	@SuppressWarnings("unchecked")
	public <T> T addon(Class<? extends IAddon> clazz) {
		Object helper = mAddons.get(clazz);
		if (helper == null) {
			try {
				helper = clazz.newInstance().activity(this);
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			mAddons.put(clazz, helper);
		}
		return (T) helper;
	}

	@Override
	public LayoutInflater getLayoutInflater() {
		if (mLayoutInflater == null) {
			mLayoutInflater = LayoutInflater.from(this);
		}
		return mLayoutInflater;
	}
}
