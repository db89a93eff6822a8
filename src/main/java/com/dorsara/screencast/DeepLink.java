/*
 * Turns a settings link into stored connections and preferences in three steps: parseDeepLink
 * splits the query into the nested JSON tree mSettings, hasParsedSettings and
 * getImportConfirmationBody report what was found, and importSettings writes it, collecting a
 * report that getImportResultBody joins. All steps share the one instance and its state, and
 * parseDeepLink only adds to mSettings, so reset must run before a new link is parsed or pairs
 * from the previous link stay in the tree. Connections are saved as Sugar ORM records. The vid,
 * aud and record groups each go into the default shared preferences through their own editor,
 * applied only when the group has at least one accepted key.
 */
package com.dorsara.screencast;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the settings link that ExportGroveActivity builds, e.g.
 * larix://set/v1?conn[][url]=…&conn[][name]=…&enc[vid][res]=1920x1080, and stores what it holds
 * under the keys SettingsUtils.grove*Config and connToGrove read, each mapping reversed.
 */
public final class DeepLink {
    /**
     * The one instance handed out by getInstance; its mSettings and mResult carry state from
     * parsing through confirmation to import.
     */
    private static final DeepLink sInstance = new DeepLink();

    private static final String SCHEME = "larix";

    /**
     * Setting groups of the link, in the order of R.array.grove_export_parameters, and the keys
     * each one may hold.
     */
    private static final String[] GROUPS = { "vid", "aud", "record" };
    /**
     * Row i lists the keys of GROUPS[i]; group(i) treats a group as present only if it holds at
     * least one of them, so enc[vid][foo]=1 alone imports nothing.
     */
    private static final String[][] GROUP_KEYS = {
            { "res", "orientation", "fps", "bitrate", "format", "adaptiveBitrate" },
            { "channels", "bitrate", "samples" },
            { "enable", "duration" }
    };

    /**
     * The parsed query, e.g. {"conn":[{"url":…,"name":…}],"enc":{"vid":{"res":"1920x1080"}}}.
     */
    private JSONObject mSettings = new JSONObject();

    /**
     * Lines of the import report, filled by importSettings.
     */
    private final List<String> mResult = new ArrayList<>();

    public static DeepLink getInstance() {
        return sInstance;
    }

    /**
     * Only the scheme is compared; the host and path (set/v1 in the example above) are not
     * checked.
     */
    public boolean isDeepLinkUrl(Context context, Uri uri) {
        return SCHEME.equals(uri.getScheme());
    }

    public void reset() {
        mSettings = new JSONObject();
        mResult.clear();
    }

