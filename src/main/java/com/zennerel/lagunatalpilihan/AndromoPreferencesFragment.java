/*
 * Preference fragment that adds no preferences: onCreatePreferences is final and empty, so
 * subclasses cannot change it.
 */
package com.zennerel.lagunatalpilihan;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
