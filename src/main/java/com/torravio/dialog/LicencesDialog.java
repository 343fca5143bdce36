package com.torravio.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.melrilia.writers.R;

import org.holoeverywhere.app.AlertDialog;

/**
 * The licences of the outside code and fonts the app ships.
 */
public class LicencesDialog extends AlertDialog {

	private static final String APACHE = "Apache License, Version 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0";

	public LicencesDialog(Context context) {
		super(context);
		setTitle("Licences");
		setMessage("ActionBarSherlock\nCopyright Jake Wharton\n" + APACHE + "\n\n"
				+ "Android Support Library (support-v4)\nCopyright The Android Open Source Project\n" + APACHE + "\n\n"
				+ "UrlImageViewHelper\nCopyright Koushik Dutta\n" + APACHE + "\n\n"
				+ "Lazy Drawables for Android\nCopyright 2011 Roberto Tyley\n" + APACHE + "\n\n"
				+ "Apache HttpClient\nCopyright 1999-2022 The Apache Software Foundation\n"
				+ "This product includes software developed at The Apache Software Foundation (http://www.apache.org/).\n" + APACHE + "\n\n"
				+ "DejaVu fonts\nCopyright 2003 Bitstream, Inc.; DejaVu changes are in the public domain\n"
				+ "Bitstream Vera Fonts licence");
		setButton(BUTTON_POSITIVE, context.getResources().getString(R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
