/*
 * Help and support screen with three actions: open the documentation link, reset all settings and
 * show the about dialog. Resetting asks for confirmation, then wipes the app's default shared
 * preferences and calls quitApp. The about dialog is built the same way as on the root screen.
 */
package com.dorsara.screencast.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.dorsara.screencast.R;

public final class PreferenceFragmentSupport extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_support, rootKey);

        final Preference docsPreference = findPreference(getString(R.string.docs_key));
        final Preference resetPreference = findPreference(getString(R.string.reset_app_settings_key));
        final Preference aboutPreference = findPreference(getString(R.string.about_us_key));

        // All three items are required; if any is missing, none of the click handlers is attached.
        if (docsPreference == null || resetPreference == null || aboutPreference == null) {
            return;
        }

        docsPreference.setOnPreferenceClickListener(preference -> {
            try {
                // A missing viewer app is ignored, so the click then has no effect.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.docs_link))));
            } catch (ActivityNotFoundException ignore) {
            }
            return true;
        });

        resetPreference.setOnPreferenceClickListener(preference -> {
            Context ctx = getCtx();
            // Nothing changes unless the positive button is pressed; cancelling or the negative
            // button leaves the settings intact.
            showDialog(new AlertDialog.Builder(ctx)
                    .setTitle(R.string.reset_app_settings)
                    .setMessage(R.string.reset_app_settings_info)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // commit writes synchronously, so the cleared settings are stored before
                        // quitApp runs; apply would write in the background.
                        PreferenceManager.getDefaultSharedPreferences(ctx)
                                .edit()
                                .clear()
                                .commit();
                        quitApp();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(true));
            return true;
        });

        aboutPreference.setOnPreferenceClickListener(preference -> {
            showAboutDialog();
            return true;
        });
    }

    private void showAboutDialog() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.about_us, null);

        TextView textView = dialogView.findViewById(R.id.version);
        textView.setText(String.format(getString(R.string.version), "1.0.34", 40));

        textView = dialogView.findViewById(R.id.promo);
        // Makes the links in the promo text respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true));
    }

    @Override
    protected @StringRes
    int getTitleRes() {
        return R.string.pref_fragment_header_help_and_support;
    }
}
