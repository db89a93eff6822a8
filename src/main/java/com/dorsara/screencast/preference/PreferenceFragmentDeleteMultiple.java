/*
 * Lets the user tick any number of saved connections and delete them together. loadConnections
 * builds the screen from storage: one non-persistent checkbox per connection, keyed by its record
 * id, then a mark-all item and a delete item; it also resets both counters. The change listener
 * keeps mCheckedNum in step with user taps. The click listener handles mark-all and the confirmed
 * delete, and setMarkTitle flips the mark item's label whenever the checked count equals the
 * total. After a delete the screen is rebuilt from storage, and an empty store pops this fragment
 * off the back stack.
 */
package com.dorsara.screencast.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.screencast.Connection;
import com.dorsara.screencast.R;

import java.util.List;

public final class PreferenceFragmentDeleteMultiple extends PreferenceFragmentBase {

    private final static String KEY_MARK = "mark_connections";
    private final static String KEY_DELETE = "delete_connections";

    /**
     * Number of connection checkboxes currently ticked; the listeners keep it up to date instead
     * of recounting, and loadConnections resets it to 0.
     */
    private long mCheckedNum;
    /**
     * Total number of connection rows shown, taken from the size of the loaded list.
     */
    private long mConnNum;

    /**
     * Runs only on user taps: adds 1 when a box becomes checked and subtracts 1 when it is
     * cleared, e.g. with 1 of 3 checked, ticking another makes it 2.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        if (null == preference.getKey()) {
            return false;
        }
        mCheckedNum += ((Boolean) newValue) ? 1 : -1;
        setMarkTitle();
        return true;
    };

    private final Preference.OnPreferenceClickListener mClickListener = preference -> {
        final String key = preference.getKey();
        if (KEY_DELETE.equals(key)) {
            final Context ctx = getCtx();
            if (ctx == null) {
                return false;
            }

            // With nothing checked, no confirmation dialog is shown and nothing is deleted.
            if (0 < mCheckedNum) {
                showDialog(new AlertDialog.Builder(ctx)
                        .setTitle(R.string.delete_connections_cnf_title)
                        .setMessage(R.string.delete_connections_cnf_text)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // Walks the whole screen but acts only on checkbox items, so the plain
                            // mark and delete items are skipped; each checked key is parsed back
                            // into the record id it was built from.
                            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                                Preference item = getPreferenceScreen().getPreference(i);
                                if (item instanceof CheckBoxPreference) {
                                    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) item;
                                    if (checkBoxPreference.isChecked()) {
                                        Connection.findById(Connection.class, Long.parseLong(checkBoxPreference.getKey())).delete();
                                    }
                                }
                            }
                            // Rebuilds the rows and resets both counters, because the deleted rows
                            // no longer exist.
                            loadConnections();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true));
            }
        } else if (KEY_MARK.equals(key)) {
            // Marks all unless every box is already checked, in which case it clears all: with 3
            // connections and 2 checked it marks all; with 3 of 3 checked it unmarks all.
            boolean markAll = mCheckedNum != mConnNum;
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference item = getPreferenceScreen().getPreference(i);
                if (item instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBoxPreference = (CheckBoxPreference) item;
                    checkBoxPreference.setChecked(markAll);
                }
            }
            // setChecked does not invoke the change listener, so the count is set directly to
            // match the boxes.
            mCheckedNum = markAll ? mConnNum : 0;
            setMarkTitle();
        }
        return false;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // An empty base screen; loadConnections fills it in code.
        addPreferencesFromResource(R.xml.pref_dummy);
        loadConnections();
    }

    private void loadConnections() {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        final PreferenceScreen root = getPreferenceScreen();
        // Clears earlier rows so that a reload after a delete does not duplicate items.
        root.removeAll();

        // Loads all connections sorted by name, ascending.
        List<Connection> list = Connection.find(Connection.class, null, null, null, "name ASC", null);
        // With no connections left, leaves this screen at once instead of showing only the mark
        // and delete items.
        if (0 == list.size()) {
            FragmentActivity activity = getActivity();
            if (null != activity) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
            return;
        }
        for (Connection conn : list) {
            CheckBoxPreference connItem = new CheckBoxPreference(ctx);
            connItem.setTitle(conn.name);
            // The delete step parses this id string back to look up the record.
            connItem.setKey(Long.toString(conn.getId()));
            connItem.setSummary(conn.url);
            connItem.setChecked(false);
            // Check state lives only on screen and is never written to shared preferences.
            connItem.setPersistent(false);
            connItem.setOnPreferenceChangeListener(mChangeListener);
            root.addPreference(connItem);
        }

        Preference markItem = new Preference(ctx);
        markItem.setTitle(getString(R.string.mark_all));
        markItem.setKey(KEY_MARK);
        markItem.setOnPreferenceClickListener(mClickListener);
        markItem.setPersistent(false);
        root.addPreference(markItem);

        Preference deleteItem = new Preference(ctx);
        deleteItem.setTitle(getString(R.string.delete));
        deleteItem.setKey(KEY_DELETE);
        deleteItem.setOnPreferenceClickListener(mClickListener);
        deleteItem.setPersistent(false);
        root.addPreference(deleteItem);

        // Set after the rows exist, so the screen starts consistent: the total comes from the list
        // and nothing is checked.
        mConnNum = list.size();
        mCheckedNum = 0;
    }

    private void setMarkTitle() {
        Preference preference = getPreferenceScreen().findPreference(KEY_MARK);
        if (null != preference) {
            // The label reads unmark-all only while every row is checked, matching what the mark
            // click will do next.
            preference.setTitle(mCheckedNum == mConnNum ? R.string.unmark_all : R.string.mark_all);
        }
    }

    @Override
    protected @StringRes int getTitleRes() {
        return R.string.pref_activity_header_connection_manager;
    }

}
