// Stand-in for HoloEverywhere's addon base: an addon makes one helper object per activity.
package org.holoeverywhere.addon;

import org.holoeverywhere.app.Activity;

public abstract class IAddon {
	/** Makes this addon's helper for the given activity; Activity.addon() caches the result. */
	public abstract Object activity(Activity activity);
}
