/*
 * Hosts the settings fragments in one pane, or in two panes where a resource flag says so. In
 * two-pane mode the main pane holds one back-stack entry, the connection screen at start, and the
 * navigation panel calls goTo to swap it for the chosen screen. Up and back navigation then finish
 * the activity rather than exposing the root fragment underneath. The activity also launches the
 * system folder picker for recordings and stores the granted tree URI for PreferenceFragmentRecord
 * to read.
 */
package com.dorsara.screencast.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.dorsara.screencast.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SettingsActivity extends AppCompatActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Only the array's length is used, by the navigation panel; its values match the section
     * constants below.
     */
    public static final int[] HEADERS = new int[]{
            0, 1, 2, 3, 4
    };

    /**
     * Maps each section constant to its title string. The constants are compile-time values, so
     * using them before their declaration is fine during static initialisation.
     */
    public static final Map<Integer, Integer> HEADERS_MAP = createHeadersMap();

    private static Map<Integer, Integer> createHeadersMap() {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(CONNECTIONS, R.string.pref_fragment_header_connection);
        map.put(VIDEO, R.string.pref_fragment_header_video);
        map.put(AUDIO, R.string.pref_fragment_header_audio);
        map.put(RECORDING, R.string.pref_fragment_header_mp4rec);
        map.put(HELP, R.string.pref_fragment_header_help_and_support);
        return Collections.unmodifiableMap(map);
    }

    public static final int CONNECTIONS = 0;
    public static final int VIDEO = 1;
    public static final int AUDIO = 2;
    public static final int RECORDING = 3;
    public static final int HELP = 4;

    public static final int RESULT_QUIT = 202;
    public static final int OPEN_SETTINGS = 201;
    /**
     * Request code that onActivityResult matches to recognise the folder picker's result.
     */
    private static final int CHOOSE_SAVE_FOLDER_SAF = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
        FragmentManager fm = getSupportFragmentManager();

        // Runs only on a fresh start; after recreation the fragment manager restores the fragments
        // itself.
        if (savedInstanceState == null) {
            // load the Root Panel
            fm.beginTransaction().replace(R.id.settings, new PreferenceFragmentRoot()).commit();

            /*
               Focus Connection settings when starting the app.
            */
            if (hasTwoPanes) {
                // Replaces the root fragment but stays on the back stack, so popping this entry
                // would bring the root back.
                fm.beginTransaction()
                        .replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null).commit();
            }
        } else {
            // A restored state with an empty back stack, e.g. a single-pane state restored into
            // the two-pane layout, still gets the connection screen.
            if (hasTwoPanes && fm.getBackStackEntryCount() == 0) {
                fm.beginTransaction()
                        .replace(R.id.settings, new PreferenceFragmentConnection())
                        .addToBackStack(null).commit();
            }
        }

        /*
           Setup navigation panel - the second pane
        */
        if (hasTwoPanes) {
            // The navigation panel is placed again on every creation.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_navigate, new SettingNavPanelFragment())
                    .commit();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        return getResources().getBoolean(R.bool.has_two_panes) ? onSupportNavigateUp_TwoPane() : onSupportNavigateUp_OnePane();
    }

    /**
     * Default implementation
     */
    private boolean onSupportNavigateUp_OnePane() {
        // Pops a screen if there is one; otherwise falls back to back handling and the default up
        // behaviour.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return true;
        } else {
            onBackPressed();
            return super.onSupportNavigateUp();
        }
    }

    /**
     * Support navigation for Settings with two panels
     * <p>
     * In the two panels layout the back stack always holds at least the first settings fragment.
     * <p>
     * When going "up", if we have more than one fragment in the back stack, we just pop back,
     * else we finish this activity.
     */
    private boolean onSupportNavigateUp_TwoPane() {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            return fm.popBackStackImmediate(); // pop back to the previous fragment
        }
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            // Popping the only entry would reveal the root fragment next to the navigation panel,
            // so the activity finishes instead.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    public void openFolderChooserDialogSAF() {
        // The picker's result arrives in onActivityResult under CHOOSE_SAVE_FOLDER_SAF.
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, CHOOSE_SAVE_FOLDER_SAF);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the stored URI untouched.
        if (requestCode == CHOOSE_SAVE_FOLDER_SAF && resultCode == Activity.RESULT_OK) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (data != null && data.getData() != null) {
                final Uri treeUri = data.getData();
                // Only the read and write grant bits of the result are kept for the persistable
                // grant.
                final int flags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // The URI is stored only if the grant succeeds; a refused grant shows a toast
                    // and clears any stored URI.
                    getContentResolver().takePersistableUriPermission(treeUri, flags);
                    sp.edit().putString(getString(R.string.saf_uri_key),
                            treeUri.toString()).apply();
                } catch (SecurityException e) {
                    Toast.makeText(this, R.string.saf_permission_failed,
                            Toast.LENGTH_LONG).show();
                    sp.edit().remove(getString(R.string.saf_uri_key)).apply();
                }
            } else {
                // An OK result that carries no URI clears the stored choice.
                sp.edit().remove(getString(R.string.saf_uri_key)).apply();
            }
        }
    }

    public void goTo(int itemPosition) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the first entry and everything above it, which empties the back stack; this needs
        // at least one entry, which two-pane onCreate adds. The pop and the following commit run
        // in order, leaving one entry: the chosen screen.
        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        Fragment selectedFragment = makeFragment(itemPosition);
        fm.beginTransaction().replace(R.id.settings, selectedFragment).addToBackStack(null).commit();
    }

    private Fragment makeFragment(int item) {
        switch (item) {
            case CONNECTIONS:
                return new PreferenceFragmentConnection();
            case VIDEO:
                return new PreferenceFragmentVideo();
            case AUDIO:
                return new PreferenceFragmentAudio();
            case RECORDING:
                return new PreferenceFragmentRecord();
            case HELP:
            default:
                // Any unknown position falls back to the support screen.
                return new PreferenceFragmentSupport();
        }
    }

}
