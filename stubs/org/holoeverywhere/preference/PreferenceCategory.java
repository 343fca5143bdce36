// Stand-in for HoloEverywhere's PreferenceCategory: a header row that cannot be clicked.
package org.holoeverywhere.preference;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PreferenceCategory extends Preference {

	public PreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	boolean isSelectable() {
		return false;
	}

	@Override
	View getView(ViewGroup parent) {
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		TextView header = new TextView(getContext());
		header.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setPadding(pad, pad, pad, pad / 4);
		header.setText(getTitle());
		return header;
	}
}
