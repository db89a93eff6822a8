package com.dorsara.screencast;

import com.orm.SugarRecord;

/**
 * One stored connection, a Sugar ORM record. mode, auth and ristProfile hold the ordinals of
 * Streamer.MODE, Streamer.AUTH and RistConfig.RIST_PROFILE. The SRT fields keep the editor's
 * defaults: key length 16, latency 0 (default) and maxbw 0 (relative).
 */
public class Connection extends SugarRecord {
    public String name;
    public String url;
    public String username;
    public String password;
    public String passphrase;
    public String streamid;
    public boolean active;
    public int mode;
    public int auth;
    public int pbkeylen = 16;
    public int latency;
    public int maxbw;
    public int ristProfile;

    /**
     * Needed by Sugar ORM to build records read from the database.
     */
    public Connection() {
    }

    public Connection(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
