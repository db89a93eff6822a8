package com.dorsara.screencast;

import android.os.SystemClock;

import com.dorsara.libstream.Streamer;

/**
 * Traffic of one connection, from the streamer's count of bytes sent: the bandwidth over the time
 * since the last update, and the traffic since init.
 */
final class ConnectionStatistics {
    private long mStartBytes;
    private long mPrevBytes;
    private long mPrevTime;
    private long mBandwidth;
    private long mTraffic;

    void init(Streamer streamer, int connectionId) {
        mStartBytes = streamer.getBytesSent(connectionId);
        mPrevBytes = mStartBytes;
        mPrevTime = SystemClock.elapsedRealtime();
        mBandwidth = 0;
        mTraffic = 0;
    }

    void update(Streamer streamer, int connectionId) {
        final long bytes = streamer.getBytesSent(connectionId);
        final long now = SystemClock.elapsedRealtime();
        if (now > mPrevTime) {
            // bits per second: e.g. 125000 bytes in 1000 ms gives 1000000
            mBandwidth = (bytes - mPrevBytes) * 8 * 1000 / (now - mPrevTime);
        }
        mTraffic = bytes - mStartBytes;
        mPrevBytes = bytes;
        mPrevTime = now;
    }

    long getBandwidth() {
        return mBandwidth;
    }

    long getTraffic() {
        return mTraffic;
    }
}
