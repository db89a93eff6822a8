/*
 * Shows every stored connection, sorted by name, as an entry that opens the connection editor,
 * followed by an entry that opens the add-connection wizard and one for deleting several
 * connections at once. The list is rebuilt in onResume so that edits and deletions made elsewhere
 * show on return. Clicking a connection stores its id in DataHolder, where the editor reads it,
 * and lets the default navigation open the editor.
 */
package com.dorsara.screencast.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.screencast.Connection;
import com.dorsara.screencast.R;

import java.util.List;

public final class PreferenceFragmentConnectionManager extends PreferenceFragmentBase {
    private final String TAG = "ConnectionManager";

    private static final String KEY_ADD = "add_connection";

    public PreferenceFragmentConnectionManager() { /* Empty */ }

    @Override protected int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource only supplies a screen; onResume fills it.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();

        final PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps entries from being duplicated on each resume.
        screen.removeAll();

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final List<Connection> connections = Connection.find(Connection.class, null, null, null, "name ASC", null);
        for (final Connection connection : connections) {
            final PreferenceScreen prefScreen = getPreferenceManager().createPreferenceScreen(ctx);
            prefScreen.setFragment(PreferenceFragmentConnectionEditor.class.getName());
            prefScreen.setTitle(connection.name);
            // The key is the row id as a decimal string; the click listener hands it to the editor
            // through DataHolder.
            prefScreen.setKey(Long.toString(connection.getId()));
            prefScreen.setPersistent(false);
            prefScreen.setOnPreferenceClickListener(mClickListener);
            screen.addPreference(prefScreen);
        }

        final Preference addPref = new Preference(ctx);
        addPref.setTitle(getString(R.string.pref_add_connection_title));
        addPref.setKey(KEY_ADD);
        addPref.setOnPreferenceClickListener(mClickListener);
        addPref.setPersistent(false);
        screen.addPreference(addPref);

        final PreferenceScreen deleteMultiple = getPreferenceManager().createPreferenceScreen(ctx);
        deleteMultiple.setFragment(PreferenceFragmentDeleteMultiple.class.getName());
        deleteMultiple.setTitle(getString(R.string.delete_multiple));
        deleteMultiple.setPersistent(false);
        // Bulk delete is disabled while the list is empty.
        deleteMultiple.setEnabled(connections.size() > 0);
        screen.addPreference(deleteMultiple);
    }

    private final Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            String key = preference.getKey();
            if (key == null)
                return false;

            if (key.equals(KEY_ADD)) {
                openConnectionWizard();
                return true;
            }

            // Returning false lets the preference go on to open the fragment set with setFragment,
            // so the id must be stored before the editor reads it.
            DataHolder.getInstance().put(DataHolder.EDITED_CONNECTION, key);
            return false;
        }
    };
}
