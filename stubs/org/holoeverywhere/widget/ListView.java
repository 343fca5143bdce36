// Stand-in for HoloEverywhere's ListView: the platform ListView, which hands its adapter to the
// platform list inside a ListAdapterWrapper.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class ListView extends android.widget.ListView {

	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * getAdapter() then returns the wrapper (or, once header or footer views were added, the
	 * platform's header adapter around it).
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter != null && !(adapter instanceof ListAdapterWrapper)) {
			adapter = new ListAdapterWrapper(adapter);
		}
		super.setAdapter(adapter);
	}
}
