/*
 * Video settings screen whose summaries show the current values. After inflating its XML, it
 * limits the bitrate field to numeric input and refreshes the summaries of five items through
 * updateSummary. updateSummary formats the bitrate with a kbps label, describes the two special
 * adaptive-bitrate modes in words, and passes every other key to the base class's Preference
 * overload.
 */
package com.dorsara.screencast.preference;

import android.os.Bundle;
import android.text.InputType;

import androidx.annotation.StringRes;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.dorsara.screencast.R;
import com.dorsara.screencast.SettingsUtils;

public final class PreferenceFragmentVideo extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_video, rootKey);

        // Editing the bitrate opens a numeric keyboard that also accepts a sign.
        final String bitrateKey = getString(R.string.bitrate_key);
        ((EditTextPreference) findPreference(bitrateKey)).setOnBindEditTextListener(
                editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

        updateAll();
    }

    private void updateAll() {
        updateSummary(getString(R.string.size_key));
        updateSummary(getString(R.string.bitrate_key));
        updateSummary(getString(R.string.video_codec_key));
        updateSummary(getString(R.string.adaptive_bitrate_key));
        updateSummary(getString(R.string.pref_fps_key));
    }

    @Override
    protected void updateSummary(String key) {
        if (key.equals(getString(R.string.bitrate_key))) {
            EditTextPreference bitratePref = findPreference(key);
            // The stored text is placed unchanged into the kbps format string.
            bitratePref.setSummary(String.format(getString(R.string.kbps), bitratePref.getText()));
        } else if (key.equals(getString(R.string.adaptive_bitrate_key))) {
            ListPreference prefAdaptiveBitrate = findPreference(getString(R.string.adaptive_bitrate_key));
            // The list value is stored as a string and parsed so it can match the mode constants;
            // the two known modes get a fixed description, and any other value falls back to the
            // base summary.
            switch (Integer.parseInt(prefAdaptiveBitrate.getValue())) {
                case SettingsUtils.ADAPTIVE_BITRATE_MODE2:
                    prefAdaptiveBitrate.setSummary(getString(R.string.adaptive_bitrate_mode2_info));
                    break;
                case SettingsUtils.ADAPTIVE_BITRATE_MODE1:
                    prefAdaptiveBitrate.setSummary(getString(R.string.adaptive_bitrate_mode1_info));
                    break;
                default:
                    // Calls the Preference overload, not this String method, so the call does not
                    // recurse.
                    updateSummary(prefAdaptiveBitrate);
                    break;
            }
        } else {
            updateSummary(findPreference(key));
        }
    }

    @Override
    protected @StringRes
    int getTitleRes() {
        return R.string.pref_activity_header_video;
    }
}
