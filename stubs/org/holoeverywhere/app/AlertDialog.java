// Stand-in for HoloEverywhere's AlertDialog: a platform AlertDialog, with the platform Builder under
// HoloEverywhere's name.
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
