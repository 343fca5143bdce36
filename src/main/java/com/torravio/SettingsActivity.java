/*
 * Shows the app's preference screen and offers static helpers that other screens use to read
 * preferences: the chosen categories and languages as comma-joined strings, and the colour theme.
 * The theme preference is mapped to a style both by setTheme, which other activities call before
 * they inflate views, and by this activity's own onApplyThemeResource. onCreate loads the
 * preference XML and attaches browser intents, dialogs or a history-clearing task to particular
 * preference keys.
 */
package com.torravio;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.melrilia.writers.R;
import com.torravio.dialog.AboutDialog;
import com.torravio.dialog.LicencesDialog;
import com.torravio.provider.NetworkUtilities;
import com.torravio.tasks.ClearHistoryTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.preference.PreferenceActivity;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.preference.SharedPreferences;

public class SettingsActivity extends PreferenceActivity {

	
	/**
	 * Keys under which these values are stored in the default shared preferences.
	 */
	public static final String LANGUAGE = "language";
	public static final String GENRE = "genre";
	public static final String THEME = "pref_ui_theme";
	public static final String TABS = "pref_ui_tabs";
	public static final String ADULT = "adult";

	/**
	 * Joins the stored category set with commas. If nothing is stored, every key in
	 * R.array.category_keys is used. A set holding "x" and "y" gives "x,y" or "y,x", because a
	 * set's iteration order is not fixed, and an empty set gives an empty string.
	 */
	public static String getCategoriesAsString(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String categories = new String();
        Set<String> cats = preferences.getStringSet(SettingsActivity.GENRE, new HashSet<String>(Arrays
                .asList(context.getResources().getStringArray(R.array.category_keys))));
        Iterator<String> its = cats.iterator();
        while(its.hasNext()){
        	String s = its.next();
        	// A comma is added only when another element follows, so the result never ends in a
        	// comma.
        	categories += s;
        	if(its.hasNext()){
        		categories += ",";
        	}
        }
        return categories;
	}
	
	/**
	 * Works like getCategoriesAsString, but falls back to R.array.default_lang when no language
	 * set is stored.
	 */
	public static String getLanguagesAsString(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String languages = new String();
        Set<String> lang = preferences.getStringSet(SettingsActivity.LANGUAGE, new HashSet<String>(Arrays
                        .asList(context.getResources().getStringArray(R.array.default_lang))));
        Iterator<String> it = lang.iterator();
        while(it.hasNext()){
        	String s = it.next();
        	languages += s;
        	if(it.hasNext()){
        		languages += ",";
        	}
        }
        return languages;
	}

	@SuppressWarnings("deprecation")
	protected static void setTheme(Activity activity) {
	    String themeType = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(THEME, "red");
	    if(themeType.equalsIgnoreCase("red"))
	    	activity.setTheme(R.style.AppTheme_Pink);
	    else if(themeType.equalsIgnoreCase("green")) {
	    	activity.setTheme(R.style.AppTheme_Green);
	    	}
	    else if(themeType.equalsIgnoreCase("gray")) {
	    	activity.setTheme(R.style.AppTheme_Gray);
	    	}
	    else if(themeType.equalsIgnoreCase("blue")) {
	    	activity.setTheme(R.style.AppTheme_Blue);
	    	}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		String themeType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(THEME, "red");
	    if(themeType.equalsIgnoreCase("red"))
	    	resid = R.style.AppTheme_Pink;
	    else if(themeType.equalsIgnoreCase("green")) {
	    	resid = R.style.AppTheme_Green;
	    	}
	    else if(themeType.equalsIgnoreCase("gray")) {
	    	resid = R.style.AppTheme_Gray;
	    	}
	    else if(themeType.equalsIgnoreCase("blue")) {
	    	resid = R.style.AppTheme_Blue;
	    	}
	    theme.applyStyle(resid, true);
	}

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false); // hide the title
        actionBar.setDisplayHomeAsUpEnabled(true); // enable up button

        // Every key looked up below must exist in R.xml.prefs, because findPreference would
        // otherwise return null and the next call on pref would fail.
        addPreferencesFromResource(R.xml.prefs);
        
        Preference pref = findPreference("privacy");
        // Each link preference carries an ACTION_VIEW intent, so tapping it opens the page in an
        // external app.
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://storyapp.example/privacy_policy")));
        
        pref = findPreference("terms");
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://storyapp.example/terms_and_conditions")));
        
        pref = findPreference("twitter");
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/storyapp_example")));
        
        pref = findPreference("tumblr");
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tumblr.storyapp.example/")));
        
        pref = findPreference("facebook");
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/storyapp_example")));
        
        pref = findPreference("licence");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LicencesDialog licencesDialog = new LicencesDialog(SettingsActivity.this);
				licencesDialog.show();
					return true;
				}
			});
        
        pref = findPreference("about");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
						AboutDialog aboutDialog = new AboutDialog(SettingsActivity.this);
						aboutDialog.show();
						return true;
					}
		});
        
        pref = findPreference("clear_history");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The task works against whichever account is current at the time of the click.
				Account account = NetworkUtilities.getCurrentAccount(getApplicationContext());
				ClearHistoryTask task = new ClearHistoryTask(account, SettingsActivity.this);
				task.execute();
				return true;
			}
        });
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The fade transition is set before navigating so that it applies to the move up to
			// the parent screen.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// Navigates up to TorraVioActivity as the parent, instead of only finishing this
			// screen.
			NavUtils.navigateUpTo(this, new Intent(this, TorraVioActivity.class));
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onPause() {
		// Do a nice animation when switch from one activity to antother
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
}
