// Stand-in for HoloEverywhere's Toast: the platform Toast, whose makeText returns this class.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {
	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	public Toast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		// the platform builds the text toast (a view on older platforms, text only on newer ones)
		android.widget.Toast model = android.widget.Toast.makeText(context, text, duration);
		Toast toast = new Toast(context);
		toast.setDuration(duration);
		if (model.getView() != null) {
			toast.setView(model.getView());
		} else {
			toast.setText(text);
		}
		return toast;
	}
}
