// Stand-in for HoloEverywhere's org.holoeverywhere.ArrayAdapter (the 1.4 package): the platform
// ArrayAdapter under HoloEverywhere's name.
package org.holoeverywhere;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, int textViewResourceId, T[] objects) {
		super(context, textViewResourceId, objects);
	}

	public ArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}
}
