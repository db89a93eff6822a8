// Stand-in for the outside streaming library: an SRT connection's settings.
package com.dorsara.libstream;

public class SrtConfig {
    public String host;
    public int port;
    public Streamer.MODE mode;
    public String passphrase;
    public int pbkeylen;
    public int latency;
    public int maxbw;
    public String streamid;
}
