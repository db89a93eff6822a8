/*
 * Captures microphone audio for the AudioListener base class. startRecording creates and starts an
 * AudioRecord, read pulls bytes from it, and release frees it before the base class cleans up.
 * read depends on startRecording having succeeded first.
 */
package com.dorsara.libstream;

import android.media.AudioRecord;

class AudioListenerMic extends AudioListener {
    private int mAudioSource;
    private AudioRecord mAudioRecord;

    AudioListenerMic(AudioConfig config,
                     int audioSource,
                     AudioEncoder encoder,
                     Streamer.Listener errorListener,
                     Streamer.AudioCallback callback) {
        super(config, encoder, errorListener, callback);
        mAudioSource = audioSource;
    }

    @Override
    protected int read(byte[] buffer) {
        return mAudioRecord.read(buffer, 0, buffer.length);
    }

    @Override
    protected void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        super.release();
    }

    void startRecording(int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInFrames) throws Exception {
        // AudioRecord takes this size in bytes, so 1024 frames gives 4096.
        mAudioRecord = new AudioRecord(mAudioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInFrames * 4);
        // A record that failed to initialize is reported as a plain Exception, and recording is
        // never started.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new Exception();
        }
        mAudioRecord.startRecording();
    }
}
