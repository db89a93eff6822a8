/*
 * Top-level settings screen, inflated from its XML resource, with two items wired in code. One
 * item opens the about dialog. The other opens the documentation link in whatever app handles a
 * view intent. The about dialog inflates a layout, fills in its version line and makes the links
 * in the promo text tappable, then hands the builder to showDialog.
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

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.dorsara.screencast.R;

public final class PreferenceFragmentRoot extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_root, rootKey);

        final Preference prefAbout = findPreference(getString(R.string.about_us_key));
        if (prefAbout != null) {
            prefAbout.setOnPreferenceClickListener(preference -> {
                showAboutDialog();
                return true;
            });
        }

        final Preference prefDocs = findPreference(getString(R.string.docs_key));
        if (prefDocs != null) {
            prefDocs.setOnPreferenceClickListener(preference -> {
                try {
                    // If no app can open the link, the exception is swallowed and the click does
                    // nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.docs_link))));
                } catch (ActivityNotFoundException ignore) {
                }
                return true;
            });
        }
    }

    private void showAboutDialog() {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // Inflated with no parent because the dialog takes the view.
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.about_us, null);

        TextView textView = dialogView.findViewById(R.id.version);
        // The version resource is a format string, and the version literal fills its placeholder.
        textView.setText(String.format(getString(R.string.version), "1.0.34"));

        textView = dialogView.findViewById(R.id.promo);
        // Without a movement method, links inside the promo text would not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true));
    }
}
