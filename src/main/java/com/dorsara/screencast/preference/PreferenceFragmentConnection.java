/*
 * Builds a settings screen that lists the stored Connection records as checkboxes, followed by
 * entries to add, import, export, manage and bulk-delete connections and to open a tutorial link.
 * loadConnections clears and rebuilds the screen on every resume and after a successful import.
 * The change listener writes each toggle straight to the Connection record and disables unchecked
 * boxes once SettingsUtils.CONN_MAX are active. Import runs from showImportGrove to importGrove to
 * showGroveImportSuccess, all sharing the DeepLink singleton, which is reset before parsing and
 * again after the result is shown.
 */
package com.dorsara.screencast.preference;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.screencast.Connection;
import com.dorsara.screencast.DeepLink;
import com.dorsara.screencast.ExportGroveActivity;
import com.dorsara.screencast.R;
import com.dorsara.screencast.SettingsUtils;

import java.util.List;

import org.json.JSONException;

public final class PreferenceFragmentConnection extends PreferenceFragmentBase {
    /**
     * Connection checkboxes are keyed by their numeric database id, so these fixed keys only serve
     * to route clicks in mClickListener.
     */
    private static final String KEY_ADD = "add_connection";
    private static final String KEY_IMPORT = "import_grove";
    private static final String KEY_EXPORT = "export_grove";

    private static final String KEY_TUTORIAL = "watch_tutorial";

