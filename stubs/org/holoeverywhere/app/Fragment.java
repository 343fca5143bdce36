// Stand-in for HoloEverywhere's Fragment on support-v4 r7: forwards the support callbacks to the
// HoloEverywhere-typed ones and adds onViewStateRestored, which r7 lacks.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends android.support.v4.app.Fragment {
	private boolean mViewStatePending;
	private Bundle mViewState;

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		if (activity instanceof Activity) {
			onAttach((Activity) activity);
		}
	}

	public void onAttach(Activity activity) {
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater heInflater = inflater instanceof LayoutInflater ? (LayoutInflater) inflater
				: LayoutInflater.from(getActivity());
		return onCreateView(heInflater, container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated(view);
	}

	public void onViewCreated(View view) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// r7 restores the view state right after this; onViewStateRestored follows in onStart
		if (getView() != null) {
			mViewStatePending = true;
			mViewState = savedInstanceState;
		}
	}

	/** Called once per created view, after onActivityCreated and before onStart's own work. */
	public void onViewStateRestored(Bundle savedInstanceState) {
	}

	@Override
	public void onStart() {
		if (mViewStatePending) {
			mViewStatePending = false;
			Bundle state = mViewState;
			mViewState = null;
			onViewStateRestored(state);
		}
		super.onStart();
	}
}
