/*
 * Builds the audio settings screen from XML, then shows one of two audio controls depending on the
 * Android version. Below Android 10 the sound source list is hidden. From Android 10 on, the audio
 * checkbox is hidden and the list's summary is refreshed. Summaries for sample rate, channel count
 * and bitrate are then refreshed by key.
 */
package com.dorsara.screencast.preference;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import com.dorsara.screencast.R;

public final class PreferenceFragmentAudio extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_audio, rootKey);

        Context ctx = getCtx();
        // A missing context or missing preference returns early, leaving visibility and every
        // summary untouched.
        if (ctx == null) {
            return;
        }

        CheckBoxPreference pref = findPreference(getString(R.string.pref_audio_key));
        ListPreference pref_sound = findPreference(getString(R.string.sound_key));
        if (pref == null || pref_sound == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            pref_sound.setVisible(false);
        } else {
            // Android 10 and later: sound source list replaces the audio checkbox
            pref.setVisible(false);
            updateSummary(pref_sound);
        }

        String[] stringKeys = {
                getString(R.string.sample_rate_key),
                getString(R.string.channel_count_key),
                getString(R.string.pref_audio_bitrate_key),
        };

        for (String key : stringKeys) {
            updateSummary(key);
        }
    }

    @Override
    protected int getTitleRes() {
        // Title resource for this screen.
        return R.string.pref_activity_header_audio;
    }
}
