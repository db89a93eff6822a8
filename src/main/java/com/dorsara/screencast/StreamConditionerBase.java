package com.dorsara.screencast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dorsara.libstream.Streamer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Adaptive bit rate: every CHECK_INTERVAL the connections' send queues are checked. While the
 * most congested one holds more than a second of video, the encoder bit rate is lowered (how far
 * is up to the mode); once its queue is nearly empty again, the bit rate is raised by a step
 * toward the configured one. It never drops below one step (a tenth of the configured bit rate).
 */
abstract class StreamConditionerBase {
    private static final String TAG = "StreamConditioner";

    private static final int CHECK_INTERVAL = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> mConnections = new HashSet<>();
    // bytes sent by each connection at the last check
    private final Map<Integer, Long> mBytesSent = new HashMap<>();
    private long mCheckTime;
    private Streamer mStreamer;
    private int mFullBitrate;

    /**
     * The bit rate to use while congested, lower than current.
     * @param current the encoder's bit rate now, bps
     * @param carried what the congested connection sent since the last check, bps
     */
    abstract int lower(int current, int carried);

    /**
     * A tenth of the configured bit rate: the step up after congestion, and the floor.
     */
    int step() {
        return mFullBitrate / 10;
    }

    void start(Streamer streamer, int bitrate, Set<Integer> connections) {
        mStreamer = streamer;
        mFullBitrate = bitrate;
        mConnections.addAll(connections);
        mCheckTime = SystemClock.elapsedRealtime();
        mHandler.removeCallbacks(mCheck);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL);
    }

    void stop() {
        mHandler.removeCallbacks(mCheck);
        mConnections.clear();
        mBytesSent.clear();
        mStreamer = null;
    }

    void addConnection(int connectionId) {
        mConnections.add(connectionId);
    }

    void removeConnection(int connectionId) {
        mConnections.remove(connectionId);
        mBytesSent.remove(connectionId);
    }

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            final long now = SystemClock.elapsedRealtime();
            final long elapsed = Math.max(1, now - mCheckTime);
            mCheckTime = now;
            // The connection with the longest queue decides, together with what it sent since
            // the last check (a new connection starts from zero bytes sent).
            long queued = 0;
            long carried = 0;
            for (int id : mConnections) {
                final long sent = mStreamer.getBytesSent(id);
                final Long prev = mBytesSent.put(id, sent);
                final long bytes = mStreamer.getBytesQueued(id);
                if (bytes >= queued) {
                    queued = bytes;
                    carried = (sent - (prev == null ? 0 : prev)) * 8 * 1000 / elapsed;
                }
            }
            final int current = mStreamer.getVideoBitRate();
            int bitrate = current;
            if (queued * 8 > current) {
                // more than a second of video waits, e.g. 250 KB at 2 Mbps
                bitrate = Math.max(lower(current, (int) Math.min(carried, current)), step());
            } else if (queued * 8 < current / 4) {
                // less than a quarter of a second waits: the congestion has cleared
                bitrate = Math.min(current + step(), mFullBitrate);
            }
            if (bitrate != current) {
                Log.d(TAG, "bitrate " + current + " -> " + bitrate);
                mStreamer.changeBitRate(bitrate);
            }
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };
}
