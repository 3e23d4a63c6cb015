/*
 * Shows the user preference screen from an XML resource and keeps the summary of each of its six
 * list preferences set to the chosen entry's label in white. onCreate finds the preferences by
 * key, onResume fills all six summaries and registers for changes, and onSharedPreferenceChanged
 * refreshes only the preference whose key changed. The listener is removed in onPause, so changes
 * are tracked only while the screen is in front.
 */
package com.jaldedor.rcomobile;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class rcoUserPrefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys must match those in the userprefs_menu resource, or findPreference returns null and the
     * matching field stays null.
     */
    public static final String KEY_UAORDER_PREFERENCE = "listPref_u";
    public static final String KEY_AORDER_PREFERENCE = "listPref_a";
    public static final String KEY_PUORDER_PREFERENCE = "listPref_p";
    public static final String KEY_UAORDERSORT_PREFERENCE = "listord_u";
    public static final String KEY_AORDERSORT_PREFERENCE = "listord_a";
    public static final String KEY_PUORDERSORT_PREFERENCE = "listord_p";
    private ListPreference mUAOrderPreference;
    private ListPreference mAOrderPreference;
    private ListPreference mPUOrderPreference;
    private ListPreference mUAOrderSortPreference;
    private ListPreference mAOrderSortPreference;
    private ListPreference mPUOrderSortPreference;

    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.userprefs_menu);
        // The cast requires each key to belong to a ListPreference in the resource.
        mUAOrderPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_UAORDER_PREFERENCE);
        mAOrderPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_AORDER_PREFERENCE);
        mPUOrderPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_PUORDER_PREFERENCE);

        mUAOrderSortPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_UAORDERSORT_PREFERENCE);
        mAOrderSortPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_AORDERSORT_PREFERENCE);
        mPUOrderSortPreference = (ListPreference) getPreferenceScreen().
                findPreference(KEY_PUORDERSORT_PREFERENCE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getEntry gives the label of the selected value rather than the stored value, and the
        // span colors the whole label white.
        Spannable summary = new SpannableString(mUAOrderPreference.getEntry().toString());
        summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
        mUAOrderPreference.setSummary(summary);
        Spannable summary1 = new SpannableString(mAOrderPreference.getEntry().toString());
        summary1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary1.length(), 0);
        mAOrderPreference.setSummary(summary1);
        Spannable summary2 = new SpannableString(mPUOrderPreference.getEntry().toString());
        summary2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary2.length(), 0);
        mPUOrderPreference.setSummary(summary2);
        Spannable summary3 = new SpannableString(mUAOrderSortPreference.getEntry().toString());
        summary3.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary3.length(), 0);
        mUAOrderSortPreference.setSummary(summary3);
        Spannable summary4 = new SpannableString(mAOrderSortPreference.getEntry().toString());
        summary4.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary4.length(), 0);
        mAOrderSortPreference.setSummary(summary4);
        Spannable summary5 = new SpannableString(mPUOrderSortPreference.getEntry().toString());
        summary5.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary5.length(), 0);
        mPUOrderSortPreference.setSummary(summary5);
        // Registered on each resume and removed on each pause, so only one registration exists
        // while the screen is visible.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no callbacks arrive while the screen is
        // paused.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each key matches at most one branch, and a key not listed here changes no summary.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        if (key.equals(KEY_UAORDER_PREFERENCE)) {
            // Rebuilt from the new entry because the summary does not follow the value on its own.
            Spannable summary = new SpannableString(mUAOrderPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mUAOrderPreference.setSummary(summary);
        }

        if (key.equals(KEY_AORDER_PREFERENCE)) {
            Spannable summary = new SpannableString(mAOrderPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mAOrderPreference.setSummary(summary);
        }

        if (key.equals(KEY_PUORDER_PREFERENCE)) {
            Spannable summary = new SpannableString(mPUOrderPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mPUOrderPreference.setSummary(summary);
        }

        if (key.equals(KEY_UAORDERSORT_PREFERENCE)) {
            Spannable summary = new SpannableString(mUAOrderSortPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mUAOrderSortPreference.setSummary(summary);
        }

        if (key.equals(KEY_AORDERSORT_PREFERENCE)) {
            Spannable summary = new SpannableString(mAOrderSortPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mAOrderSortPreference.setSummary(summary);
        }

        if (key.equals(KEY_PUORDERSORT_PREFERENCE)) {
            Spannable summary = new SpannableString(mPUOrderSortPreference.getEntry().toString());
            summary.setSpan(new ForegroundColorSpan(Color.WHITE), 0, summary.length(), 0);
            mPUOrderSortPreference.setSummary(summary);
        }

    }

}
