/*
 * Opens the settings screen on its own, without the story server, and checks the text of the about
 * and licence dialogs reached from its rows. open scans the list's Preference items for the key,
 * taps that row and returns the dialog then showing.
 */
package com.torravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.holoeverywhere.preference.Preference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

	/** Taps the settings row with that key and answers the dialog it opened. */
	private static AlertDialog open(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list's items are the Preference objects, so rows are matched by key.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				// The latest dialog is taken as the one this tap opened.
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				assertTrue(dialog.isShowing());
				return dialog;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aboutAndLicencesOpenFromTheSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
		ListView list = (ListView) settings.findViewById(android.R.id.list);

		AlertDialog about = open(list, "about");
		assertEquals("Writers", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", message(about));
		about.dismiss();

		String licences = message(open(list, "licence"));
		// With (?s) the dot spans lines; the negative lookahead stops at a blank line, so "Apache
		// License, Version 2.0" must follow each name within its own paragraph.
		for (String name : new String[] { "ActionBarSherlock", "support-v4", "UrlImageViewHelper", "Lazy Drawables", "Apache HttpClient" })
			assertTrue(name, licences.matches("(?s).*" + name + "((?!\n\n).)*Apache License, Version 2\\.0.*"));
	}
}
