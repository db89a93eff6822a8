/*
 * Drives the export and import of settings links through the real settings screens. setUp stores a
 * fixed set of preferences and two saved connections. The helpers open Settings → Connections,
 * click rows by their title, toggle items in the export list, read its link and QR image, type a
 * link into the import dialog and confirm it. The tests check which rows the export offers and
 * which it checks by default, that the link and QR follow the checks and that the layout keeps
 * room on a phone. They also check that an exported link rebuilds identical connections and
 * preferences after both are wiped, and how import handles names, rewrites, bad values and
 * malformed links.
 */
package com.dorsara.screencast;

import static com.dorsara.screencast.CastRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dorsara.screencast.preference.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private Context ctx;
    private SharedPreferences sp;
    private ExportGroveActivity export;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the values are stored before any activity reads them.
        // The export later turns size 1080 into a resolution, audio_bitrate into kilobits, and
        // mp4rec into on or off.
        sp.edit().putString("size", "1080").putBoolean("rotate", true).putString("fps", "60")
                .putString("bitrate", "4000").putString("video_codec", "video/avc")
                .putString("adaptive_bitrate", "1").putString("channel_count", "1")
                .putString("sample_rate", "48000").putString("audio_bitrate", "128000")
                .putBoolean("mp4rec", true).putString("record_duration", "10").commit();
        // A is the only active connection. The round-trip test compares every field of A and B, so
        // the space in A's password, and the & and + in B's passphrase, must survive the link's
        // encoding.
        Connection a = new Connection("A cam", "rtmp://h/app/s");
        a.active = true;
        a.username = "u";
        a.password = "p w";
        a.auth = 3;
        a.save();
        Connection b = new Connection("B srt", "srt://h:9000");
        b.latency = 500;
        b.maxbw = 1000;
        b.passphrase = "0123456789&+";
        b.pbkeylen = 24;
        b.streamid = "#!::r=x";
        b.save();
    }

    /** Opens Settings → Connections and clicks the row titled title. */
    private SettingsActivity clickConnectionsRow(int title) {
        // Kept in a field because importRules goes back to this settings screen after an import.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.string.pref_fragment_header_connection);
        click(settings, title);
        return settings;
    }

    private static PreferenceFragmentCompat shown(SettingsActivity act) {
        // Runs the fragment transactions and dialogs posted by earlier clicks before the current
        // fragment is read from the settings container.
        idle();
        return (PreferenceFragmentCompat) act.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private void click(SettingsActivity act, int title) {
        PreferenceScreen s = shown(act).getPreferenceScreen();
        for (int i = 0; i < s.getPreferenceCount(); i++) {
            Preference p = s.getPreference(i);
            // Titles are CharSequence, so the string resource is compared through contentEquals.
            // Every preference with a matching title is clicked.
            if (ctx.getString(title).contentEquals(p.getTitle())) p.performClick();
        }
        idle();
    }

    private ListView openExport() {
        // Robolectric only records the activity that the export row starts, so the test builds
        // ExportGroveActivity itself from that Intent. Each call replaces the export field with a
        // new activity.
        Intent intent = shadowOf(clickConnectionsRow(R.string.export_grove)).getNextStartedActivity();
        export = Robolectric.buildActivity(ExportGroveActivity.class, intent).setup().get();
        idle();
        return export.findViewById(R.id.items_table);
    }

    private void clickItem(ListView list, int pos) {
        // setSelection scrolls the row into view so it has a child view. The child index is the
        // position minus the first visible one: for position 5 with row 2 first visible, that is
        // child 3.
        list.setSelection(pos);
        idle();
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
    }

    private String link() {
        return ((TextView) export.findViewById(R.id.link_text)).getText().toString();
    }

    private Bitmap qr() {
        return ((BitmapDrawable) ((ImageView) export.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
    }

    /** Exports the three setting rows and both connections. */
    private String exportAll() {
        ListView list = openExport();
        // Rows 0 to 2 are the settings rows and row 4 is connection B. Row 3, the active
        // connection A, is checked from the start and is left alone.
        for (int pos : new int[]{0, 1, 2, 4}) clickItem(list, pos);
        return link();
    }

    private Dialog importLink(String url) {
        clickConnectionsRow(R.string.import_grove);
        // The import row opens a dialog with a URL field, and the positive button submits it. The
        // latest dialog after that is either the confirmation or the failure message.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editUrl)).setText(url);
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String confirm(Dialog d) {
        // The text is read before OK is pressed, because the report that follows becomes the
        // latest dialog.
        String msg = message(d);
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        return msg;
    }

    private static String dump() {
        StringBuilder b = new StringBuilder();
        // Each connection's fields are joined in name order, so that one string comparison covers
        // the whole table.
        for (Connection c : Connection.find(Connection.class, null, null, null, "name", null)) {
            b.append(Arrays.asList(c.name, c.url, c.username, c.password, c.active, c.auth,
                    c.latency, c.maxbw, c.passphrase, c.pbkeylen, c.streamid, c.ristProfile));
        }
        return b.toString();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void exportListsRowsAndFollowsChecks() {
        // A third, inactive connection with a long URL and credentials makes the link long enough
        // to test the layout.
        Connection c = new Connection("C rtmps", "rtmps://live.example.com:443/application/stream-key-0123456789");
        c.username = "publisher";
        c.password = "a long secret password";
        c.auth = 1;
        c.save();
        // Laying out the QR view must not run the activity's resume step again.
        int[] resumed = {0};
        ((Application) ctx).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                        (proxy, m, args) -> resumed[0] += m.getName().equals("onActivityResumed")
                                && args[0] instanceof ExportGroveActivity ? 1 : 0));
        // Robolectric's setup() resumes the new activity once. The proxy registered above counts
        // these resumes; callbacks of any other kind add 0.
        ListView list = openExport();
        // Three settings rows plus connections A, B and C make 6 rows.
        assertEquals(6, list.getCount());
        assertEquals("B srt", list.getItemAtPosition(4));
        // Only the active connection A is checked by default, so the first link names A alone.
        assertTrue(list.isItemChecked(3));
        assertFalse(list.isItemChecked(0) || list.isItemChecked(4));
        assertEquals(Arrays.asList("A cam"), Uri.parse(link()).getQueryParameters("conn[][name]"));
        // Kept for comparison: once more rows are checked, the QR image must change.
        Bitmap qr = qr();

        exportAll();
        // Row 5 is connection C.
        clickItem(export.findViewById(R.id.items_table), 5);
        Uri uri = Uri.parse(link());
        assertEquals(Arrays.asList("A cam", "B srt", "C rtmps"), uri.getQueryParameters("conn[][name]"));
        // One resume comes from each of the two openExport calls. A third would mean that laying
        // out the QR image had resumed the activity again.
        assertEquals(2, resumed[0]);
        // On a phone the link text keeps at most its maxLines, so the QR stays scannable and
        // rows stay visible. Robolectric's default graphics lay text on one line: the lines it
        // may still take are reckoned out of the QR's and the list's equal shares.
        ListView items = export.findViewById(R.id.items_table);
        TextView text = export.findViewById(R.id.link_text);
        assertTrue(text.getMaxLines() > 0);
        // Example: with 4 max lines, 1 line used and a line height of 20 px, lost is 3 × 20 / 2 =
        // 30 px for the QR and for the list each. At mdpi 1 dp is 1 px, so the QR must keep 30 px
        // above 120, a third of the 360 dp width.
        int lost = (text.getMaxLines() - text.getLineCount()) * text.getLineHeight() / 2;
        assertTrue(export.findViewById(R.id.qr_image).getHeight() - lost >= 360 / 3);
        assertTrue(items.getHeight() - lost >= 3 * items.getChildAt(0).getHeight());
        // The stored values come back in the link's own units: 1080 as 1920x1080, 128000 as 128,
        // and true as on.
        assertEquals("1920x1080", uri.getQueryParameter("enc[vid][res]"));
        assertEquals("128", uri.getQueryParameter("enc[aud][bitrate]"));
        assertEquals("on", uri.getQueryParameter("enc[record][enable]"));
        assertFalse(qr.sameAs(qr()));

        // Copy and share must both carry exactly the link text that is shown: as the clipboard's
        // first item, and as the EXTRA_TEXT of an ACTION_SEND wrapped in a chooser.
        export.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link(), cm.getPrimaryClip().getItemAt(0).getText().toString());
        export.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importedLinkRecreatesConnectionsAndSettings() {
        // Everything is exported and snapshotted, then both the table and the preferences are
        // wiped, so that the import alone has to rebuild them.
        String link = exportAll();
        String conns = dump();
        Object prefs = sp.getAll();
        Connection.deleteAll(Connection.class);
        sp.edit().clear().commit();

        // The confirmation lists each connection with its URL, and each settings group. After OK,
        // the report names the added connections.
        String ask = confirm(importLink(link));
        assertTrue(ask, ask.contains("Connection B srt: srt://h:9000") && ask.contains("Recording settings"));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("Connection added: A cam"));
        assertEquals(conns, dump());
        // Map equality also compares value types, so a boolean that came back as the string true
        // would fail here.
        assertEquals(prefs, sp.getAll());

        String failed = ctx.getString(R.string.settings_import_failed);
        // A link with another scheme, and one with an unknown parameter x, both fail at once,
        // without a confirmation step.
        assertEquals(failed, message(importLink("https://example.com/set/v1?enc[vid][fps]=30")));
        assertEquals(failed, message(importLink("larix://set/v1?conn[][url]=rtmp://h/a/s&x=1")));
    }

    @Test
    public void importRules() {
        // The id is kept to show that replacing A updates the same row.
        Long id = Connection.find(Connection.class, "name = ?", "A cam").get(0).getId();
        // Each conn[][url] opens a new entry. A has rewrite on and so is replaced, B without
        // rewrite is added beside the old B, and the nameless entry adds nothing. fps=x and
        // bitrate=k are skipped while the other values in their groups apply.
        confirm(importLink("larix://set/v1?conn[][url]=rist://h:5000&conn[][name]=A%20cam"
                + "&conn[][rewrite]=on&conn[][ristProfile]=advanced&conn[][url]=rtmp://g/a/s"
                + "&conn[][name]=B%20srt&conn[][target]=lime&conn[][url]=srt://nameless:1"
                + "&enc[vid][format]=hevc&enc[vid][orientation]=horizontal&enc[vid][fps]=x"
                + "&enc[aud][bitrate]=k&enc[record][enable]=off"));
        assertEquals("Connection replaced: A cam\nConnection added: B srt\nVideo settings imported"
                + "\nRecording settings imported", message(ShadowDialog.getLatestDialog()));
        Connection a = Connection.findById(Connection.class, id);
        // The rewrite takes no field from the old A: username u is gone, and the profile named
        // advanced is stored as 0.
        assertEquals(Arrays.asList("rist://h:5000", 0, true, null),
                Arrays.asList(a.url, a.ristProfile, a.active, a.username));
        // Long-pressing the first row of the connections list opens the editor, whose RIST profile
        // summary shows Simple for the stored 0.
        shown(settings).getListView().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("Simple", shown(settings).findPreference("rist_profile").getSummary());
        // Of the two rows named B srt in id order, index 1 is the one just imported. It got auth 1
        // and is not active.
        Connection b = Connection.find(Connection.class, "name = ?", new String[]{"B srt"}, null, "id", null).get(1);
        assertEquals(Arrays.asList("rtmp://g/a/s", 1, false), Arrays.asList(b.url, b.auth, b.active));
        assertEquals(3, Connection.count(Connection.class));
        // orientation=horizontal turned rotate off and record off turned mp4rec off, while the
        // invalid fps and audio bitrate left 60 and 128000 in place.
        assertEquals(Arrays.asList("video/hevc", false, "60", "128000", false),
                Arrays.asList(sp.getString("video_codec", null), sp.getBoolean("rotate", true),
                        sp.getString("fps", null), sp.getString("audio_bitrate", null), sp.getBoolean("mp4rec", true)));

        confirm(importLink("larix://set/v1?conn[][url]=rist://h:5000&conn[][name]=A%20cam"
                + "&conn[][rewrite]=on&conn[][ristProfile]=main"));
        // Rewriting A again with profile main stores 1.
        assertEquals(1, Connection.findById(Connection.class, id).ristProfile);

        String failed = ctx.getString(R.string.settings_import_failed);
        // A key used both as a plain value and as a group, and an unclosed bracket, each fail
        // before confirmation. A link whose only value is invalid reaches confirmation but still
        // reports failure.
        assertEquals(failed, message(importLink("larix://set/v1?enc=1&enc[vid][fps]=30")));
        assertEquals(failed, message(importLink("larix://set/v1?enc[vid][fps=30")));
        confirm(importLink("larix://set/v1?enc[vid][fps]=x"));
        assertEquals(failed, message(ShadowDialog.getLatestDialog()));
    }
}
