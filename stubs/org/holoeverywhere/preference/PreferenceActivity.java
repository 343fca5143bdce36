// Stand-in for HoloEverywhere's PreferenceActivity: an HE Activity that reads a preference XML
// and shows its preferences in a list.
package org.holoeverywhere.preference;

import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ListView;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceActivity extends Activity {
	private final List<Preference> mPreferences = new ArrayList<Preference>();
	private ListView mList;

	private final BaseAdapter mAdapter = new BaseAdapter() {
		public int getCount() {
			return mPreferences.size();
		}

		public Object getItem(int position) {
			return mPreferences.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mPreferences.get(position).isSelectable();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mPreferences.get(position).getView(parent);
		}
	};

	/**
	 * Reads PreferenceScreen, PreferenceCategory, Preference, CheckBoxPreference, ListPreference,
	 * MultiSelectListPreference and RingtonePreference elements (short or full tag names). A
	 * nested PreferenceScreen shows as a header, like a category.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		XmlResourceParser parser = getResources().getXml(preferencesResId);
		try {
			AttributeSet attrs = Xml.asAttributeSet(parser);
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					Preference preference = createPreference(parser.getName(), parser.getDepth(), attrs);
					if (preference != null) {
						preference.setOwner(mAdapter);
						mPreferences.add(preference);
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new InflateException(e.getMessage(), e);
		} catch (IOException e) {
			throw new InflateException(e.getMessage(), e);
		} finally {
			parser.close();
		}
		if (mList == null) {
			mList = new ListView(this);
			mList.setId(android.R.id.list);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mPreferences.get(position).performClick();
				}
			});
			setContentView(mList);
		}
		mAdapter.notifyDataSetChanged();
	}

	private Preference createPreference(String tag, int depth, AttributeSet attrs) {
		String name = tag.substring(tag.lastIndexOf('.') + 1);
		if (name.equals("PreferenceScreen")) {
			return depth > 1 ? new PreferenceCategory(this, attrs) : null;
		} else if (name.equals("PreferenceCategory")) {
			return new PreferenceCategory(this, attrs);
		} else if (name.equals("Preference")) {
			return new Preference(this, attrs);
		} else if (name.equals("CheckBoxPreference")) {
			return new CheckBoxPreference(this, attrs);
		} else if (name.equals("ListPreference")) {
			return new ListPreference(this, attrs);
		} else if (name.equals("MultiSelectListPreference")) {
			return new MultiSelectListPreference(this, attrs);
		} else if (name.equals("RingtonePreference")) {
			return new RingtonePreference(this, attrs);
		}
		throw new InflateException("Unknown preference element " + tag);
	}

	public Preference findPreference(CharSequence key) {
		for (Preference preference : mPreferences) {
			if (key.toString().equals(preference.getKey())) {
				return preference;
			}
		}
		return null;
	}
}
