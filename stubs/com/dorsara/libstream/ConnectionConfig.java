// Stand-in for the outside streaming library: an rtmp/rtsp connection's settings.
package com.dorsara.libstream;

public class ConnectionConfig {
    public String uri;
    public Streamer.MODE mode;
    public Streamer.AUTH auth;
    public String username;
    public String password;
}
