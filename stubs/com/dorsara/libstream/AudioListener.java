// Stand-in for the outside streaming library: the capture loop that reads PCM from a source
// (AudioListenerMic, the project's own) and hands each frame on.
package com.dorsara.libstream;

abstract class AudioListener implements Runnable {
    private final AudioConfig mConfig;
    private final AudioEncoder mEncoder;
    private final Streamer.Listener mErrorListener;
    private final Streamer.AudioCallback mCallback;
    private volatile boolean mRunning;
    private Thread mThread;

    AudioListener(AudioConfig config, AudioEncoder encoder, Streamer.Listener errorListener,
                  Streamer.AudioCallback callback) {
        mConfig = config;
        mEncoder = encoder;
        mErrorListener = errorListener;
        mCallback = callback;
    }

    protected abstract int read(byte[] buffer);

    void start() {
        mRunning = true;
        mThread = new Thread(this, "AudioListener");
        mThread.start();
    }

    @Override
    public void run() {
        // 1024 frames of 16-bit samples per read
        final byte[] buffer = new byte[1024 * 2 * mConfig.channelCount];
        try {
            while (mRunning) {
                final int size = read(buffer);
                if (size < 0) {
                    throw new IllegalStateException("read " + size);
                }
                if (size > 0) {
                    // Raw PCM goes on here, since this stub's AudioEncoder copies the bytes rather
                    // than encoding them.
                    mCallback.onAudioFrame(mEncoder.encode(buffer, size), size);
                }
            }
        } catch (RuntimeException e) {
            if (mRunning && mErrorListener.getHandler() != null) {
                mErrorListener.getHandler().post(() -> mErrorListener.onAudioCaptureStateChanged(Streamer.CAPTURE_STATE.FAILED));
            }
        }
    }

    protected void release() {
        mRunning = false;
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
