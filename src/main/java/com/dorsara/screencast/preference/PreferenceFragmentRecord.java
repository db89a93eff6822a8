/*
 * Shows the recording settings and manages the folder where recordings are saved. On Android O and
 * later, the use-SAF checkbox and the custom folder item open the system folder picker through
 * SettingsActivity. The chosen tree URI is stored in default shared preferences, and clicking the
 * checkbox again forgets it. onResume derives the checkbox state and the folder summary from that
 * stored URI again, so the screen catches up after the picker returns. Below O the folder item is
 * disabled and the SAF option is hidden.
 */
package com.dorsara.screencast.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dorsara.screencast.R;

import java.io.File;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_record, rootKey);

        // Without a context no listeners are attached, and the inflated items stay as they are.
        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        final Preference prefCustomDir = findPreference(getString(R.string.pref_custom_dir_key));
        final CheckBoxPreference prefUseSaf = findPreference(getString(R.string.use_saf_key));

        if (prefCustomDir != null && prefUseSaf != null) {
            // Folder picking through a document tree is offered only on O and later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                prefUseSaf.setEnabled(false);
                prefUseSaf.setVisible(false);
                prefCustomDir.setEnabled(false);
            } else {
                // The stored URI decides the action: when none is stored, a folder is picked; when
                // one is present, it is forgotten.
                prefUseSaf.setOnPreferenceClickListener(preference -> {
                    String safUri = sp.getString(getString(R.string.saf_uri_key), null);
                    if (safUri == null) {
                        SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                        if (settingsActivity != null) {
                            settingsActivity.openFolderChooserDialogSAF();
                        }
                    } else {
                        // Removing the key, unchecking the box and refreshing the summary keep the
                        // screen in step with what is stored.
                        sp.edit().remove(getString(R.string.saf_uri_key)).apply();
                        prefUseSaf.setChecked(false);
                        updateSummary(getString(R.string.pref_custom_dir_key));
                    }
                    return false;
                });

                prefCustomDir.setOnPreferenceClickListener(p -> {
                    SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                    if (settingsActivity != null) {
                        settingsActivity.openFolderChooserDialogSAF();
                    }
                    return false;
                });
            }

            // The duration summary is refreshed by the base class, because the override below
            // handles only the folder key.
            updateSummary(getString(R.string.record_duration_key));
        }
    }

    @Override
    protected void updateSummary(String key) {
        // The folder summary shows the stored URI if there is one, otherwise the default subfolder
        // under DCIM.
        if (getString(R.string.pref_custom_dir_key).equals(key)) {
            Context ctx = getCtx();
            if (null == ctx) {
                return;
            }

            final Preference prefCustomDir = findPreference(key);
            if (null == prefCustomDir) {
                return;
            }

            // A stored URI is read only on O and later, the same versions on which one can be set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String safUri = PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getString(getString(R.string.saf_uri_key), null);
                if (safUri != null) {
                    prefCustomDir.setSummary(safUri);
                    return;
                }
            }

            // On Q and later the summary is a path relative to shared storage, starting with
            // DCIM/; older versions show the absolute path of the public DCIM folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                prefCustomDir.setSummary(Environment.DIRECTORY_DCIM + "/" + "LarixScreencaster");
            } else {
                prefCustomDir.setSummary(
                        new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                                "LarixScreencaster").getAbsolutePath());
            }
        } else {
            super.updateSummary(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getCtx();
        if (null == ctx) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        final CheckBoxPreference prefUseSaf = findPreference(getString(R.string.use_saf_key));
        if (prefUseSaf == null) {
            return;
        }

        // Checked exactly when a URI is stored; this runs again after the folder picker closes,
        // once SettingsActivity has saved its result.
        prefUseSaf.setChecked(sp.getString(getString(R.string.saf_uri_key), null) != null);
        updateSummary(getString(R.string.pref_custom_dir_key));
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_record;
    }

}
