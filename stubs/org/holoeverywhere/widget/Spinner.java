// Stand-in for HoloEverywhere's Spinner: holds a platform Spinner and reports its selections
// through HoloEverywhere's AdapterView.OnItemSelectedListener.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

public class Spinner extends AdapterView<SpinnerAdapter> {
	private final android.widget.Spinner mSpinner;

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpinner = new android.widget.Spinner(context);
		addView(mSpinner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(SpinnerAdapter adapter) {
		mSpinner.setAdapter(adapter);
	}

	/** null removes the listener. */
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		if (listener == null) {
			mSpinner.setOnItemSelectedListener(null);
			return;
		}
		mSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(Spinner.this, view, position, id);
			}

			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				listener.onNothingSelected(Spinner.this);
			}
		});
	}

	public void setSelection(int position) {
		mSpinner.setSelection(position);
	}

	public int getSelectedItemPosition() {
		return mSpinner.getSelectedItemPosition();
	}
}