    /**
     * Runs before the checkbox stores its new value, so isChecked still shows the old states; the
     * count is the old total, corrected by one for the pending change.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        String key = preference.getKey();
        // Returning false rejects the change, so a preference without a key never toggles.
        if (key == null) {
            return false;
        }

        int count = 0;
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof CheckBoxPreference && ((CheckBoxPreference) p).isChecked()) {
                ++count;
            }
        }

        // Example: with two boxes checked, ticking a third gives count 2 then 3.
        boolean checked = (boolean) newValue;
        if (checked) {
            ++count;
        } else {
            --count;
        }

        // The key is the id string set in loadConnections; the record is saved before any box is
        // re-enabled or disabled.
        Connection cnx = Connection.findById(Connection.class, Long.parseLong(preference.getKey()));
        cnx.active = checked;
        cnx.save();

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (!(p instanceof CheckBoxPreference)) {
                continue;
            }

            CheckBoxPreference cbp = (CheckBoxPreference) p;
            // Below the limit every box is enabled. At or over it, only unchecked boxes are
            // disabled. The box being changed is skipped because its isChecked is still false
            // while it is being ticked.
            if (count < SettingsUtils.CONN_MAX) {
                cbp.setEnabled(true);
            } else if (!cbp.isChecked() && !key.equals(cbp.getKey())) {
                cbp.setEnabled(false);
            }
        }

        return true;
    };

    private void showImportGrove() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // An empty string means the URL field keeps its layout default.
        String importUrl = "";
        final ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData cd = clipboard == null ? null : clipboard.getPrimaryClip();

        if (cd != null) {
            ClipData.Item clipItem = cd.getItemAt(0);
            Uri clipUri = clipItem.getUri();
            if (clipUri != null &&
                    clipUri.getScheme() != null &&
                    clipUri.getScheme().equals("larix")) {
                importUrl = clipUri.toString();
            } else {
                CharSequence clipContent = clipItem.getText();
                if (clipContent != null && clipContent.length() > 8) {
                    importUrl = clipContent.toString().trim();
                    if (!importUrl.startsWith("larix://")) {
                        importUrl = "";
                    }
                }
            }
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because AlertDialog.setView attaches it.
        View layout = inflater.inflate(R.layout.import_grove, null);
        TextView aboutText = layout.findViewById(R.id.textAbout);
        aboutText.setText(R.string.about_grove);
        aboutText.setLinksClickable(true);
        final String aboutGroveUrl = getString(R.string.grove_about_url);

        if (importUrl.length() > 0) {
            TextView editUrl = layout.findViewById(R.id.editUrl);
            editUrl.setText(importUrl);
        }
        // A missing browser is swallowed, so the click then does nothing.
        aboutText.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutGroveUrl)));
            } catch (ActivityNotFoundException ex) {
                // nop
            }
        });

        showDialog(new AlertDialog.Builder(ctx)
                        .setTitle(R.string.import_grove)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The field is read when OK is pressed, so user edits to the prefilled
                            // URL apply. The failure dialog appears only when importGrove returns
                            // false; importGrove returns true as soon as it shows its
                            // confirmation.
                            TextView editUrl = layout.findViewById(R.id.editUrl);
                            if (editUrl != null) {
                                Uri importUri = Uri.parse(editUrl.getText().toString().trim());
                                boolean ok = false;
                                if (importUri != null) {
                                    ok = importGrove(importUri);
                                }
                                if (!ok) {
                                    showGroveImportFailed();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(true)
        );
    }

    /**
     * Returns false when there is no context, the URI is not a recognised deep link, parsing
     * throws or nothing was parsed. Otherwise it shows a confirmation dialog and returns true.
     */
    private boolean importGrove(Uri groveUri) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }

        DeepLink dl = DeepLink.getInstance();
        if (!dl.isDeepLinkUrl(ctx, groveUri)) {
            return false;
        }

        // DeepLink is a shared singleton, so the state of an earlier parse is cleared before this
        // one.
        dl.reset();

        String groveUrl = groveUri.getHost() + groveUri.getPath();
        // URLs outside this prefix are not parsed here, and the hasParsedSettings check then
        // decides.
        if (groveUrl.startsWith(getString(R.string.deep_link_set_url))) {
            try {
                dl.parseDeepLink(groveUri);
            } catch (JSONException je) {
                Log.e("Settings", "Unable to process URL");
                return false;
            }
        }

        if (!dl.hasParsedSettings()) {
            return false;
        }

        Spanned report = Html.fromHtml(dl.getImportConfirmationBody(ctx));
        showDialog(new AlertDialog.Builder(ctx)
                        .setTitle(R.string.settings_import_title)
                        .setMessage(report)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Settings are applied only after the user confirms, using the
                            // DeepLink state parsed above.
                            dl.importSettings(ctx);
                            showGroveImportSuccess();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true)
        );
        return true;
    }

    private void showGroveImportFailed() {
        showGroveImportResult(getString(R.string.settings_import_failed));
    }

    private void showGroveImportSuccess() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // An empty result body is reported as a failure.
        String report = DeepLink.getInstance().getImportResultBody(ctx);
        showGroveImportResult(
                report.isEmpty()
                        ? getString(R.string.settings_import_failed)
                        : report);
        // Reloading shows imported connections. The reset comes last because the result body is
        // read from the singleton's state.
        loadConnections();
        DeepLink.getInstance().reset();
    }

    private void showGroveImportResult(String report) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        showDialog(new AlertDialog.Builder(ctx)
                .setTitle(R.string.import_grove)
                .setMessage(report)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true)
        );
    }

    /**
     * Returning false does not consume the click, but none of these preferences has a fragment or
     * intent to fall back on.
     */
    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        String key = preference.getKey();
        if (KEY_ADD.equals(key)) {
            openConnectionWizard();
        } else if (KEY_IMPORT.equals(key)) {
            showImportGrove();
        } else if (KEY_EXPORT.equals(key)) {
            startActivity(new Intent(getCtx(), ExportGroveActivity.class));
        } else if (KEY_TUTORIAL.equals(key)) {
            openLink(R.string.tutorial_link);
        }
        return false;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This resource only seeds the screen; loadConnections clears it and adds every visible
        // entry.
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    protected int getTitleRes() {
        return R.string.pref_activity_header_connections;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up changes made in the editor, manager or delete fragments after
        // back navigation.
        loadConnections();
    }

    private void loadConnections() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps repeated reloads from duplicating entries.
        screen.removeAll();
        // All connections are loaded with no filter, ordered by name ascending.
        List<Connection> connections = Connection.find(Connection.class,
                null,
                null,
                null,
                "name ASC",
                null);
        // The active total comes from the database, not the checkboxes, which are being rebuilt.
        long activeCount = Connection.count(Connection.class, "active=?", new String[]{"1"});
        for (Connection cnx: connections) {
            ConnectionPreference connPref = new ConnectionPreference(ctx, connectionId ->
            {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The editor fragment receives the connection id through DataHolder under
                    // EDITED_CONNECTION, not through fragment arguments.
                    DataHolder.getInstance().put(DataHolder.EDITED_CONNECTION, connectionId);
                    // The back stack entry returns to this fragment, whose onResume then reloads
                    // the list.
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new PreferenceFragmentConnectionEditor())
                            .addToBackStack(null)
                            .commit();
                }
            });
            connPref.setTitle(cnx.name);
            // The id string is what mChangeListener parses to find the record.
            connPref.setKey(Long.toString(cnx.getId()));
            connPref.setSummary(cnx.url);
            connPref.setChecked(cnx.active);
            // At or over the limit, only already-active connections stay enabled, matching the
            // rule in mChangeListener.
            if (activeCount >= SettingsUtils.CONN_MAX) {
                connPref.setEnabled(cnx.active);
            }
            // State lives in the Connection records, so nothing is written to shared preferences.
            connPref.setPersistent(false);
            connPref.setOnPreferenceChangeListener(mChangeListener);
            screen.addPreference(connPref);
        }

        Preference addPref = new Preference(ctx);
        addPref.setTitle(getString(R.string.pref_add_connection_title));
        addPref.setKey(KEY_ADD);
        addPref.setOnPreferenceClickListener(mClickListener);
        addPref.setPersistent(false);
        screen.addPreference(addPref);

        Preference importPref = new Preference(ctx);
        importPref.setTitle(getString(R.string.import_grove));
        importPref.setKey(KEY_IMPORT);
        importPref.setOnPreferenceClickListener(mClickListener);
        importPref.setPersistent(false);
        screen.addPreference(importPref);

        Preference exportPref = new Preference(ctx);
        exportPref.setTitle(getString(R.string.export_grove));
        exportPref.setKey(KEY_EXPORT);
        exportPref.setOnPreferenceClickListener(mClickListener);
        exportPref.setPersistent(false);
        screen.addPreference(exportPref);

        PreferenceScreen manager = getPreferenceManager().createPreferenceScreen(ctx);
        manager.setFragment(PreferenceFragmentConnectionManager.class.getName());
        manager.setTitle(getString(R.string.pref_connection_manager_title));
        manager.setPersistent(false);
        screen.addPreference(manager);

        PreferenceScreen delScreen = getPreferenceManager().createPreferenceScreen(ctx);
        delScreen.setFragment(PreferenceFragmentDeleteMultiple.class.getName());
        delScreen.setTitle(getString(R.string.delete_multiple));
        delScreen.setPersistent(false);
        // Bulk delete is disabled when there are no connections.
        delScreen.setEnabled(connections.size() > 0);
        screen.addPreference(delScreen);

        Preference help = new Preference(ctx);
        help.setTitle(getString(R.string.watch_video_tutorial));
        help.setKey(KEY_TUTORIAL);
        help.setOnPreferenceClickListener(mClickListener);
        help.setPersistent(false);
        screen.addPreference(help);
    }
}
