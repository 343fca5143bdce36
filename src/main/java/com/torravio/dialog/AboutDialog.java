package com.torravio.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melrilia.writers.R;

import org.holoeverywhere.app.AlertDialog;

/**
 * The app's name and version, as the package manager has them.
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			setTitle(pm.getApplicationLabel(info.applicationInfo));
			setMessage("Version " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// not thrown for the app's own package
			e.printStackTrace();
		}
		setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
