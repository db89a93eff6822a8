/*
 * Runs a screen broadcast as a bound Android service: startScreenCast turns a MediaProjection into
 * a virtual display that draws into the streamer's encoder surface. When a frame rate is given,
 * the display draws instead into an OpenGL texture that a main-thread timer redraws at a fixed
 * rate. Once the capture-state callbacks report every needed capture as started, createConnections
 * opens one streamer connection per configured entry, starts recording and begins a once-a-second
 * refresh of the notification's statistics. Failed connections are retried every three seconds.
 * stopScreenCast tears everything down and is reached from errors, system callbacks and the client
 * alike.
 */
package com.dorsara.screencast;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerSurface;
import com.dorsara.libstream.StreamerSurfaceBuilder;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.libstream.gles.EglCore;
import com.dorsara.libstream.gles.FullFrameRect;
import com.dorsara.libstream.gles.Texture2dProgram;
import com.dorsara.libstream.gles.WindowSurface;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class StreamerService extends Service implements Streamer.Listener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "StreamerService";

    /**
     * Delay in milliseconds before a failed connection is tried again.
     */
    private static final int RETRY_TIMEOUT = 3000;

    /**
     * Non-null exactly while a broadcast is on; isBroadcastOn and isConfigured both test it.
     */
    private StreamerSurface mStreamer;

    private VirtualDisplay mVirtualDisplay;

    private Listener mListener;

    private MediaProjection mMediaProjection;

    private static final String CHANNEL_ID = "com.dorsara.screencast.channel.foreground_service";

    /**
     * Period in milliseconds of the notification statistics refresh.
     */
    private static final int STATISTICS_TIMEOUT = 1000;

    private static final int NOTIFY_ID = 101;
    /**
     * Holds -1 while the service is not in the foreground and NOTIFY_ID once startForeground has
     * run; stopScreenCast resets it to -1.
     */
    private int mNotifyId = -1;
    private Handler mMainHandler;

    /**
     * Every callback, retry, timer and frame redraw below is posted to this main-looper handler,
     * so they all run on one thread. stopScreenCast cancels all of them at once through this
     * handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    private Streamer.MODE mMode;

    /**
     * FAILED here stands for "not started": isStreamerReady only proceeds on STARTED, and
     * stopScreenCast restores FAILED.
     */
    private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Connection settings passed in by startScreenCast; each entry is turned into a live
     * connection only once capture is ready.
     */
    List<Connection> mConnectionsList = new ArrayList<>();
    /**
     * Maps each live streamer connection id to its settings; an id is added on a successful create
     * and removed on release.
     */
    private final Map<Integer, Connection> mConnectionId = new ConcurrentHashMap<>();
    // number of pending (postDelayed) connection retry
    private final AtomicInteger mRetryPending = new AtomicInteger();

    /**
     * Last state reported for each live connection id; the statistics timer reads it to decide
     * what to show.
     */
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();

    private Formatter mFormatter;

    private StreamConditionerBase mConditioner;

    /**
     * Minutes per recording file; when above zero, the running recording is stopped after this
     * long and a new file is started on the STOPPED callback.
     */
    private int mRestartRecordInterval;

    //region GL
    private long mFirstFrameTime;

    /**
     * Number of frames scheduled since mFirstFrameTime; zero also tells onFrameAvailable that the
     * repeater is not yet running.
     */
    private int mFrameCount;

    /**
     * Set to 1000 / frame rate, for example 33.33 ms at 30 fps.
     */
    private float mRepeatFrameDelay; //milliseconds

    private Surface mStreamerOutput;

    private Surface mSourceSurface;

    private EglCore mEgl;

    private WindowSurface mStreamerSurface;

    private SurfaceTexture mScreenTexture;

    private int mTexId;

    private FullFrameRect mFullFrameRect;

    private final float[] mTexMatrix = new float[16];

    /**
     * Redraws the texture on a fixed grid of times (first frame time plus n times the delay)
     * whether or not the display produced a new frame. updateTexImage keeps the last image when
     * nothing new has arrived, so the encoder gets a steady frame rate. Example at 30 fps, first
     * frame at 1000 ms: a run due at 1033 but executed at 1150 finds it late, sets the count to
     * ceil(150 / 33.33) = 5 and schedules 1167, skipping missed slots instead of bursting.
     */
    Runnable mFrameRepeater = new Runnable() {
        @Override
        public void run() {
            long currentTime = SystemClock.uptimeMillis();
            long nextFrameTime = Math.round(mFrameCount * mRepeatFrameDelay) + mFirstFrameTime;
            if (nextFrameTime < currentTime) {
                mFrameCount = (int)Math.ceil((currentTime - mFirstFrameTime) / mRepeatFrameDelay);
                nextFrameTime = Math.round(mFrameCount * mRepeatFrameDelay) + mFirstFrameTime;
            }
            mFrameCount++;
            mHandler.postAtTime(this, nextFrameTime);
            drawFrame();
        }
    };
    //endregion

    interface Listener {
        /**
         * Called on the handler the listener returns from getHandler, after a broadcast has been
         * torn down.
         */
        void onScreenCastStop();
        Handler getHandler();
    }

    void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * A broadcast counts as configured only with a streamer and at least one connection entry;
     * retries and the statistics timer stop when this fails.
     */
    private boolean isConfigured() {
        return mStreamer != null && !mConnectionsList.isEmpty();
    }

    /**
     * Returns false when there is no active network; the retry loop uses it to wait without
     * opening a connection.
     */
    private boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onConnectionStateChanged(int connectionId, Streamer.CONNECTION_STATE state, Streamer.STATUS status, JSONObject data) {
        Log.d(TAG, String.format(Locale.US, "onConnectionStateChanged, id=%1$d state=%2$s", connectionId, state.toString()));
        if (!mConnectionId.keySet().contains(connectionId)) {
            return;
        }
        mConnectionState.put(connectionId, state);
        switch (state) {
            case INITIALIZED:
            case CONNECTED:
                // Statistics are reset when a connection initializes or connects; the case then
                // falls through to the break shared with SETUP and RECORD.
                ConnectionStatistics stat = mConnectionStatistics.get(connectionId);
                if (stat != null) {
                    stat.init(mStreamer, connectionId);
                }
            case SETUP:
                // fall through
            case RECORD:
                break;
            default:
                final Connection connection = mConnectionId.get(connectionId);
                releaseConnection(connectionId);
                showToast(ErrorMessage.connectionErrorMsg(StreamerService.this, connection, status, data));
                if (status != Streamer.STATUS.AUTH_FAIL) {
                    mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }
                // Pending retries keep the cast alive; with one connection failing on bad
                // credentials, nothing is pending and the cast stops.
                if (mConnectionId.isEmpty() && mRetryPending.get() == 0) {
                    stopScreenCast();
                }
                break;
        }
    }

    @Override
    public void onVideoCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        mVideoCaptureState = state;
        switch (state) {
            case STARTED:
                createConnections();
                break;
            case STOPPED:
                break;
            default:
                stopScreenCast();
                break;
        }
    }

    @Override
    public void onAudioCaptureStateChanged(Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;
        switch (state) {
            case STARTED:
                createConnections();
                break;
            case STOPPED:
                break;
            default:
                stopScreenCast();
                break;
        }
    }

    /**
     * Saving to file has started or stopped
     * @param state {@link com.dorsara.libstream.Streamer.RECORD_STATE}
     * @param uri target Uri {@link Uri}
     * @param method method used to save broadcast to file {@link com.dorsara.libstream.Streamer.SAVE_METHOD}
     */
    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        // The timed stop is what later delivers STOPPED, where a new file is started while the
        // interval is still above zero.
        if (state == Streamer.RECORD_STATE.STARTED) {
            if (mRestartRecordInterval > 0) {
                mHandler.postDelayed(mStopRecord, mRestartRecordInterval * 60 * 1000);
            }
        } else if (state == Streamer.RECORD_STATE.STOPPED) {
            StorageUtils.onSaveFinished(this, uri, method, null);
            if (mRestartRecordInterval > 0) {
                // stopRecord zeroes the interval before stopping, so a stop not caused by the
                // timer does not start a new file here.
                StorageUtils.startRecord(this, mStreamer);
            }
        }
    }

    @Override
    public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(getMainLooper());
        mNotificationManager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mFormatter = new Formatter(getResources().getConfiguration().getLocales().get(0));
        } else {
            mFormatter = new Formatter(getResources().getConfiguration().locale);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScreenCast();
        mListener = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    boolean isBroadcastOn() {
        return mStreamer != null;
    }

    @SuppressLint("NewApi")
    void startScreenCast(int resultCode, Intent data, int density, List<Connection> connectionList, AudioConfig audioConfig, VideoConfig videoConfig, Streamer.MODE captureMode, int framerate) {
        if (mStreamer != null) {
            return;
        }
        mMode = captureMode;
        mConnectionsList = connectionList;
        final StreamerSurfaceBuilder builder = new StreamerSurfaceBuilder();
        builder.setContext(this);
        builder.setListener(this);
        builder.setAudioConfig(audioConfig);
        builder.setVideoConfig(videoConfig);
        mStreamer = builder.build();
        if (!isConfigured()) {
            stopScreenCast();
            return;
        }
        mStreamer.startVideoCapture();
        Surface videoSurface = mStreamer.getEncoderSurface();
        if (videoSurface == null) {
            stopScreenCast();
            return;
        }
        createStreamConditioner();
        final int videoWidth = videoConfig.videoSize.width;
        final int videoHeight = videoConfig.videoSize.height;
        if (framerate > 0) {
            mRepeatFrameDelay = 1000f / framerate;
            videoSurface = createIntermediateSurface(videoSurface, videoWidth, videoHeight);
        }

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = manager.getMediaProjection(resultCode, data);
        // From Android 14 on, capture needs a registered callback; the cast ends with the
        // projection.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // stopScreenCast clears this field, so a stop that arrives after the service
                // already tore down does not run teardown again.
                if (mMediaProjection != null) {
                    stopScreenCast();
                }
            }
        }, mHandler);

        // The virtual display mirrors the screen at the video size and density into whichever
        // surface was picked above.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("com.dorsara.screencast",
                videoWidth, videoHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, videoSurface, null, null);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            final String inputDevice = sp.getString(getString(R.string.sound_key), getString(R.string.sound_mic));
            if (getString(R.string.sound_internal_audio).equals(inputDevice)) {
                final AudioPlaybackCaptureConfiguration configuration = new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .build();
                mStreamer.setAudioPlaybackCaptureConfiguration(configuration);
            }
        }
        if (mMode != Streamer.MODE.VIDEO_ONLY) {
            mStreamer.startAudioCapture();
        }
    }

    /**
     * Builds a recordable EGL context whose window surface draws into the encoder surface, and
     * makes it current so the external texture is created in that context. The SurfaceTexture is
     * sized to the video so incoming buffers match the encoder. Frame notices are delivered on
     * mHandler, the same thread that later draws. Returns the surface the virtual display should
     * write into.
     */
    Surface createIntermediateSurface(Surface output, int width, int height) {
        mStreamerOutput = output;
        mEgl = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mStreamerSurface = new WindowSurface(mEgl, mStreamerOutput, true);
        mStreamerSurface.makeCurrent();

        Texture2dProgram texProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mFullFrameRect = new FullFrameRect(texProgram);
        mTexId = mFullFrameRect.createTextureObject();
        mScreenTexture = new SurfaceTexture(mTexId, false);
        mScreenTexture.setDefaultBufferSize(width, height);

        mSourceSurface = new Surface(mScreenTexture);

        // Zero lets the first onFrameAvailable start the repeater.
        mFrameCount = 0;
        mScreenTexture.setOnFrameAvailableListener(this, mHandler);

        return mSourceSurface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if(mFrameCount == 0)
        {
            mFirstFrameTime = SystemClock.uptimeMillis();
            mFrameCount++;
            mHandler.post(mFrameRepeater);
        }
    }

    private void drawFrame() {
        // Guards a repeater run that lands after releaseEgl.
        if(mStreamerSurface == null) {
            return;
        }
        try {
            mStreamerSurface.makeCurrent();
            mScreenTexture.updateTexImage();
            mScreenTexture.getTransformMatrix(mTexMatrix);
            mFullFrameRect.drawFrame(mTexId, mTexMatrix);
            // The encoder is stamped with the wall time of the draw, not the source frame's
            // timestamp, matching the repeater's steady timing.
            mStreamerSurface.setPresentationTime(System.nanoTime());
            mStreamerSurface.swapBuffers();
        } catch (Exception e) {
            Log.w(TAG,"Draw did not performed");
        }
    }

    /**
     * Audio-and-video needs both captures started, video-only needs video; any other mode stops
     * the cast and reports not ready.
     */
    private boolean isStreamerReady() {
        boolean ready = true;
        if (mMode == Streamer.MODE.AUDIO_VIDEO) {
            if (mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED || mAudioCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                ready = false;
            }
        } else if (mMode == Streamer.MODE.VIDEO_ONLY) {
            if (mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                ready = false;
            }
        } else {
            Log.e(TAG, "audio only is not supported");
            stopScreenCast();
            return false;
        }
        return ready;
    }

    private void createConnections() {
        // Runs from the capture callbacks; if every connection entry fails to open, the cast
        // stops.
        if (!isConfigured()) {
            stopScreenCast();
            return;
        }
        if (!isStreamerReady()) {
            return;
        }

        for (Connection connection : mConnectionsList) {
            createConnection(connection);
        }
        if (mConnectionId.isEmpty()) {
            stopScreenCast();
        }
        else {
            startRecord();
            if (mConditioner != null) {
                // The conditioner receives the configured bitrate and the ids that were actually
                // opened.
                mConditioner.start(mStreamer, SettingsUtils.videoBitRate(this), mConnectionId.keySet());
            }
            mHandler.postDelayed(mUpdateStatistics, STATISTICS_TIMEOUT);
        }
    }

    private void startRecord() {
        // Stopping first cancels any pending timed stop and resets the interval before the
        // settings value is read again.
        stopRecord();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StreamerService.this);
        // The setting is stored as a string number of minutes; a value that does not parse throws.
        mRestartRecordInterval = Integer.parseInt(sp.getString(
                getString(R.string.record_duration_key),
                getString(R.string.record_duration_default)));
        StorageUtils.startRecord(this, mStreamer);
    }

    private void stopRecord() {
        mHandler.removeCallbacks(mStopRecord);
        mRestartRecordInterval = 0;
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    /**
     * Returns -1 when the URL scheme is not supported or its settings cannot be turned into a
     * config; otherwise returns the streamer's id. SRT and RIST get their own config types, every
     * other supported scheme the generic one. Only ids other than -1 are tracked and handed to the
     * conditioner.
     */
    private int createConnection(final Connection connection) {
        final Uri endPoint = Uri.parse(connection.url);
        final String scheme = endPoint.getScheme();
        if (!SettingsUtils.UriResult.isSupported(scheme)) {
            return -1;
        }
        // The connection entry is updated in place with the current mode's ordinal before its
        // config is built.
        connection.mode = mMode.ordinal();
        final int connectionId;
        try {
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                connectionId = mStreamer.createConnection(SettingsUtils.toSrtConfig(connection));
            }
            else if (SettingsUtils.UriResult.isRist(scheme)) {
                connectionId = mStreamer.createConnection(SettingsUtils.toRistConfig(connection));
            }
            else {
                connectionId = mStreamer.createConnection(SettingsUtils.toConnectionConfig(connection));
            }
        } catch (URISyntaxException e) {
            return -1;
        }

        if (connectionId != -1) {
            mConnectionId.put(connectionId, connection);
            mConnectionStatistics.put(connectionId, new ConnectionStatistics());
            if (mConditioner != null) {
                mConditioner.addConnection(connectionId);
            }
        }
        return connectionId;
    }

    private void releaseConnection(int connectionId) {
        // No-op once the streamer is gone, since stopScreenCast releases connections before
        // releasing the streamer.
        if (mStreamer == null || connectionId == -1) {
            return;
        }
        // The three maps are cleared together so the statistics timer never sees an id in one but
        // not the others.
        mConnectionId.remove(connectionId);
        mConnectionState.remove(connectionId);
        mConnectionStatistics.remove(connectionId);
        mStreamer.releaseConnection(connectionId);
        if (mConditioner != null) {
            mConditioner.removeConnection(connectionId);
        }
    }

    /**
     * The frame listener is removed first so no new draw is started during teardown; the EGL core
     * is released last, after the surfaces that use it.
     */
    private void releaseEgl()
    {
        Log.d(TAG, "releaseEgl");
        if(mScreenTexture != null) {
            mScreenTexture.setOnFrameAvailableListener(null);
            mScreenTexture.release();
            mScreenTexture = null;
        }
        if (mStreamerSurface != null) {
            mStreamerSurface.release();
            mStreamerSurface = null;
        }
        if (mSourceSurface != null) {
            mSourceSurface.release();
            mSourceSurface = null;
        }

        if (mEgl != null) {
            mEgl.release();
            mEgl = null;
        }
    }

    @SuppressLint("NewApi")
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.channel_description));
        channel.setShowBadge(false);
        mNotificationManager.createNotificationChannel(channel);
    }

    void startForeground() {
        // Calling this again while already in the foreground does nothing.
        if (mNotifyId == NOTIFY_ID) {
            return;
        }
        final int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        final PendingIntent resultIntent = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()), flags);
        final String text = getString(R.string.waiting);
        // The waiting text is a string resource parsed as HTML; the legacy mode flag exists only
        // from Android N.
        final Spanned spanned = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Html.fromHtml(text) : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        final SpannableString ss = new SpannableString(spanned);
        mBuilder.setContentIntent(resultIntent).setWhen(System.currentTimeMillis()).setAutoCancel(false).setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_qwe).setStyle(new NotificationCompat.BigTextStyle().bigText(ss))
                .setContentText(ss);
        mNotifyId = NOTIFY_ID;
        startForeground(mNotifyId, mBuilder.build());
    }

    boolean isRunningForeground() {
        return mNotifyId != -1;
    }

    /**
     * Safe to call repeatedly: each resource is null-checked and cleared. Recording stops before
     * connections are released and the streamer is released after them.
     */
    void stopScreenCast() {
        stopRecord();
        // Releasing while iterating is allowed because the map is a ConcurrentHashMap.
        for (int id : mConnectionId.keySet()) {
            releaseConnection(id);
        }
        mRetryPending.set(0);
        mConnectionsList.clear();
        if (mConditioner != null) {
            mConditioner.stop();
            mConditioner = null;
        }
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
        if (mStreamer != null) {
            mStreamer.release();
            mStreamer = null;
        }
        // Cancels pending retries, the statistics timer, the timed record stop and the frame
        // repeater in one call.
        mHandler.removeCallbacksAndMessages(null);
        stopForeground(true);
        mNotifyId = -1;
        mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
        mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
        releaseEgl();

        if (mListener != null && mListener.getHandler() != null) {
            mListener.getHandler().post(() -> {
                // Checked again when the message runs, since onDestroy and onTaskRemoved clear the
                // listener.
                if (mListener != null) {
                    mListener.onScreenCastStop();
                }
            });
        }
    }

    /**
     * Lets a client in the same process get the service object from onBind.
     */
    class LocalBinder extends Binder {
        StreamerService getService() {
            return StreamerService.this;
        }
    }

    /**
     * Retries one failed connection. Each run first takes itself off the pending count. It does
     * nothing if the broadcast has ended or capture is not ready. Otherwise it retries every three
     * seconds until a connection opens while a network is up.
     */
    private class RetryRunnable implements Runnable {
        private final Connection connection;
        RetryRunnable(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void run() {
            mRetryPending.decrementAndGet();
            if (isConfigured() && isStreamerReady()) {
                boolean retry = true;
                // don't try to connect while there is no network
                if (isConnected() && createConnection(connection) != -1) {
                    retry = false;
                }
                if (retry) {
                    mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }
            }
        }
    }

    private void showToast(final String text) {
        // mMainHandler is set in onCreate, so toasts requested before that are dropped.
        if (mMainHandler != null) {
            mMainHandler.post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
        }
    }

    private void createStreamConditioner() {
        // Settings values other than the two modes leave mConditioner null, which turns adaptive
        // bitrate off.
        final int value = SettingsUtils.adaptiveBitrate(this);
        switch (value) {
            case SettingsUtils.ADAPTIVE_BITRATE_MODE1:
                mConditioner = new StreamConditionerMode1();
                break;
            case SettingsUtils.ADAPTIVE_BITRATE_MODE2:
                mConditioner = new StreamConditionerMode2();
                break;
        }
    }

    /**
     * Rebuilds the notification text once a second: one line per connection with a known state and
     * statistics, joined by <br>. Counters refresh only for connections in RECORD. With no lines
     * yet, the connecting text is shown instead. The timer stops by not posting itself again once
     * the broadcast is no longer configured or ready.
     */
    private final Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            if (!isConfigured() || !isStreamerReady()) {
                return;
            }
            final int size = mConnectionId.size();
            int current = 1;
            final StringBuilder sb = new StringBuilder();
            for (int connectionId : mConnectionId.keySet()) {
                final String name = mConnectionId.get(connectionId).name;
                final Streamer.CONNECTION_STATE connectionState = mConnectionState.get(connectionId);
                final ConnectionStatistics statistics = mConnectionStatistics.get(connectionId);
                if (connectionState != null && statistics != null) {
                    if (connectionState == Streamer.CONNECTION_STATE.RECORD) {
                        statistics.update(mStreamer, connectionId);
                    }
                    sb.append(String.format(Locale.US, getString(R.string.statistics), name, mFormatter.bandwidthToString(statistics.getBandwidth()), mFormatter.trafficToString(statistics.getTraffic())));
                    if (current < size) {
                        sb.append("<br>");
                    }
                    current++;
                }
            }
            final String str = (sb.length() > 0) ? sb.toString() : getString(R.string.connecting);

            final Spanned spanned = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Html.fromHtml(str) : Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            final SpannableString ss = new SpannableString(spanned);
            mBuilder.setWhen(System.currentTimeMillis()).setStyle(new NotificationCompat.BigTextStyle().bigText(ss))
                    .setContentText(ss);
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            mHandler.postDelayed(mUpdateStatistics, STATISTICS_TIMEOUT);
        }
    };

    /**
     * Fired by the record interval; the resulting STOPPED callback starts the next file.
     */
    private final Runnable mStopRecord = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {
                mStreamer.stopRecord();
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        // Under the lowest memory level the whole broadcast ends; at the moderate level only
        // recording stops, and the restart interval is cleared with it.
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                stopScreenCast();
                break;
            case TRIM_MEMORY_MODERATE:
                stopRecord();
                break;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The listener is cleared first so no stop notice is posted to a task that is gone, then
        // the service stops itself.
        if (isBroadcastOn()) {
            mListener = null;
            stopScreenCast();
            stopSelf();
        }
    }
}
