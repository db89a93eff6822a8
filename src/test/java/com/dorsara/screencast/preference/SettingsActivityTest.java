/*
 * Robolectric tests for the settings activity: in one pane, a root list of headers opens each
 * screen and Up returns to it; under sw600dp, a navigation panel sits beside the detail pane. The
 * tests store preferences, open screens by clicking rows by position through click(), and check
 * summaries, started intents, dialogs and the activity result. shown() runs idle() first, so
 * fragment transactions started by a click have committed before the check.
 */
package com.dorsara.screencast.preference;

import static com.dorsara.screencast.CastRig.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import com.dorsara.screencast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    /**
     * Returns a plain Fragment because the two-pane test also checks screens by class.
     */
    private Fragment shown() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /**
     * Assumes the shown fragment is a PreferenceFragmentCompat; any other fragment throws
     * ClassCastException.
     */
    private void click(int row) {
        ((PreferenceFragmentCompat) shown()).getPreferenceScreen().getPreference(row).performClick();
    }

    @Test
    public void onePaneHeadersOpenScreensAndUpPopsThenFinishes() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Class<?>[] screens = {PreferenceFragmentConnection.class, PreferenceFragmentVideo.class,
                PreferenceFragmentAudio.class, PreferenceFragmentRecord.class, PreferenceFragmentSupport.class};
        for (int i = 0; i < screens.length; i++) {
            assertTrue(shown() instanceof PreferenceFragmentRoot);
            click(i);
            assertEquals(screens[i], shown().getClass());
            assertTrue(activity.onSupportNavigateUp());
        }
        assertTrue(shown() instanceof PreferenceFragmentRoot);
        activity.onSupportNavigateUp();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesPanelSwitchesScreensAndBackFinishesAtLastEntry() {
        // The wide layout starts with the connections screen already in the detail pane.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shown() instanceof PreferenceFragmentConnection);
        ViewGroup panel = activity.findViewById(R.id.navigation_list);
        // Panel child 2 opens the video screen, and child 0 returns to connections.
        panel.getChildAt(2).performClick();
        assertTrue(shown() instanceof PreferenceFragmentVideo);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        panel.getChildAt(0).performClick();
        click(0);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        // The add row opens the tablet variant of the wizard in this layout.
        assertEquals(ConnectionWizardTablet.class.getName(), wizard.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ConnectionWizardTablet.class, wizard).setup().get().binding);
        click(3);
        assertTrue(shown() instanceof PreferenceFragmentConnectionManager);
        activity.onSupportNavigateUp();
        assertTrue(shown() instanceof PreferenceFragmentConnection);
        activity.onBackPressed();
        // Back from the connections screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    private void open(int header) {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(header);
    }

    /**
     * Preferences are found by the key string from resources, not by position.
     */
    private CharSequence summary(int key) {
        return ((PreferenceFragmentCompat) shown()).findPreference(activity.getString(key)).getSummary();
    }

    @Test
    public void screensShowStoredValues() {
        // apply() updates the in-memory values at once, so the screens read them without waiting
        // for the disk write.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("size", "1080").putString("bitrate", "3500").putString("adaptive_bitrate", "1")
                .putString("sample_rate", "48000").putString("preferred_mic", "mic")
                .putString("record_duration", "10").apply();
        open(1);
        assertEquals("1920×1080", summary(R.string.size_key));
        assertEquals("3500 kbps", summary(R.string.bitrate_key));
        assertEquals(activity.getString(R.string.adaptive_bitrate_mode1_info), summary(R.string.adaptive_bitrate_key));
        // The video codec and audio rows are left unset here, so their summaries show their
        // defaults.
        assertEquals("AVC (H.264)", summary(R.string.video_codec_key));
        activity.onSupportNavigateUp();
        click(2);
        assertEquals("48 kHz", summary(R.string.sample_rate_key));
        assertEquals("Microphone", summary(R.string.sound_key));
        assertEquals("Microphone", summary(R.string.preferred_mic_key));
        assertEquals("Auto", summary(R.string.pref_audio_bitrate_key));
        activity.onSupportNavigateUp();
        click(3);
        assertEquals("10 minutes", summary(R.string.record_duration_key));
        // With no folder chosen, the default path is the same one the MediaStore recording test
        // expects.
        assertEquals("DCIM/LarixScreencaster", summary(R.string.pref_custom_dir_key));
    }

    @Test
    public void safSwitchPicksFolderAndStoresTree() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Row 3 opens the record screen, and its row 2 is the checkbox that picks a document tree.
        click(3);
        click(2);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        String tree = "content://com.android.externalstorage.documents/tree/primary%3ACasts";
        // Pausing and resuming around the result mirrors the activity being covered by the folder
        // picker.
        controller.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        controller.resume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(tree, sp.getString("saf_uri", null));
        assertEquals(tree, summary(R.string.pref_custom_dir_key));
        click(2);
        // Clicking the checkbox again removes the stored tree and leaves it unchecked.
        assertNull(sp.getString("saf_uri", null));
        assertFalse(((CheckBoxPreference) ((PreferenceFragmentCompat) shown()).getPreferenceScreen().getPreference(2)).isChecked());
    }

    @Test
    public void helpResetsAboutAndDocs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored value that the reset must remove.
        sp.edit().putString("bitrate", "100").apply();
        // Root row 5 opens the about dialog directly instead of a screen.
        open(5);
        assertEquals("Version 1.0.34", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // On the support screen, row 0 opens the documentation link, row 2 the about dialog and
        // row 1 the reset confirmation.
        click(4);
        click(0);
        assertEquals("https://example.com/docs", shadowOf(activity).getNextStartedActivity().getDataString());
        click(2);
        idle();
        assertEquals("Version 1.0.34", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
        click(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sp.contains("bitrate"));
        // After resetting, the activity reports RESULT_QUIT and finishes.
        assertEquals(SettingsActivity.RESULT_QUIT, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
