// Stand-in for the outside streaming library: a RIST connection's settings.
package com.dorsara.libstream;

public class RistConfig {
    public enum RIST_PROFILE { SIMPLE, MAIN, ADVANCED }

    public String uri;
    public Streamer.MODE mode;
    public RIST_PROFILE profile;
}
