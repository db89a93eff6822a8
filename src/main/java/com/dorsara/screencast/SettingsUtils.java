/*
 * Reads streaming, audio and video preferences from the default SharedPreferences and turns them
 * into numbers, MIME types, frame sizes and flags, checks connection URLs, and builds the
 * streaming library's config objects from stored Connection rows. It also writes the same settings
 * and connections as query parameters onto a caller-supplied Uri.Builder. Some readers repair bad
 * stored values by removing the key, so later reads fall back to the default. The builder methods
 * only append, so the caller sets their order and builds the final URI.
 */
package com.dorsara.screencast;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SettingsUtils {
    private static final String TAG = "SettingsUtils";
    /**
     * Keys are values of the size preference and values are "WIDTHxHEIGHT" strings; both videoSize
     * and groveVideoConfig look sizes up here.
     */
    static final Map<String, String> GROVE_RES_MAP = createResMap();
    /**
     * Indexed by connection.auth and used only for rtmp URLs whose auth index is below the array
     * length.
     */
    static final String[] GROVE_TARGET_MAP = { "d", "lime", "peri", "rtmp", "ala" };
    /**
     * Indexed by connection.ristProfile in connToGrove, guarded by the same length check.
     */
    static final String[] GROVE_RISTPROFILE_MAP = { "simple", "main", "advanced" };

    /**
     * Row limit for connections(), so at most this many active connections are returned.
     */
    public static final int CONN_MAX = 3;

    /**
     * Counts Connection rows whose active column matches the bound value "1".
     */
    static long count() {
        String[] params = { "1" };
        return Connection.count(Connection.class, "active=?", params);
    }

    /**
     * Same active=1 filter as count(), sorted by name ascending and capped at CONN_MAX rows, so
     * the result can be shorter than count() reports.
     */
    static List<Connection> connections() {
        String[] params = { "1" };
        return Connection.find(Connection.class, "active=?", params,
                null, "name ASC", Integer.toString(CONN_MAX));
    }

    /**
     * Only these four size keys resolve; any other stored size gives null from the map.
     */
    private static Map<String, String> createResMap() {
        Map<String, String> result = new HashMap<>();

        result.put("1080", "1920x1080");
        result.put("720", "1280x720");
        result.put("480", "640x480");
        result.put("240", "320x240");

        return result;
    }

    /**
     * Outcome of parseUrl: error is non-null on failure, while uri is set only when every check
     * passed. The static helpers compare case-insensitively, so "RTMPS" counts as rtmp.
     */
    public static class UriResult {
        public String uri;
        public String host;
        public String scheme;
        public String error;

        static public boolean isRtmp(@NonNull final String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        static public boolean isRtsp(@NonNull final String scheme) {
            return "rtsp".equalsIgnoreCase(scheme) || "rtsps".equalsIgnoreCase(scheme);
        }

        public boolean isRtsp() {
            return isRtsp(scheme);
        }

        static public boolean isSrt(@NonNull final String scheme) {
            return "srt".equalsIgnoreCase(scheme);
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        static public boolean isRist(@NonNull final String scheme) {
            return "rist".equalsIgnoreCase(scheme);
        }

        public boolean isRist() {
            return isRist(scheme);
        }

        static public boolean isSupported(@NonNull final String scheme) {
            return isRtmp(scheme) || isRtsp(scheme) || isSrt(scheme) || isRist(scheme);
        }
    }

    /**
     * Runs the checks in a fixed order and returns at the first failure, leaving the later fields
     * null. Host, then scheme, then support, then RTMP path, then port, then userinfo.
     */
    static public UriResult parseUrl(Context context, @NonNull String connection) {
        UriResult result = new UriResult();
        URI uriAddress;

        try {
            uriAddress = new URI(connection);
        } catch (URISyntaxException e) {
            result.error = e.getMessage();
            return result;
        }

        String host = uriAddress.getHost();
        if (host == null) {
            result.error = context.getString(R.string.no_host);
            return result;
        }
        result.host = host;

        String scheme = uriAddress.getScheme();
        if (scheme == null) {
            result.error = context.getString(R.string.no_scheme);
            return result;
        }

        // Only rtmp(s), rtsp(s), srt and rist pass; the scheme is stored only after this check.
        if (!UriResult.isSupported(scheme)) {
            result.error = String.format(context.getString(R.string.unsupported_scheme), scheme);
            return result;
        }
        result.scheme = scheme;

        if (result.isRtmp()) {
            final String[] schemeParts = connection.split("/");
            if (schemeParts.length < (2 /*scheme*/ + 1 /*host*/ + 2 /*app/stream*/)) {
                result.error = context.getString(R.string.no_app_stream);
                return result;
            }
        }

        // URI.getPort returns -1 when no port is written, so SRT and RIST URLs must state one
        // explicitly.
        int port = uriAddress.getPort();
        if ((result.isSrt() || result.isRist()) && port <= 0) {
            result.error = context.getString(R.string.no_port);
            return result;
        }

        if (!result.isSrt()) {
            String userInfo = uriAddress.getUserInfo();
            if (userInfo != null) {
                result.error = String.format(context.getString(R.string.userinfo_found), userInfo);
                return result;
            }
        } else {
            try {
                connection = new URI(scheme, null,
                        host, port, null, null, null).toString();
            } catch (URISyntaxException e) {
                result.error = e.getMessage();
                return result;
            }
        }

        // For every scheme except SRT this is the caller's string unchanged.
        result.uri = connection;

        return result;
    }

    /**
     * Any string matching none of the resource values, including an unknown stored one, maps to
     * CAMCORDER, the same source as the default.
     */
    private static int audioSourceToInt(Context context, final String audioSrc) {
        int result = MediaRecorder.AudioSource.CAMCORDER;
        if (audioSrc.equals(context.getString(R.string.audio_src_default))) {
            result = MediaRecorder.AudioSource.DEFAULT;
        } else if (audioSrc.equals(context.getString(R.string.audio_src_mic))) {
            result = MediaRecorder.AudioSource.MIC;
        } else if (audioSrc.equals(context.getString(R.string.audio_src_camcorder))) {
            result = MediaRecorder.AudioSource.CAMCORDER;
        } else if (audioSrc.equals(context.getString(R.string.audio_src_voice_communication))) {
            result = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return result;
    }

    private static int getPreferredMic(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String def = context.getString(R.string.audio_src_camcorder);
        final String audioSrc = prefs.getString(context.getString(R.string.preferred_mic_key), def);
        return audioSourceToInt(context, audioSrc);
    }

    /**
     * Returns the stored number times 1000, so "2000" becomes 2000000. A non-numeric value falls
     * back to the default and removes the key, so the next read gets the default without parsing
     * twice.
     */
    static int videoBitRate(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String bitrateStr = prefs.getString(context.getString(R.string.bitrate_key), context.getString(R.string.bitrate_default));
        int bitrate = 0;
        try {
            bitrate = Integer.parseInt(bitrateStr);
        } catch (NumberFormatException e) {
            bitrate = Integer.parseInt(context.getString(R.string.bitrate_default));
            prefs.edit().remove(context.getString(R.string.bitrate_key)).apply();
        }
        return 1000 * bitrate;
    }

    static int preferredMic(Context context) {
        return getPreferredMic(context);
    }

    /**
     * Only AVC or HEVC is accepted; any other stored value is removed synchronously with commit
     * and AVC is used.
     */
    static String videoType(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String fallBack = MediaFormat.MIMETYPE_VIDEO_AVC;
        String mime = prefs.getString(context.getString(R.string.video_codec_key), fallBack);
        if (!(fallBack.equals(mime) || MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime))) {
            prefs.edit().remove(context.getString(R.string.video_codec_key)).commit();
            mime = fallBack;
        }
        // HEVC falls back to AVC when the device has no HEVC encoder, but the stored preference
        // keeps HEVC.
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime)) {
            if (null == selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                mime = fallBack;
            }
        }
        return mime;
    }

    /**
     * The frame size of the stored size preference, e.g. "720" gives 1280x720.
     */
    static Streamer.Size videoSize(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String size = prefs.getString(context.getString(R.string.size_key), context.getString(R.string.size_default));
        // A stored size that is not a key of GROVE_RES_MAP makes get return null, and split then
        // throws.
        final String[] resolution = GROVE_RES_MAP.get(size).split("x");
        return new Streamer.Size(Integer.parseInt(resolution[0]), Integer.parseInt(resolution[1]));
    }

    /**
     * Scans the regular codec list in its own order and returns the first encoder with a matching
     * MIME type, ignoring case. Decoders are skipped, and null means no encoder supports the type.
     */
    static MediaCodecInfo selectCodec(String mimeType) {
        final MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final MediaCodecInfo[] mediaCodecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : mediaCodecInfos) {
            if (!codecInfo.isEncoder())
                continue;
            final String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    public static final int ADAPTIVE_BITRATE_OFF = 0;
    public static final int ADAPTIVE_BITRATE_MODE1 = 1;
    public static final int ADAPTIVE_BITRATE_MODE2 = 2;

    /**
     * Parses the stored string as an int; a non-numeric value throws NumberFormatException, which
     * is not caught here.
     */
    public static int adaptiveBitrate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefVal = prefs.getString(
                context.getString(R.string.adaptive_bitrate_key),
                context.getString(R.string.adaptive_bitrate_value_off));
        return Integer.parseInt(prefVal);
    }

    public static boolean record(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Boolean.parseBoolean gives true only for "true" in any case, so any other default string
        // means recording is off.
        boolean defValue = Boolean.parseBoolean(context.getString(R.string.pref_mp4rec_default));
        return prefs.getBoolean(context.getString(R.string.pref_mp4rec_key), defValue);
    }

    public static int audioBitRate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefVal = prefs.getString(
                context.getString(R.string.pref_audio_bitrate_key),
                context.getString(R.string.audio_bitrate_value_auto));

        // A stored value equal to the auto resource value is a sentinel: the rate is then derived
        // from the current sample rate and channel count with 16-bit PCM. The comparison is
        // numeric, so both strings must parse as ints.
        int result = Integer.parseInt(prefVal);
        String autoVal = context.getString(R.string.audio_bitrate_value_auto);
        if (result == Integer.parseInt(autoVal)) {
            int sr = sampleRate(context);
            int cc = channelCount(context);
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
            result = AudioConfig.calcBitRate(sr, cc, audioEncoding);
        }
        return result;
    }

    public static int sampleRate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String actualValue = prefs.getString(context.getString(R.string.sample_rate_key),
                context.getString(R.string.sample_rate_default));
        return Integer.parseInt(actualValue);
    }

    public static int channelCount(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String defValue = context.getString(R.string.channel_count_default);
        String actualValue = prefs.getString(context.getString(R.string.channel_count_key), defValue);
        return Integer.parseInt(actualValue);
    }

    /**
     * Below Android 10 audio is a boolean preference. From Android 10 on it is a string choice,
     * and audio counts as on for every value except the no-sound one, including the default mic
     * value.
     */
    public static boolean audioOn(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String prefVal = context.getString(R.string.pref_audio_key);
            String defaultVal = context.getString(R.string.pref_audio_default);
            return prefs.getBoolean(prefVal, Boolean.parseBoolean(defaultVal));
        } else {
            String prefVal = context.getString(R.string.sound_key);
            String defVal = context.getString(R.string.sound_mic);
            String actualValue = prefs.getString(prefVal, defVal);
            String noValue = context.getString(R.string.sound_no_sound);
            return !noValue.equals(actualValue);
        }
    }


    /**
     * mode and auth are stored as enum ordinals; an out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ConnectionConfig toConnectionConfig(@NonNull Connection connection) {
        ConnectionConfig connectionConfig = new ConnectionConfig();
        connectionConfig.uri = connection.url;
        connectionConfig.mode = Streamer.MODE.values()[connection.mode];
        connectionConfig.auth = Streamer.AUTH.values()[connection.auth];
        connectionConfig.username = connection.username;
        connectionConfig.password = connection.password;
        return connectionConfig;
    }

    public static SrtConfig toSrtConfig(@NonNull Connection connection) throws URISyntaxException {
        SrtConfig srtConfig = new SrtConfig();
        URI uri = new URI(connection.url);
        // asAddress returns null for host names, which keep the form URI.getHost gives. IPv6
        // literals, which getHost returns in brackets, are written out in the library's full form
        // instead.
        IPAddress ipAddr = new HostName(uri.getHost()).asAddress();
        if (null != ipAddr && ipAddr.isIPv6()) {
            srtConfig.host = ipAddr.toFullString();
        } else {
            srtConfig.host = uri.getHost();
        }
        // -1 when the URL has no port; parseUrl rejects such SRT URLs.
        srtConfig.port = uri.getPort();

        srtConfig.mode = Streamer.MODE.values()[connection.mode];
        srtConfig.passphrase = connection.passphrase;
        srtConfig.pbkeylen = connection.pbkeylen;
        srtConfig.latency = connection.latency;
        srtConfig.maxbw = connection.maxbw;
        srtConfig.streamid = connection.streamid;

        return srtConfig;
    }

    public static RistConfig toRistConfig(@NonNull Connection connection) {
        RistConfig ristConfig = new RistConfig();
        ristConfig.uri = connection.url;
        // Both enums are looked up by the stored ordinal, so mode and ristProfile must be valid
        // indexes.
        ristConfig.mode = Streamer.MODE.values()[connection.mode];
        ristConfig.profile = RistConfig.RIST_PROFILE.values()[connection.ristProfile];
        return ristConfig;
    }

    // video settings from shared prefs
    public static void groveVideoConfig(Context context, Uri.Builder eb) {
        // Empty-string defaults mean an unset preference adds no parameter for res, fps or
        // bitrate. Orientation, format and adaptiveBitrate are always added.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String RES_KEY = context.getString(R.string.size_key);
        String size = prefs.getString(RES_KEY, "");
        if (!size.isEmpty()) {
            // A size that is set but not a map key is skipped here, while videoSize would throw on
            // it.
            String resolution = GROVE_RES_MAP.get(size);
            if (resolution != null) {
                eb.appendQueryParameter("enc[vid][res]", resolution);
            }
        }

        final String ROTATE_KEY = context.getString(R.string.pref_rotate_key);
        boolean rotate = prefs.getBoolean(ROTATE_KEY, false);
        final String orientation = rotate ? "vertical" : "horizontal";
        eb.appendQueryParameter("enc[vid][orientation]", orientation);

        final String FPS_KEY = context.getString(R.string.pref_fps_key);
        String fps = prefs.getString(FPS_KEY, "");
        if (!fps.isEmpty()) {
            eb.appendQueryParameter("enc[vid][fps]", fps);
        }

        final String BITRATE_KEY = context.getString(R.string.bitrate_key);
        // Sent as the stored string, not multiplied by 1000 as videoBitRate does.
        String bitrate = prefs.getString(BITRATE_KEY, "");
        if (!bitrate.isEmpty()) {
            eb.appendQueryParameter("enc[vid][bitrate]", bitrate);
        }

        // Goes through videoType, so a device without an HEVC encoder reports "avc", and an
        // invalid stored codec is removed as a side effect.
        final String type = videoType(context);
        final String videoTypeValue = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(type) ? "hevc" : "avc";
        eb.appendQueryParameter("enc[vid][format]", videoTypeValue);

        // the stored adaptive bitrate mode is passed as is
        final String adaptive = context.getString(R.string.adaptive_bitrate_value_off);
        final String abr = prefs.getString(context.getString(R.string.adaptive_bitrate_key), adaptive);
        eb.appendQueryParameter("enc[vid][adaptiveBitrate]", abr);
    }

    // audio settings from shared prefs
    public static void groveAudioConfig(Context context, Uri.Builder eb) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String channels = prefs.getString(context.getString(R.string.channel_count_key), "");
        if (!channels.isEmpty()) {
            eb.appendQueryParameter("enc[aud][channels]", channels);
        }
        // bitrate is sent in kbps, so the last three zeroes are removed
        final String abr = prefs.getString(context.getString(R.string.pref_audio_bitrate_key), "");
        // "128000" is sent as "128". Values that do not end in "000", such as non-round rates or
        // the auto value if it does not, are left out entirely.
        if (!abr.isEmpty() && abr.endsWith("000")) {
            eb.appendQueryParameter("enc[aud][bitrate]", abr.substring(0, abr.length() - 3));
        }
        final String samples = prefs.getString(context.getString(R.string.sample_rate_key), "");
        if (!samples.isEmpty()) {
            eb.appendQueryParameter("enc[aud][samples]", samples);
        }
    }

    public static void groveRecordConfig(Context context, Uri.Builder eb) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The enable flag is always sent; a duration is added only when recording is on, as the
        // stored string.
        boolean enabled = SettingsUtils.record(context);
        eb.appendQueryParameter("enc[record][enable]", enabled ? "on" : "off");
        if (enabled) {
            final String durationPrefKey = context.getString(R.string.record_duration_key);
            final String durationDef = context.getString(R.string.record_duration_default);
            final String duration = prefs.getString(durationPrefKey, durationDef);
            eb.appendQueryParameter("enc[record][duration]", duration);
        }
    }

    /**
     * Each call appends another set of "conn[][...]" keys to the same builder, so several
     * connections can go into one URI. url and name are always added, and rewrite is always "on".
     */
    public static void connToGrove(Connection connection, Uri.Builder eb) {
        final String prefix = "conn[][";
        eb.appendQueryParameter(prefix + "url]", connection.url);
        eb.appendQueryParameter(prefix + "name]", connection.name);
        eb.appendQueryParameter(prefix + "rewrite]", "on");


        if (null != connection.username && !connection.username.isEmpty()) {
            eb.appendQueryParameter(prefix + "user]", connection.username);
        }
        if (null != connection.password && !connection.password.isEmpty()) {
            eb.appendQueryParameter(prefix + "pass]", connection.password);
        }
        // startsWith is case-sensitive and also matches "rtmps", unlike the case-insensitive
        // UriResult checks.
        if (connection.url.startsWith("rtmp") && connection.auth < GROVE_TARGET_MAP.length) {
            eb.appendQueryParameter(prefix + "target]", GROVE_TARGET_MAP[connection.auth]);
        }

        // Latency and max bandwidth are always sent for SRT, while the key length travels only
        // together with a non-empty passphrase.
        if (connection.url.startsWith("srt")) {
            eb.appendQueryParameter(prefix + "srtlatency]", String.format("%d", connection.latency));
            eb.appendQueryParameter(prefix + "srtmaxbw]", String.format("%d", connection.maxbw));
            // passphrase plus PBKL can be used
            if (null != connection.passphrase && !connection.passphrase.isEmpty()) {
                eb.appendQueryParameter(prefix + "srtpass]", connection.passphrase);
                eb.appendQueryParameter(prefix + "srtpbkl]", String.format("%d", connection.pbkeylen));
            }
            if (null != connection.streamid && !connection.streamid.isEmpty()) {
                eb.appendQueryParameter(prefix + "srtstreamid]", connection.streamid);
            }

        }
        // Profiles outside GROVE_RISTPROFILE_MAP are skipped rather than sent.
        if (connection.url.startsWith("rist") && connection.ristProfile < GROVE_RISTPROFILE_MAP.length) {
            eb.appendQueryParameter(prefix + "ristProfile]", GROVE_RISTPROFILE_MAP[connection.ristProfile]);
        }
    }
}
