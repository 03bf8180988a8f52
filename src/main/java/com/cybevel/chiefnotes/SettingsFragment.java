/*
 * Shows the preference screen from the preferences XML and adds two behaviours to it. Tapping the
 * alarm sound entry opens FileChooserActivity for sound files; the chosen file name comes back
 * through onActivityResult, where it is saved and shown as the entry's summary. A
 * shared-preference listener, registered in onCreate and removed in onDestroy, reacts to a
 * language or theme change: it applies the locale, sets a result with resultType 1 and finishes
 * the activity.
 */
package com.cybevel.chiefnotes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.cybevel.chiefnotes.filechooser.FileChooserActivity;
import com.cybevel.chiefnotesfree.R;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, and a
	 * local variable could be garbage-collected.
	 */
	private OnSharedPreferenceChangeListener prefListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);	
		
		final Preference alertPref = findPreference(SettingsManager.ALARM_SOUND_KEY);
		
		alertPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent fileChooserIntent = new Intent(
						getActivity(), FileChooserActivity.class);
				fileChooserIntent.putExtra(FileChooserActivity.FILETYPES, FileChooserActivity.FILETYPES_SOUNDS);
				startActivityForResult(fileChooserIntent, FILE_CHOOSER_REQUEST_CODE);
				
				return true;
			}
		});
		
		String currentFileName = SettingsManager.getAlarmSound(getActivity());
		// No stored name, for which getAlarmSound returns an empty string, shows the generic
		// summary text instead.
		if(currentFileName!=null && !"".equals(currentFileName)) {
			alertPref.setSummary(currentFileName);
		} else {
			alertPref.setSummary(R.string.pref_alarm_sound_summ);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefListener = new OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if(SettingsManager.LANGUAGE_KEY.equals(key) || SettingsManager.DARK_THEME_KEY.equals(key)) {
					// A theme change also reaches this line, so the locale is reapplied from the
					// stored language in either case.
					String value = sharedPreferences.getString(SettingsManager.LANGUAGE_KEY, "default");
					setLocale(value);
					Intent result = new Intent();
					result.putExtra("resultType", 1);
					// The activity closes with resultType 1 in its result, so whoever started it
					// learns that a setting changed.
					getActivity().setResult(Activity.RESULT_OK, result);
					getActivity().finish();
				}
			}
		};
		sp.registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	public void onDestroy() {
		// Unregisters the same instance onCreate registered, so no callbacks arrive after the
		// fragment is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}
	
	 private void setLocale(String _locale) {
		 Resources res = getResources();
		 DisplayMetrics dm = res.getDisplayMetrics();
		 Configuration conf = res.getConfiguration();
		 // The value "default" maps to the device locale; any other value is used as a language
		 // code.
		 conf.locale = "default".equals(_locale) ? 
				 Locale.getDefault() : new Locale(_locale);
		 res.updateConfiguration(conf, dm);
	 }
	
	private int FILE_CHOOSER_REQUEST_CODE = 132473;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks, other request codes and missing data leave the setting and summary
		// unchanged.
		if(requestCode == FILE_CHOOSER_REQUEST_CODE &&
				resultCode == Activity.RESULT_OK &&
				data != null) {
			String fileName = data.getStringExtra("com.cybevel.chiefnotes.fileName");
			SettingsManager.setAlarmSound(getActivity(), fileName);
			Preference alertPref = findPreference(SettingsManager.ALARM_SOUND_KEY);
			alertPref.setSummary(fileName);
		}
	}
}
