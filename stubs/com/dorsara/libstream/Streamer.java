// Stand-in for the outside streaming library (no registry serves it): no encoding and no
// RTMP/RTSP/SRT/RIST protocol. It opens a plain socket per connection, writes the captured audio
// to it as it comes and to the record file, and reports every state through the listener.
package com.dorsara.libstream;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Streamer {

    public enum MODE { AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY }

    public enum AUTH { DEFAULT, LLNW, PERISCOPE, RTMP, AKAMAI }

    public enum CAPTURE_STATE { STARTED, STOPPED, FAILED }

    public enum CONNECTION_STATE { INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED }

    public enum STATUS { SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL }

    public enum RECORD_STATE { STARTED, STOPPED, FAILED }

    public enum SAVE_METHOD { FILE, MEDIA_STORE, SAF }

    public interface Listener {
        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);

        void onVideoCaptureStateChanged(CAPTURE_STATE state);

        void onAudioCaptureStateChanged(CAPTURE_STATE state);

        void onRecordStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);

        void onSnapshotStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);

        Handler getHandler();
    }

    /**
     * Receives each captured audio frame.
     */
    interface AudioCallback {
        void onAudioFrame(byte[] data, int size);
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    Context mContext;
    Listener mListener;
    AudioConfig mAudioConfig;
    VideoConfig mVideoConfig;

    private AudioListener mAudioListener;
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Map<Integer, StreamConnection> mConnections = new ConcurrentHashMap<>();

    private final Object mRecordLock = new Object();
    private OutputStream mRecordStream;
    private Uri mRecordUri;
    private SAVE_METHOD mRecordMethod;

    // On the listener's thread, but not among the listener's own messages: a record stop that
    // the listener asks for just before clearing its handler still reaches it.
    Handler mHandler;

    void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void setAudioPlaybackCaptureConfiguration(android.media.AudioPlaybackCaptureConfiguration configuration) {
        // The stand-in captures through AudioListenerMic only; the configuration is kept as given.
        mAudioConfig.playbackCaptureConfiguration = configuration;
    }

    /**
     * Records from the configured audio source; reports STARTED, or FAILED when AudioRecord does
     * not initialise.
     */
    public void startAudioCapture() {
        final AudioListenerMic mic = new AudioListenerMic(mAudioConfig, mAudioConfig.audioSource,
                new AudioEncoder(), mListener, this::onAudioFrame);
        CAPTURE_STATE state;
        try {
            mic.startRecording(mAudioConfig.sampleRate, mAudioConfig.channelConfig(),
                    android.media.AudioFormat.ENCODING_PCM_16BIT, 1024);
            mic.start();
            mAudioListener = mic;
            state = CAPTURE_STATE.STARTED;
        } catch (Exception e) {
            mic.release();
            state = CAPTURE_STATE.FAILED;
        }
        final CAPTURE_STATE result = state;
        post(() -> mListener.onAudioCaptureStateChanged(result));
    }

    private void onAudioFrame(byte[] data, int size) {
        for (StreamConnection connection : mConnections.values()) {
            connection.send(data);
        }
        synchronized (mRecordLock) {
            if (mRecordStream != null) {
                try {
                    mRecordStream.write(data, 0, size);
                } catch (IOException e) {
                    closeRecord(RECORD_STATE.FAILED);
                }
            }
        }
    }

    /**
     * Opens a socket for the config: TCP for rtmp/rtsp, UDP for srt/rist. Returns the new id, or
     * -1 for a config it can't use.
     */
    public int createConnection(ConnectionConfig config) {
        return addConnection(StreamConnection.tcp(this, config));
    }

    public int createConnection(SrtConfig config) {
        return addConnection(StreamConnection.udp(this, config.host, config.port, config.mode));
    }

    public int createConnection(RistConfig config) {
        return addConnection(StreamConnection.udp(this, config.uri, config.mode));
    }

    private int addConnection(StreamConnection connection) {
        if (connection == null) {
            return -1;
        }
        final int id = mNextId.getAndIncrement();
        mConnections.put(id, connection);
        connection.open(id);
        return id;
    }

    public void releaseConnection(int connectionId) {
        final StreamConnection connection = mConnections.remove(connectionId);
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Bytes really written to the connection's socket so far.
     */
    public long getBytesSent(int connectionId) {
        final StreamConnection connection = mConnections.get(connectionId);
        return connection == null ? 0 : connection.bytesSent();
    }

    /**
     * Bytes handed to the connection but not yet written to its socket.
     */
    public long getBytesQueued(int connectionId) {
        final StreamConnection connection = mConnections.get(connectionId);
        return connection == null ? 0 : connection.bytesQueued();
    }

    /**
     * The video encoder's bit rate; the stand-in has no encoder and keeps it in the video config.
     */
    public void changeBitRate(int bitRate) {
        mVideoConfig.bitRate = bitRate;
    }

    public int getVideoBitRate() {
        return mVideoConfig.bitRate;
    }

    public void startRecord(File file) {
        try {
            startRecord(new FileOutputStream(file), Uri.fromFile(file), SAVE_METHOD.FILE);
        } catch (IOException e) {
            post(() -> mListener.onRecordStateChanged(RECORD_STATE.FAILED, Uri.fromFile(file), SAVE_METHOD.FILE));
        }
    }

    public void startRecord(Uri uri, SAVE_METHOD method) {
        try {
            final ParcelFileDescriptor fd = mContext.getContentResolver().openFileDescriptor(uri, "w");
            startRecord(new ParcelFileDescriptor.AutoCloseOutputStream(fd), uri, method);
        } catch (IOException | RuntimeException e) {
            post(() -> mListener.onRecordStateChanged(RECORD_STATE.FAILED, uri, method));
        }
    }

    private void startRecord(OutputStream stream, Uri uri, SAVE_METHOD method) {
        synchronized (mRecordLock) {
            closeRecord(RECORD_STATE.STOPPED);
            mRecordStream = stream;
            mRecordUri = uri;
            mRecordMethod = method;
        }
        post(() -> mListener.onRecordStateChanged(RECORD_STATE.STARTED, uri, method));
    }

    public void stopRecord() {
        synchronized (mRecordLock) {
            closeRecord(RECORD_STATE.STOPPED);
        }
    }

    private void closeRecord(RECORD_STATE state) {
        if (mRecordStream == null) {
            return;
        }
        try {
            mRecordStream.close();
        } catch (IOException ignore) {
        }
        final Uri uri = mRecordUri;
        final SAVE_METHOD method = mRecordMethod;
        mRecordStream = null;
        post(() -> mListener.onRecordStateChanged(state, uri, method));
    }

    public void release() {
        if (mAudioListener != null) {
            mAudioListener.release();
            mAudioListener = null;
        }
        for (int id : mConnections.keySet()) {
            releaseConnection(id);
        }
        stopRecord();
    }

    static JSONObject error(Exception e) {
        final JSONObject info = new JSONObject();
        try {
            info.put("message", String.valueOf(e.getMessage()));
        } catch (JSONException ignore) {
        }
        return info;
    }
}
