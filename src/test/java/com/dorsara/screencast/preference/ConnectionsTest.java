/*
 * Robolectric tests for the connection screens: the list where saved connections are switched on
 * and off, the wizard that adds one, the editor reached by long press or through the manager, and
 * multi-delete. Connections are saved with conn() before the activity opens; the tests then click
 * preferences by position and read the stored Connection back with load() to check what was kept.
 * Every UI helper runs idle() first, so clicks, fragment transactions and dialogs have settled.
 * Row positions depend on how many connections exist: with n saved, the add row is at n, the
 * manager at n + 3 and multi-delete at n + 4.
 */
package com.dorsara.screencast.preference;

import static com.dorsara.screencast.CastRig.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorsara.screencast.Connection;
import com.dorsara.screencast.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private SettingsActivity activity;

    /**
     * Saved at once, so the row exists when the screen loads.
     */
    private static Connection conn(String name, String url, boolean active) {
        Connection c = new Connection(name, url);
        c.active = active;
        c.save();
        return c;
    }

    private PreferenceFragmentCompat shown() {
        idle();
        // Returns whichever fragment currently fills the settings container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private Preference row(int i) {
        // Rows are addressed by position, not key, so adding or reordering preferences shifts
        // every index used below.
        return shown().getPreferenceScreen().getPreference(i);
    }

    private void openConnections() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first root header opens the connections screen.
        row(0).performClick();
    }

    private static AlertDialog dialog() {
        idle();
        // Casts the newest dialog; any other kind of dialog raises ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Types into android.R.id.edit, the text field of the preference's edit dialog, then confirms.
     */
    private void edit(String key, String text) {
        shown().findPreference(key).performClick();
        ((EditText) dialog().findViewById(android.R.id.edit)).setText(text);
        yes();
    }

    private static Connection load(Connection c) {
        // Reads a fresh copy from the store by id; null once the connection is deleted.
        return Connection.findById(Connection.class, c.getId());
    }

    @Test
    public void fourthActiveIsRefused() {
        Connection a = conn("a", "rtmp://h/app/a", true);
        conn("b", "rtmp://h/app/b", true);
        Connection c = conn("c", "rtmp://h/app/c", false);
        Connection d = conn("d", "rtmp://h/app/d", false);
        // With a and b active, clicking c makes the third active connection, and d's row is
        // disabled; androidx ignores performClick on a disabled preference, so d stays off.
        // Reopening the screen keeps it disabled, and turning a off enables it again.
        openConnections();
        row(2).performClick();
        assertTrue(load(c).active);
        assertFalse(row(3).isEnabled());
        row(3).performClick();
        assertFalse(load(d).active);
        activity.onSupportNavigateUp();
        row(0).performClick();
        assertFalse(row(3).isEnabled());
        row(0).performClick();
        assertFalse(load(a).active);
        assertTrue(row(3).isEnabled());
    }

    /**
     * idle() lets work posted by the URL change run before the test touches other fields.
     */
    private ConnectionWizard wizard(Intent intent, String url) {
        ConnectionWizard w = Robolectric.buildActivity(ConnectionWizard.class, intent).setup().get();
        w.binding.connUri.setText(url);
        idle();
        return w;
    }

    private static void save(ConnectionWizard w) {
        w.binding.saveButton.performClick();
        idle();
    }

    @Test
    public void addRowOpensWizardThatSavesRtmp() {
        openConnections();
        // With no connections saved, row 0 is the add row.
        row(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionWizard.class.getName(), intent.getComponent().getClassName());
        ConnectionWizard w = wizard(intent, "rtmp://example.com/live/key");
        w.binding.cdnSpinner.setSelection(1);
        w.binding.connUsername.setText("user");
        w.binding.connPassword.setText("secret");
        idle();
        save(w);
        assertTrue(w.isFinishing());
        Connection c = Connection.first(Connection.class);
        // The name comes from the URL's host.
        assertEquals("example.com", c.name);
        assertEquals("rtmp://example.com/live/key", c.url);
        assertEquals("user", c.username);
        assertEquals("secret", c.password);
        assertEquals(3, c.auth);
        assertTrue(c.active);
    }

    @Test
    public void wizardSavesSrtAndRistOptions() {
        ConnectionWizard w = wizard(new Intent(), "srt://h:9000?x=1");
        w.binding.pbkeylenSpinner.setSelection(2);
        w.binding.latencySpinner.setSelection(3);
        w.binding.connPassphrase.setText("0123456789");
        w.binding.connMaxbw.setText("5000");
        w.binding.connStreamid.setText("sid");
        idle();
        save(w);
        Connection s = Connection.first(Connection.class);
        // The query part "?x=1" is dropped from the stored URL.
        assertEquals("srt://h:9000", s.url);
        assertEquals("0123456789", s.passphrase);
        // Spinner positions are stored as option values: position 2 gives 32 and latency position
        // 3 gives 500.
        assertEquals(32, s.pbkeylen);
        assertEquals(500, s.latency);
        assertEquals(5000, s.maxbw);
        assertEquals("sid", s.streamid);
        w = wizard(new Intent(), "rist://h:5000");
        w.binding.ristprofileSpinner.setSelection(0);
        idle();
        save(w);
        Connection r = Connection.last(Connection.class);
        assertEquals(0, r.ristProfile);
        // This second connection is saved inactive.
        assertFalse(r.active);
    }

    @Test
    public void wizardRejectionsShowToastAndSaveNothing() {
        // Each case holds a URL, a login or null, and the expected toast; "short" is typed as the
        // passphrase every time but only the srt case checks it.
        String[][] cases = {{"", null, "Enter a URL"}, {"rtmp://h/app", null,
                "The URL needs an application and a stream name: rtmp://host/app/stream"},
                {"rtsp://h/s", "user", "Enter both the login and the password"},
                {"srt://h:9000", null, "The passphrase needs at least 10 characters"}};
        for (String[] c : cases) {
            ConnectionWizard w = wizard(new Intent(), c[0]);
            if (c[1] != null) w.binding.connUsername.setText(c[1]);
            w.binding.connPassphrase.setText("short");
            save(w);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertFalse(w.isFinishing());
        }
        // No rejected case saves anything.
        assertEquals(0, Connection.count(Connection.class));
    }

    private void longPress(int position) {
        // Throws NullPointerException when that position has no laid-out view holder.
        shown().getListView().findViewHolderForAdapterPosition(position).itemView.performLongClick();
    }

    @Test
    public void longPressEditsAndDeletesConnection() {
        Connection c = conn("a", "rtmp://h/app/a", true);
        c.auth = 3;
        c.username = "u";
        c.password = "p";
        c.save();
        openConnections();
        longPress(0);
        assertTrue(shown() instanceof PreferenceFragmentConnectionEditor);
        // The name " b " is stored trimmed as "b".
        edit("name", " b ");
        edit("username", "u2");
        // A connection that has a login refuses an empty password here and keeps "p".
        edit("password", "");
        assertEquals("To use a login and password, add the connection again with an authentication type",
                ShadowToast.getTextOfLatestToast());
        edit("url", "rtmp://h2/app/b");
        c = load(c);
        assertEquals("b", c.name);
        assertEquals("u2", c.username);
        assertEquals("p", c.password);
        assertEquals("rtmp://h2/app/b", c.url);
        shown().findPreference("delete").performClick();
        yes();
        // Confirming delete removes the row and returns to the list, whose first row is no longer
        // a connection checkbox once none remain.
        assertNull(load(c));
        assertTrue(shown() instanceof PreferenceFragmentConnection);
        assertFalse(row(0) instanceof CheckBoxPreference);
    }

    @Test
    public void editorFromManagerAppliesSrtAndRistRules() {
        Connection r = conn("r", "rist://h:5000", false);
        Connection s = conn("s", "srt://h:9000", false);
        openConnections();
        // With two connections row 5 opens the manager, which lists r then s.
        row(5).performClick();
        row(1).performClick();
        assertTrue(shown() instanceof PreferenceFragmentConnectionEditor);
        edit("passphrase", "short");
        assertEquals("The passphrase needs at least 10 characters", ShadowToast.getTextOfLatestToast());
        // The short passphrase is refused, so nothing is stored.
        assertNull(load(s).passphrase);
        edit("passphrase", "0123456789");
        edit("maxbw", "-5");
        edit("latency", "120");
        edit("latency", "");
        edit("streamid", "id");
        s = load(s);
        assertEquals("0123456789", s.passphrase);
        // A negative maxbw is stored as 0, and an empty latency as 0, replacing the 120 entered
        // just before.
        assertEquals(0, s.maxbw);
        assertEquals(0, s.latency);
        assertEquals("id", s.streamid);
        activity.onSupportNavigateUp();
        row(0).performClick();
        shown().findPreference("rist_profile").performClick();
        // Picks the first option in the profile list, stored as 0 and shown as "Simple".
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, load(r).ristProfile);
        assertEquals("Simple", shown().findPreference("rist_profile").getSummary());
    }

    @Test
    public void deleteMultipleMarksAndDeletesChecked() {
        conn("a", "rtmp://h/app/a", false);
        conn("b", "rtmp://h/app/b", false);
        Connection c = conn("c", "rtmp://h/app/c", false);
        openConnections();
        // With three connections saved, row 7 opens multi-delete, where rows 0 to 2 are the
        // connections, row 3 toggles marking all, and row 4 deletes what is checked after
        // confirmation.
        row(7).performClick();
        assertTrue(shown() instanceof PreferenceFragmentDeleteMultiple);
        row(3).performClick();
        assertEquals("Unmark all", row(3).getTitle());
        assertTrue(((CheckBoxPreference) row(2)).isChecked());
        row(3).performClick();
        assertEquals("Mark all", row(3).getTitle());
        row(0).performClick();
        row(1).performClick();
        row(4).performClick();
        yes();
        assertEquals(1, Connection.count(Connection.class));
        assertNotNull(load(c));
        assertEquals("c", row(0).getTitle());
    }
}
