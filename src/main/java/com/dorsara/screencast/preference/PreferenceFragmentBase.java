package com.dorsara.screencast.preference;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorsara.screencast.R;

/**
 * Common base of the settings screens: activity title, dialogs, toasts, links, and summaries that
 * follow the stored values.
 */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {

    /**
     * Held in a field: shared preferences keep their listeners only weakly. A null key (all
     * preferences cleared) is skipped.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener =
            (sharedPreferences, key) -> {
                if (key != null) {
                    updateSummary(key);
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getTitleRes());
        }
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(mPrefsListener);
        }
    }

    @Override
    public void onPause() {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
        }
        super.onPause();
    }

    /**
     * The hosting activity, or null while the fragment is not attached.
     */
    protected Context getCtx() {
        return getActivity();
    }

    /**
     * Title shown by the activity while this screen is resumed.
     */
    protected @StringRes
    int getTitleRes() {
        return R.string.app_name;
    }

    /**
     * Shows the dialog only while the fragment is added to a living activity.
     */
    protected void showDialog(AlertDialog.Builder builder) {
        final Activity activity = getActivity();
        if (builder != null && isAdded() && activity != null && !activity.isFinishing()) {
            builder.show();
        }
    }

    protected void showToast(String text) {
        final Context ctx = getCtx();
        if (ctx != null) {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tablets get the wizard as a dialog window.
     */
    protected void openConnectionWizard() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        final Class<?> wizard = getResources().getBoolean(R.bool.has_two_panes)
                ? ConnectionWizardTablet.class : ConnectionWizard.class;
        startActivity(new Intent(ctx, wizard));
    }

    /**
     * Opens the URL held by the string resource. If no app can open it, nothing happens.
     */
    protected void openLink(@StringRes int link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(link))));
        } catch (ActivityNotFoundException ignore) {
        }
    }

    /**
     * Closes the settings and tells the caller to quit the app.
     */
    protected void quitApp() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(SettingsActivity.RESULT_QUIT);
            activity.finish();
        }
    }

    /**
     * Does nothing when the screen has no preference with this key.
     */
    protected void updateSummary(String key) {
        updateSummary(findPreference(key));
    }

    /**
     * A list shows its chosen entry and a text field its text. Other preferences and null are left
     * alone.
     */
    protected void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        }
    }
}
