// Stand-in for HoloEverywhere's LayoutInflater: a platform inflater that also maps a few short
// widget tags to the org.holoeverywhere.widget classes.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LayoutInflater extends android.view.LayoutInflater {
	private static final Set<String> HE_WIDGETS = new HashSet<String>(Arrays.asList(
			"TextView", "EditText", "Spinner", "ListView", "ProgressBar", "SeekBar"));
	private static final String[] PREFIXES = {
			"android.widget.", "android.webkit.", "android.app."
	};

	/** Copies the factories of original, so fragments and the activity's own hooks still work. */
	protected LayoutInflater(android.view.LayoutInflater original, Context context) {
		super(original, context);
	}

	public static LayoutInflater from(Context context) {
		return new LayoutInflater(android.view.LayoutInflater.from(context), context);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return new LayoutInflater(this, newContext);
	}

	public View inflate(int resource) {
		return inflate(resource, (ViewGroup) null);
	}

	@Override
	protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		if (HE_WIDGETS.contains(name)) {
			return createView(name, "org.holoeverywhere.widget.", attrs);
		}
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) {
					return view;
				}
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return super.onCreateView(name, attrs);
	}
}
