// Stand-in for HoloEverywhere's Toast: the platform Toast under HoloEverywhere's name; makeText and
// the LENGTH_* constants are the inherited platform ones.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	// the platform Toast has no no-argument constructor, so a subclass needs one of its own
	public Toast(Context context) {
		super(context);
	}
}
