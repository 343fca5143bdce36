// Stand-in for HoloEverywhere's AdapterView, reduced to what its Spinner needs: a container view
// with HoloEverywhere's selection listener type.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public abstract class AdapterView<T extends Adapter> extends FrameLayout {

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
