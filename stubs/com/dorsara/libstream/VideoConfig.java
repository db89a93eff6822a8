// Stand-in for the outside streaming library: video encoder settings.
package com.dorsara.libstream;

public class VideoConfig {
    public String type;
    public int bitRate;
    public Streamer.Size videoSize;
}
