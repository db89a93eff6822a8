// Stand-in for the outside streaming library: builds a StreamerSurface.
package com.dorsara.libstream;

import android.content.Context;
import android.os.Handler;

public class StreamerSurfaceBuilder {
    private Context mContext;
    private Streamer.Listener mListener;
    private AudioConfig mAudioConfig;
    private VideoConfig mVideoConfig;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(Streamer.Listener listener) {
        mListener = listener;
    }

    public void setAudioConfig(AudioConfig config) {
        mAudioConfig = config;
    }

    public void setVideoConfig(VideoConfig config) {
        mVideoConfig = config;
    }

    public StreamerSurface build() {
        final StreamerSurface streamer = new StreamerSurface();
        streamer.mContext = mContext;
        streamer.mListener = mListener;
        streamer.mHandler = new Handler(mListener.getHandler().getLooper());
        streamer.mAudioConfig = mAudioConfig;
        streamer.mVideoConfig = mVideoConfig;
        return streamer;
    }
}
