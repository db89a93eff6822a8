// Stand-in for the outside streaming library: audio capture settings.
package com.dorsara.libstream;

import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;

public class AudioConfig {
    public int audioSource;
    public int sampleRate;
    public int channelCount;
    public int bitRate;
    AudioPlaybackCaptureConfiguration playbackCaptureConfiguration;

    /**
     * The PCM bit rate: sample rate times channels times the sample size of the encoding.
     */
    public static int calcBitRate(int sampleRate, int channelCount, int audioEncoding) {
        final int bits;
        switch (audioEncoding) {
            case AudioFormat.ENCODING_PCM_8BIT: bits = 8; break;
            case AudioFormat.ENCODING_PCM_FLOAT: bits = 32; break;
            default: bits = 16; break;
        }
        return sampleRate * channelCount * bits;
    }

    int channelConfig() {
        return channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }
}