    /**
     * Pairs are read in link order. "enc[vid][res]" nests objects; "conn[][url]" appends to a
     * list and starts a new entry when the last one has that field already. A key with unbalanced
     * brackets, or one whose kind clashes with an earlier key (e.g. "enc=1" then "enc[vid][res]"),
     * throws JSONException.
     */
    public void parseDeepLink(Uri uri) throws JSONException {
        // The encoded query keeps percent escapes, so an encoded '&' or '=' inside a value does
        // not split the pair; key and value are decoded only after splitting.
        final String query = uri.getEncodedQuery();
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int eq = pair.indexOf('=');
            // A pair without '=' stores an empty value under its key, which every importer below
            // rejects.
            final String key = Uri.decode(eq < 0 ? pair : pair.substring(0, eq));
            final String value = eq < 0 ? "" : Uri.decode(pair.substring(eq + 1));
            put(splitKey(key), value);
        }
    }

    /**
     * "conn[][url]" gives conn, "", url.
     */
    private static List<String> splitKey(String key) throws JSONException {
        // The part before the first '[' is the base name, or the whole key if it has no bracket;
        // each bracket pair then adds its contents, an empty one giving "".
        final List<String> parts = new ArrayList<>();
        int open = key.indexOf('[');
        parts.add(open < 0 ? key : key.substring(0, open));
        // After each ']' the next character must be '[' again: "a[b]c" throws because 'c' follows
        // the ']', and "a[b" throws because no ']' follows; the loop ends when the key is used up.
        while (open >= 0 && open < key.length()) {
            final int close = key.indexOf(']', open);
            if (key.charAt(open) != '[' || close < 0) {
                throw new JSONException("Malformed key: " + key);
            }
            parts.add(key.substring(open + 1, close));
            open = close + 1;
        }
        return parts;
    }

    /**
     * Walks mSettings along all parts but the last, creating objects and arrays as needed, and
     * sets the last part to the value; a plain key like "name" is set on the root itself.
     */
    private void put(List<String> parts, String value) throws JSONException {
        JSONObject node = mSettings;
        final int last = parts.size() - 1;
        for (int i = 0; i < last; i++) {
            final String part = parts.get(i);
            // Trace of conn[][url]=a, conn[][name]=n, conn[][url]=b: the first pair starts an
            // entry, the second fills its name, and the third finds url already set, so the list
            // ends with two entries.
            if (parts.get(i + 1).isEmpty()) {
                // "name[]" is a list
                final JSONArray list = node.has(part) ? node.getJSONArray(part) : new JSONArray();
                node.put(part, list);
                // A trailing "[]", as in list[]=x, appends the value itself to the list rather
                // than an object.
                if (++i == last) {
                    list.put(value);
                    return;
                }
                // optJSONObject gives null for an empty list or when the last element is not an
                // object, and a fresh entry is started then too.
                JSONObject entry = list.optJSONObject(list.length() - 1);
                if (entry == null || entry.has(parts.get(i + 1))) {
                    entry = new JSONObject();
                    list.put(entry);
                }
                node = entry;
            } else {
                final JSONObject child = node.has(part) ? node.getJSONObject(part) : new JSONObject();
                node.put(part, child);
                node = child;
            }
        }
        // Repeating a key keeps the last value: enc[vid][res]=a then enc[vid][res]=b leaves b.
        node.put(parts.get(last), value);
    }

    /**
     * Connection entries with both a url and a name; others are skipped.
     */
    private List<JSONObject> connections() {
        final List<JSONObject> result = new ArrayList<>();
        final JSONArray list = mSettings.optJSONArray("conn");
        // optJSONArray gives null when conn is absent or is not a list, which the loop condition
        // stops on.
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject entry = list.optJSONObject(i);
            if (entry != null && !entry.optString("url").isEmpty() && !entry.optString("name").isEmpty()) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The setting group GROUPS[index], or null when it holds none of its keys.
     */
    private JSONObject group(int index) {
        final JSONObject enc = mSettings.optJSONObject("enc");
        final JSONObject group = enc == null ? null : enc.optJSONObject(GROUPS[index]);
        if (group != null) {
            for (String key : GROUP_KEYS[index]) {
                if (group.has(key)) {
                    return group;
                }
            }
        }
        return null;
    }

    public boolean hasParsedSettings() {
        // True if there is at least one complete connection or at least one group holding a known
        // key.
        boolean found = !connections().isEmpty();
        for (int i = 0; i < GROUPS.length; i++) {
            found |= group(i) != null;
        }
        return found;
    }

    public String getImportConfirmationBody(Context context) {
        // The result is used as HTML: each string is passed through htmlEncode, so names and urls
        // from the link appear as text and only the <b> and <br> tags built here act as markup.
        final StringBuilder body = new StringBuilder("<b>")
                .append(TextUtils.htmlEncode(context.getString(R.string.deep_link_confirm)))
                .append("</b>");
        for (JSONObject entry : connections()) {
            body.append("<br>").append(TextUtils.htmlEncode(context.getString(
                    R.string.deep_link_connection, entry.optString("name"), entry.optString("url"))));
        }
        final String[] groupNames = context.getResources().getStringArray(R.array.grove_export_parameters);
        for (int i = 0; i < GROUPS.length; i++) {
            if (group(i) != null) {
                body.append("<br>").append(TextUtils.htmlEncode(groupNames[i]));
            }
        }
        return body.toString();
    }

    public void importSettings(Context context) {
        // Cleared again here, so running the import twice reports only the last run.
        mResult.clear();
        for (JSONObject entry : connections()) {
            importConnection(context, entry);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String[] groupNames = context.getResources().getStringArray(R.array.grove_export_parameters);
        for (int i = 0; i < GROUPS.length; i++) {
            final JSONObject group = group(i);
            if (group == null) {
                continue;
            }
            // One editor per group, applied only when stored is true; a group whose keys all fail
            // leaves the preferences untouched and adds no report line.
            final SharedPreferences.Editor editor = prefs.edit();
            final boolean stored;
            // The index picks the importer in GROUPS order: 0 vid, 1 aud, 2 record.
            if (i == 0) {
                stored = importVideo(context, group, editor);
            } else if (i == 1) {
                stored = importAudio(context, group, editor);
            } else {
                stored = importRecord(context, group, editor);
            }
            if (stored) {
                editor.apply();
                mResult.add(context.getString(R.string.deep_link_settings_applied, groupNames[i]));
            }
        }
    }

    /**
     * With rewrite=on a stored connection of the same name is replaced, keeping its id and its
     * active state; otherwise the connection is added. A RIST profile that R.array.rist_profile_values
     * does not offer keeps the default.
     */
    private void importConnection(Context context, JSONObject entry) {
        final String name = entry.optString("name");
        final Connection connection = new Connection(name, entry.optString("url"));
        // Absent user or pass leave the fields null, not empty.
        connection.username = optString(entry, "user");
        connection.password = optString(entry, "pass");
        // The target text becomes an auth ordinal by its position in GROVE_TARGET_MAP; an absent
        // or unknown target gives -1 and leaves auth at 0.
        final int auth = Arrays.asList(SettingsUtils.GROVE_TARGET_MAP).indexOf(entry.optString("target"));
        if (auth >= 0) {
            connection.auth = auth;
        }
        final int profile = Arrays.asList(SettingsUtils.GROVE_RISTPROFILE_MAP).indexOf(entry.optString("ristProfile"));
        if (profile >= 0 && profile < context.getResources().getStringArray(R.array.rist_profile_values).length) {
            connection.ristProfile = profile;
        }
        // optInt falls back to the current value when the key is absent or not a number, so
        // latency and maxbw stay 0 and pbkeylen stays 16.
        connection.latency = entry.optInt("srtlatency", connection.latency);
        connection.maxbw = entry.optInt("srtmaxbw", connection.maxbw);
        connection.passphrase = optString(entry, "srtpass");
        connection.pbkeylen = entry.optInt("srtpbkl", connection.pbkeylen);
        connection.streamid = optString(entry, "srtstreamid");

        boolean replaced = false;
        if ("on".equals(entry.optString("rewrite"))) {
            // The name is passed as a bound argument; if several records share it, only the first
            // found is replaced.
            final List<Connection> found = Connection.find(Connection.class, "name = ?", name);
            if (!found.isEmpty()) {
                // Taking the old id makes save overwrite that row instead of adding a second one.
                connection.setId(found.get(0).getId());
                connection.active = found.get(0).active;
                replaced = true;
            }
        }
        if (!replaced) {
            // As in ConnectionWizard, only the first connection ever saved is made active.
            connection.active = Connection.count(Connection.class) == 0;
        }
        connection.save();
        mResult.add(context.getString(replaced
                ? R.string.deep_link_connection_replaced : R.string.deep_link_connection_added, name));
    }

    private boolean importVideo(Context context, JSONObject vid, SharedPreferences.Editor editor) {
        boolean stored = false;
        final String res = vid.optString("res");
        // res has to equal one of GROVE_RES_MAP's values exactly, e.g. 1920x1080; the matching key
        // is what size_key stores.
        for (Map.Entry<String, String> size : SettingsUtils.GROVE_RES_MAP.entrySet()) {
            if (size.getValue().equals(res)) {
                editor.putString(context.getString(R.string.size_key), size.getKey());
                stored = true;
            }
        }
        final String orientation = vid.optString("orientation");
        // vertical sets the rotate preference true and horizontal false, which startCast turns
        // into a portrait size; any other text leaves it unchanged.
        if ("vertical".equals(orientation) || "horizontal".equals(orientation)) {
            editor.putBoolean(context.getString(R.string.pref_rotate_key), "vertical".equals(orientation));
            stored = true;
        }
        final String format = vid.optString("format");
        if ("hevc".equals(format) || "avc".equals(format)) {
            editor.putString(context.getString(R.string.video_codec_key),
                    "hevc".equals(format) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC);
            stored = true;
        }
        // fps, bitrate and adaptiveBitrate are stored unscaled, as decimal strings.
        stored |= putInteger(editor, context.getString(R.string.pref_fps_key), vid, "fps", 1);
        stored |= putInteger(editor, context.getString(R.string.bitrate_key), vid, "bitrate", 1);
        stored |= putInteger(editor, context.getString(R.string.adaptive_bitrate_key), vid, "adaptiveBitrate", 1);
        return stored;
    }

    private boolean importAudio(Context context, JSONObject aud, SharedPreferences.Editor editor) {
        // channels and samples are stored as given; a group with only bad values returns false.
        boolean stored = putInteger(editor, context.getString(R.string.channel_count_key), aud, "channels", 1);
        stored |= putInteger(editor, context.getString(R.string.sample_rate_key), aud, "samples", 1);
        // The link has kbps, the preference bps
        stored |= putInteger(editor, context.getString(R.string.pref_audio_bitrate_key), aud, "bitrate", 1000);
        return stored;
    }

    private boolean importRecord(Context context, JSONObject record, SharedPreferences.Editor editor) {
        boolean stored = false;
        final String enable = record.optString("enable");
        // Only the exact texts on and off change the recording switch.
        if ("on".equals(enable) || "off".equals(enable)) {
            editor.putBoolean(context.getString(R.string.pref_mp4rec_key), "on".equals(enable));
            stored = true;
        }
        stored |= putInteger(editor, context.getString(R.string.record_duration_key), record, "duration", 1);
        return stored;
    }

    /**
     * These preferences are read with Integer.parseInt, so a value that is not an integer is
     * skipped.
     */
    private static boolean putInteger(SharedPreferences.Editor editor, String prefKey,
                                      JSONObject group, String key, int scale) {
        try {
            // e.g. bitrate=128 in aud with scale 1000 stores the string "128000"; an absent key or
            // a value like 12.5 fails parseInt and stores nothing.
            editor.putString(prefKey, Integer.toString(Integer.parseInt(group.optString(key)) * scale));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String optString(JSONObject entry, String key) {
        // An absent key gives null rather than optString's default, so the record field is left
        // unset.
        return entry.has(key) ? entry.optString(key) : null;
    }

    public String getImportResultBody(Context context) {
        // One line per imported connection and applied group, in import order; empty after reset
        // until importSettings runs.
        return TextUtils.join("\n", mResult);
    }
}
