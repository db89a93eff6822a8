// Stand-in for the outside streaming library: no encoding, each PCM frame is passed on as it is.
package com.dorsara.libstream;

import java.util.Arrays;

class AudioEncoder {
    byte[] encode(byte[] pcm, int size) {
        return Arrays.copyOf(pcm, size);
    }
}
