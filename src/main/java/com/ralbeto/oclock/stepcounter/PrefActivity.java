/*
 * Shows the step settings screen built from the stepcounter_preference resource.
 */
package com.ralbeto.oclock.stepcounter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ralbeto.oclock.phone.stepcounter.R;

/**
 * Step target, gender and weight, kept in the default preferences that the step screens read.
 */
public class PrefActivity extends PreferenceActivity {

	/**
	 * The suppression covers addPreferencesFromResource, which PreferenceActivity marks
	 * deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.stepcounter_preference);
	}
}
