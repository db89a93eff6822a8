/*
 * Runs MainActivity against the service from CastRig and a ServerSocket on a free local port. Each
 * test gets a freshly created service and a new socket, and addConnection saves an active RTMP
 * connection that points at that socket. The tests cover the launcher screen, Start needing an
 * active connection and consent, Stop and Exit closing the socket and leaving the foreground, the
 * quit result from settings, the shortcut buttons, rebinding after the activity returns, and how
 * the sound and rotate preferences change the permission order and the virtual display.
 */
package com.dorsara.screencast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.dorsara.screencast.preference.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<StreamerService> svc;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        // Bound first, so that every activity launched later binds to this service instance.
        svc = CastRig.bindService();
        // Port 0 lets the system pick a free port, which addConnection reads back.
        server = new ServerSocket(0);
    }

    @After
    public void tearDown() throws Exception {
        svc.destroy();
        server.close();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        CastRig.idle();
    }

    private void addConnection() {
        Connection c = new Connection("local", "rtmp://127.0.0.1:" + server.getLocalPort() + "/app/s");
        c.active = true;
        c.save();
    }

    // The server's end of the cast's connection
    private InputStream accept() throws Exception {
        Socket s = server.accept();
        // With the 5 s timeout, a read on a stalled stream throws instead of hanging the test.
        s.setSoTimeout(5000);
        return s.getInputStream();
    }

    /**
     * Returns only at end of stream, that is, once the cast has closed its side. If the socket
     * stays open and silent, the read timeout throws and the test fails.
     */
    private static void assertClosed(InputStream in) throws Exception {
        while (in.read(new byte[4096]) >= 0) ;
    }

    private static void assertIdle(MainActivity a) {
        assertTrue(a.mStart.isEnabled());
        assertFalse(a.mStop.isEnabled());
    }

    @Test
    public void startsOnMainScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = launch();
        // Counts the visible buttons among the siblings of Start. Every child is cast to TextView,
        // so a child of any other type would throw here.
        ViewGroup list = (ViewGroup) a.mStart.getParent();
        int buttons = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = (TextView) list.getChildAt(i);
            if (!v.isShown()) continue;
            if (v instanceof Button) {
                buttons++;
                System.out.println("button \"" + v.getText() + "\" " + (v.isEnabled() ? "enabled" : "disabled"));
            } else {
                System.out.println("message \"" + v.getText() + "\"");
            }
        }
        assertEquals(10, buttons);
        assertIdle(a);
    }

    @Test
    public void startCastsToActiveConnection() throws Exception {
        MainActivity none = launch();
        // Without any saved connection, Start only shows a toast and requests no consent.
        click(none, R.id.btnStart);
        assertEquals(app.getString(R.string.no_active_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivityForResult());

        addConnection();
        MainActivity a = CastRig.startCast();
        // At least one byte arriving shows that the cast connected and began to send.
        assertTrue(accept().read() >= 0);
        assertTrue(svc.get().isRunningForeground());
        assertFalse(a.mStart.isEnabled());
        assertTrue(a.mStop.isEnabled());
    }

    @Test
    public void stopEndsCast() throws Exception {
        addConnection();
        MainActivity a = CastRig.startCast();
        InputStream in = accept();
        // Waits for the first byte, so that Stop ends a live stream.
        in.read();
        click(a, R.id.btnStop);
        assertClosed(in);
        assertFalse(svc.get().isRunningForeground());
        assertIdle(a);
    }

    @Test
    public void settingsQuitAndExitCloseApp() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnSettings);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(SettingsActivity.OPEN_SETTINGS, settings.requestCode);
        // A RESULT_QUIT from settings finishes the main screen too.
        shadowOf(a).receiveResult(settings.intent, SettingsActivity.RESULT_QUIT, null);
        assertTrue(a.isFinishing());

        addConnection();
        MainActivity b = CastRig.startCast();
        InputStream in = accept();
        // Exit during a cast closes the connection, finishes the activity and stops
        // StreamerService.
        click(b, R.id.exit);
        assertClosed(in);
        assertTrue(b.isFinishing());
        assertEquals(StreamerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shortcutsOpenAppsHomeAndStore() {
        MainActivity a = launch();
        ShadowActivity sa = shadowOf(a);
        // When the target app is missing, the shortcut shows a toast and starts nothing.
        click(a, R.id.ra);
        assertEquals(app.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivity());

        String pkg = app.getString(R.string.package_pilot);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity under the pilot package makes the shortcut start that
        // component.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        click(a, R.id.pilot);
        assertEquals(main, sa.getNextStartedActivity().getComponent());

        click(a, R.id.evo);
        Intent home = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        click(a, R.id.update);
        assertEquals("market://details?id=" + app.getPackageName(), sa.getNextStartedActivity().getDataString());
        assertEquals("", a.txtUpdateMessage.getText().toString());
        // With checkActivities on, starting an Intent that nothing resolves throws
        // ActivityNotFoundException, so the second click must show the unavailable message
        // instead.
        shadowOf(app).checkActivities(true);
        click(a, R.id.update);
        assertEquals(app.getString(R.string.update_unavailable), a.txtUpdateMessage.getText().toString());
    }

    @Test
    public void backInFrontShowsRunningCast() {
        addConnection();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        click(a, R.id.btnStart);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, CastRig.consent());
        // Stopping and restarting makes the activity unbind and bind again while the cast keeps
        // running in the service.
        c.pause().stop();
        CastRig.idle();
        c.restart();
        CastRig.idle();
        // Bound again, the screen shows the running cast
        assertFalse(a.mStart.isEnabled());
        assertTrue(a.mStop.isEnabled());
    }

    @Test
    public void soundNeedsMicPermissionBeforeConsent() {
        addConnection();
        MainActivity a = launch();
        click(a, R.id.btnStart);
        // With the default sound setting, Start first asks only for RECORD_AUDIO, and the consent
        // request waits.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(a).getNextStartedActivityForResult(); // the permission dialog
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Only after the grant is delivered does the consent request follow.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Consent refused: no cast
        shadowOf(a).receiveResult(consent, Activity.RESULT_CANCELED, null);
        CastRig.idle();
        assertFalse(svc.get().isBroadcastOn());
        assertIdle(a);
    }

    @Test
    public void soundOffAndRotateShapeCast() throws Exception {
        // Sound off and rotate on. Without sound, Start needs no microphone permission.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sound_key), app.getString(R.string.sound_no_sound))
                .putBoolean(app.getString(R.string.pref_rotate_key), true).commit();
        addConnection();
        MainActivity a = launch();
        click(a, R.id.btnStart);
        // No mic permission asked: the consent comes first
        assertNull(shadowOf(a).getLastRequestedPermission());
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, CastRig.consent());
        CastRig.idle();
        Display[] displays = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays();
        // The cast's virtual display is taken as the last one. With rotate on, it is 720 wide and
        // 1280 high.
        Display cast = displays[displays.length - 1];
        assertEquals(720, cast.getWidth());
        assertEquals(1280, cast.getHeight());
        // Video only: connected, but no sound is sent
        InputStream in = accept();
        // Gives the cast 300 ms of real time. available only counts the bytes already received.
        Thread.sleep(300);
        assertEquals(0, in.available());
    }
}
