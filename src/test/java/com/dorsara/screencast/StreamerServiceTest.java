package com.dorsara.screencast;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StreamerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Listening socket the cast connects to; tests that never cast leave it null, which tearDown
     * allows for.
     */
    private ServerSocket server;
    /**
     * Accepted connection, set only by congest and deliberately left unread until drain starts.
     */
    private Socket peer;
    private StreamerService service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.stopScreenCast();
        }
        if (server != null) {
            server.close();
        }
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * commit() blocks until the value is written, so the preference is settled before the cast
     * starts.
     */
    private void pref(int key, String value) {
        sp.edit().putString(app.getString(key), value).commit();
    }

    /**
     * The /app/s path supplies the rtmp application and stream name; the returned activity gives
     * recording tests access to the stop button.
     */
    private MainActivity cast(int port) {
        final Connection c = new Connection("local", "rtmp://127.0.0.1:" + port + "/app/s");
        c.active = true;
        c.save();
        service = CastRig.bindService().get();
        return CastRig.startCast();
    }

    /**
     * Polls at most 501 times with 500 sleeps of 20 ms, so about ten seconds of real time, running
     * CastRig.idle between polls; the final assert fails the test if the last check was still
     * false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok;
        for (int i = 0; !(ok = done.getAsBoolean()) && i < 500; i++) {
            Thread.sleep(20);
            CastRig.idle();
        }
        assertTrue(ok);
    }

    /**
     * Advances only the main looper's virtual clock and runs the tasks due in that span; no real
     * time passes.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Undoes a unit prefix: an empty unit gives power 0, and K, M, G give powers 1, 2, 3 of base,
     * so ("1.5", "M", 1000) is 1,500,000 and ("2", "K", 1024) is 2048; a letter outside KMG gives
     * indexOf -1, hence power 0, the same as no prefix.
     */
    private static double scale(String value, String unit, int base) {
        return Double.parseDouble(value) * Math.pow(base, unit.isEmpty() ? 0 : "KMG".indexOf(unit.toUpperCase()) + 1);
    }

    /** Casts to a port nobody listens on, waits for the error toast, then listens there. */
    private void castRefused() throws Exception {
        final int port;
        // Binding port 0 makes the system pick a free port; closing the probe right away leaves
        // that port free with nothing listening, so the cast is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        pref(R.string.sound_key, app.getString(R.string.sound_no_sound));
        cast(port);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server listens only after the failure, so any later accept can only come from a
        // retry; the 5 s timeout turns a missing retry into a SocketTimeoutException instead of a
        // hang.
        server = new ServerSocket(port);
        server.setSoTimeout(5000);
    }

    @Test
    public void refusedConnectionShowsErrorAndIsRetried() throws Exception {
        castRefused();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.connection_failed, "local")));
        // Three virtual seconds let the scheduled retry come due; accept then waits up to 5 s of
        // real time for the reconnect.
        idleFor(3000);
        server.accept();
    }

    @Test
    public void retryWaitsForNetwork() throws Exception {
        castRefused();
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        final NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the device looks offline, and the retry must hold off.
        shadowOf(cm).setActiveNetworkInfo(null);
        idleFor(3000);
        // A shorter timeout is enough to show that no connect arrives while offline.
        server.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, server::accept);
        // Restoring the saved network info and advancing the clock again must now let the retry
        // through.
        shadowOf(cm).setActiveNetworkInfo(online);
        idleFor(3000);
        server.setSoTimeout(5000);
        server.accept();
    }

    @Test
    public void notificationShowsTrafficOfConnection() throws Exception {
        server = new ServerSocket(0);
        cast(server.getLocalPort());
        // The short real sleeps give the sending thread time to push bytes, and idleFor then runs
        // main-thread work scheduled within the next virtual second.
        server.accept();
        Thread.sleep(50);
        CastRig.idle();
        Thread.sleep(500);
        idleFor(1000);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        final String text = shadowOf(nm).getNotification(101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Matches text such as "local: 12.3 Kbps, 1.5 KB": a rate with an optional prefix, then
        // the bytes sent with at most one prefix letter.
        final Matcher m = Pattern.compile("local: ([\\d.]+) (\\w*)bps, ([\\d.]+) (\\w?)B").matcher(text);
        assertTrue(text, m.matches());
        // one second since the connect: bits per second are eight times the bytes sent
        final double bps = scale(m.group(1), m.group(2), 1000);
        final double bytes = scale(m.group(3), m.group(4), 1024);
        // Allows a 10% gap: with 1.5 KB, that is 1536 bytes, the rate must lie within a tenth of
        // 12,288 bps.
        assertTrue(text, bytes > 0 && Math.abs(bps - 8 * bytes) < bps / 10);
    }

    private MainActivity castRecording() throws Exception {
        sp.edit().putBoolean(app.getString(R.string.pref_mp4rec_key), true).commit();
        // Nothing accepts in the recording tests; the socket's backlog still completes the TCP
        // connect.
        server = new ServerSocket(0);
        return cast(server.getLocalPort());
    }

    @Test
    public void recordingSplitsIntoFilesInDcim() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the app's MediaStore inserts, updates and file
        // opens reach this provider.
        final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The split length is in minutes (the settings screen shows "10" as "10 minutes"), so each
        // file should cover one minute, which idleFor(60000) then passes.
        pref(R.string.record_duration_key, "1");
        final MainActivity activity = castRecording();
        // A non-empty file shows data was written through openFile, not just that a row was
        // inserted.
        waitFor(() -> media.rows.size() == 1 && media.file(0).length() > 0);
        idleFor(60000);
        waitFor(() -> media.rows.size() == 2 && media.file(1).length() > 0);
        activity.findViewById(R.id.btnStop).performClick();
        CastRig.idle();
        // Stopping must not start a third file.
        assertEquals(2, media.rows.size());
        for (ContentValues row : media.rows) {
            assertEquals("DCIM/LarixScreencaster", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Zero means each file was released from pending through update, which merges the new
            // values into the stored row.
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        }
    }

    @Test
    public void recordingGoesToChosenFolder() throws Exception {
        // DocumentsProvider.attachInfo throws unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both reading and writing.
        final ProviderInfo info = new ProviderInfo();
        info.authority = "test.folder";
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        final Folder folder = Robolectric.buildContentProvider(Folder.class).create(info).get();
        // Tree URI whose root document id is "rec", stored as the recording folder.
        pref(R.string.saf_uri_key, DocumentsContract.buildTreeDocumentUri(info.authority, "rec").toString());
        castRecording();
        waitFor(() -> folder.docs.size() == 1 && folder.file(0).length() > 0);
        // The document name must be eight digits, an underscore, six digits and ".mp4", created
        // directly under "rec".
        assertTrue(folder.docs.get(0), folder.docs.get(0).matches("rec/\\d{8}_\\d{6}\\.mp4"));
    }

    /**
     * Each poll advances the main clock two seconds before checking, so with waitFor's 501 checks
     * it covers about 1000 virtual seconds.
     */
    private static void checkUntil(BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            idleFor(2000);
            return done.getAsBoolean();
        });
    }

    /** Casts to a server that reads nothing until the bitrate drops; returns the streamer. */
    private Streamer congest(String mode) throws Exception {
        pref(R.string.adaptive_bitrate_key, mode);
        server = new ServerSocket();
        // Set before bind, so accepted sockets inherit the small buffer and the unread peer soon
        // stops taking data.
        server.setReceiveBufferSize(2048);
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        cast(server.getLocalPort());
        peer = server.accept();
        // the stand-in keeps the encoder bit rate the conditioner sets
        final Field f = StreamerService.class.getDeclaredField("mStreamer");
        f.setAccessible(true);
        final Streamer streamer = (Streamer) f.get(service);
        // Returns at the first two-second check where the rate has dropped below 2,000,000.
        checkUntil(() -> streamer.getVideoBitRate() < 2000000);
        return streamer;
    }

    /**
     * Reads and discards everything on a background thread so the sender is no longer blocked; the
     * loop ends at end of stream or on an IOException once tearDown closes peer.
     */
    private void drain() {
        new Thread(() -> {
            try {
                final InputStream in = peer.getInputStream();
                final byte[] b = new byte[65536];
                while (in.read(b) >= 0) {
                }
            } catch (IOException ignore) {
            }
        }).start();
    }

    @Test
    public void adaptiveBitrateFollowsCongestion() throws Exception {
        final Streamer streamer = congest("1");
        // At that first check, mode 1 sits at 1,800,000, which is 90% of 2,000,000.
        assertEquals(1800000, streamer.getVideoBitRate());
        drain();
        // Once the peer reads again, mode 1 returns to the full 2,000,000.
        checkUntil(() -> streamer.getVideoBitRate() == 2000000);
    }

    @Test
    public void mode2DropsToWhatIsCarriedAndRecoversInSteps() throws Exception {
        final Streamer streamer = congest("2");
        // the network carries nothing: down to the floor, a tenth
        assertEquals(200000, streamer.getVideoBitRate());
        drain();
        checkUntil(() -> streamer.getVideoBitRate() > 200000);
        // The first rise seen is 400,000: the 200,000 floor plus one more tenth of 2,000,000.
        assertEquals(400000, streamer.getVideoBitRate());
    }

    /**
     * Keeps inserted rows in a list whose index is the row id, so update and openFile find a row
     * through parseId; row n's data goes to cacheDir/n.mp4. query, getType and delete only return
     * fixed values.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        File file(long id) {
            return new File(getContext().getCacheDir(), id + ".mp4");
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // An id beyond the list throws IndexOutOfBoundsException.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns "w", "rw" and the like into open flags; write modes create the file.
            return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Document ids are the parent id, a slash and the display name, kept in creation order; each
     * file lives in the cache with slashes replaced by underscores, so "rec/x.mp4" is stored as
     * "rec_x.mp4".
     */
    public static class Folder extends DocumentsProvider {
        final List<String> docs = new ArrayList<>();

        File file(int i) {
            return new File(getContext().getCacheDir(), docs.get(i).replace('/', '_'));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String order) {
            return null;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // The trailing slash keeps "record/a" from counting as a child of "rec".
            return id.startsWith(parentId + "/");
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) {
            docs.add(parentId + "/" + name);
            return docs.get(docs.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // An unknown id gives indexOf -1, and docs.get(-1) then throws
            // IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(file(docs.indexOf(id)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
