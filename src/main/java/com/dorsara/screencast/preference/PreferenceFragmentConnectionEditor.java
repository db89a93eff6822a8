/*
 * Builds an editing screen for one stored Connection, whose id the connection list leaves in
 * DataHolder under EDITED_CONNECTION. onCreatePreferences loads that record into mConnection and
 * either fills the screen through addPreferences or finishes the activity when the id or the row
 * is missing. addPreferences picks the fields from the scheme of the stored URL: credentials for
 * RTSP, and for RTMP only when both login and password are set; the SRT fields for SRT; and a
 * profile list for RIST. No field persists on its own. mChangeListener writes each accepted edit
 * into mConnection and saves it, and mClickListener deletes the record after a confirmation
 * dialog.
 */
package com.dorsara.screencast.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.dorsara.libstream.Streamer;
import com.dorsara.screencast.Connection;
import com.dorsara.screencast.R;
import com.dorsara.screencast.SettingsUtils;

import java.util.Arrays;
import java.util.List;

public final class PreferenceFragmentConnectionEditor extends PreferenceFragmentBase {
    private final String TAG = "ConnectionEditor";

    private final String KEY_NAME = "name";
    private final String KEY_URL = "url";
    private final String KEY_DELETE = "delete";
    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";
    private final String KEY_PASSPHRASE = "passphrase";
    private final String KEY_PBKEYLEN = "pbkeylen";
    private final String KEY_LATENCY = "latency";
    private final String KEY_MAXBW = "maxbw";
    private final String KEY_STREAMID = "streamid";
    private final String KEY_RIST_PROFILE = "rist_profile";
    private final String KEY_AUTH_HINT = "auth_hint";

    /**
     * Record being edited, set only in onCreatePreferences. The listeners use it without null
     * checks, which holds because preferences are added only after it was found.
     */
    private Connection mConnection;

    public PreferenceFragmentConnectionEditor() {
        // Empty
    }

    @Override protected int getTitleRes() {
        return R.string.pref_activity_header_connection_editor;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML resource only supplies a PreferenceScreen; removeAll then empties it so the
        // screen holds just the preferences built in code.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);

        final PreferenceScreen screen = getPreferenceScreen();
        screen.removeAll();
        // The id is stored as a decimal string, the text of Long.toString(getId()) in the
        // connection list, so it is parsed back to a long here.
        final String editedId = (String) DataHolder.getInstance().get(DataHolder.EDITED_CONNECTION);
        if (editedId != null) {
            mConnection = Connection.findById(Connection.class, Long.parseLong(editedId));
            if (mConnection != null) {
                addPreferences(screen);
            }
        }

        // With no id, or an id whose row is gone, there is nothing to edit and the host activity
        // is closed. For example, after a delete the id is removed from DataHolder, so a recreated
        // fragment lands here.
        if ((editedId == null) || (mConnection == null)) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private void addPreferences(@NonNull PreferenceScreen screen) {
        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // Only the scheme checks use the parse result; the fields show mConnection.url as stored.
        SettingsUtils.UriResult parseResult = SettingsUtils.parseUrl(ctx, mConnection.url);

        EditTextPreference name = new EditTextPreference(ctx);
        name.setKey(KEY_NAME);
        // Non-persistent so nothing goes to SharedPreferences; the value reaches the database only
        // through mChangeListener.
        name.setPersistent(false);
        name.setOnPreferenceChangeListener(mChangeListener);
        // The name is shown as the title because the summary line is kept for the CDN type.
        name.setTitle(mConnection.name);
        name.setText(mConnection.name);
        screen.addPreference(name);

        final EditTextPreference url = new EditTextPreference(ctx);
        url.setKey(KEY_URL);
        url.setPersistent(false);
        url.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override public void onBindEditText(@NonNull EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            }
        });
        url.setOnPreferenceChangeListener(mChangeListener);
        url.setTitle(R.string.connection_url);
        url.setText(mConnection.url);
        url.setSummary(mConnection.url);
        screen.addPreference(url);

        // auth holds an ordinal of Streamer.AUTH, so it indexes values() directly; any type other
        // than DEFAULT is named in the name's summary.
        if (Streamer.AUTH.values()[mConnection.auth] != Streamer.AUTH.DEFAULT) {
            name.setSummary(String.format(getString(R.string.cdn_type), Streamer.AUTH.values()[mConnection.auth]));
        }

        boolean hasAuth;
        // RTSP always shows credentials, RTMP only when both login and password are set
        hasAuth = (parseResult.isRtsp());
        hasAuth |= (parseResult.isRtmp()) && (mConnection.username != null) && !mConnection.username.isEmpty()
                                           && (mConnection.password != null) && !mConnection.password.isEmpty();

        if (hasAuth) {
            EditTextPreference username = new EditTextPreference(ctx);
            username.setKey(KEY_USERNAME);
            username.setPersistent(false);
            username.setOnPreferenceChangeListener(mChangeListener);
            username.setTitle(R.string.connection_login);
            if (mConnection.username != null) {
                username.setText(mConnection.username);
                username.setSummary(mConnection.username);
            }
            screen.addPreference(username);

            EditTextPreference password = new EditTextPreference(ctx);
            password.setKey(KEY_PASSWORD);
            password.setPersistent(false);
            password.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
            password.setOnPreferenceChangeListener(mChangeListener);
            password.setTitle(R.string.connection_password);
            if (mConnection.password != null) {
                password.setText(mConnection.password);
                // Each character is masked, so "secret" shows as "******".
                password.setSummary(mConnection.password.replaceAll(".", "*"));
            }
            screen.addPreference(password);
        }

        // The hint is always added, hidden when not needed, so the URL handler can find it and
        // make it visible after a scheme change.
        Preference hint = new Preference(ctx);
        hint.setKey(KEY_AUTH_HINT);
        hint.setPersistent(false);
        hint.setSummary(R.string.rtmp_auth_hint);
        hint.setVisible(parseResult.isRtmp() && !hasAuth);
        screen.addPreference(hint);

        if (parseResult.isSrt()) {
            EditTextPreference passphrase = new EditTextPreference(ctx);
            passphrase.setKey(KEY_PASSPHRASE);
            passphrase.setPersistent(false);
            passphrase.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            });
            passphrase.setOnPreferenceChangeListener(mChangeListener);
            passphrase.setTitle(R.string.passphrase);
            if (mConnection.passphrase != null) {
                passphrase.setText(mConnection.passphrase);
                passphrase.setSummary(mConnection.passphrase.replaceAll(".", "*"));
            }
            screen.addPreference(passphrase);

            ListPreference pbkeylen = new ListPreference(ctx);
            pbkeylen.setKey(KEY_PBKEYLEN);
            pbkeylen.setPersistent(false);
            pbkeylen.setOnPreferenceChangeListener(mChangeListener);
            pbkeylen.setTitle(R.string.pbkeylen);
            pbkeylen.setEntryValues(R.array.pbkeylen_values);
            pbkeylen.setEntries(R.array.pbkeylen_entries);
            // Positions in this list are used as positions in pbkeylen_values. A stored 24 gives
            // index 1. A value outside the list gives -1; setValueIndex then indexes the
            // entry-values array with -1 and throws, and the catch falls back to the first entry.
            List<Integer> entryValues = Arrays.asList(16, 24, 32);
            try {
                pbkeylen.setValueIndex(entryValues.indexOf(mConnection.pbkeylen));
            } catch (ArrayIndexOutOfBoundsException e) {
                pbkeylen.setValueIndex(0);
            }
            // Summary shows the entry label of the selected value.
            pbkeylen.setSummary(pbkeylen.getEntry());
            screen.addPreference(pbkeylen);

            EditTextPreference latency = new EditTextPreference(ctx);
            latency.setKey(KEY_LATENCY);
            latency.setPersistent(false);
            latency.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
            latency.setOnPreferenceChangeListener(mChangeListener);
            latency.setTitle(R.string.latency);
            screen.addPreference(latency);
            // Must run after addPreference, because updateLatencyPreference looks the field up on
            // the screen by key.
            updateLatencyPreference(screen);

            EditTextPreference maxbw = new EditTextPreference(ctx);
            maxbw.setKey(KEY_MAXBW);
            maxbw.setPersistent(false);
            maxbw.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override public void onBindEditText(@NonNull EditText editText) {
                    // Signed input allows -1 to be typed.
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                }
            });
            maxbw.setOnPreferenceChangeListener(mChangeListener);
            maxbw.setTitle(R.string.maxbw);
            screen.addPreference(maxbw);
            // Same ordering need as for latency: the field must be on the screen before the
            // lookup.
            updateMaxbwPreference(screen);

            EditTextPreference streamid = new EditTextPreference(ctx);
            streamid.setKey(KEY_STREAMID);
            streamid.setPersistent(false);
            streamid.setOnPreferenceChangeListener(mChangeListener);
            streamid.setTitle(R.string.streamid);
            if (mConnection.streamid != null) {
                streamid.setText(mConnection.streamid);
                streamid.setSummary(mConnection.streamid);
            }
            screen.addPreference(streamid);
        }

        if (parseResult.isRist()) {
            ListPreference ristProfile = new ListPreference(ctx);
            ristProfile.setKey(KEY_RIST_PROFILE);
            ristProfile.setPersistent(false);
            ristProfile.setOnPreferenceChangeListener(mChangeListener);
            ristProfile.setTitle(R.string.rist_profile);
            ristProfile.setEntryValues(R.array.rist_profile_values);
            ristProfile.setEntries(R.array.rist_profile_entries);
            // The stored profile is used directly as an index, so it must be within
            // rist_profile_values.
            ristProfile.setValueIndex(mConnection.ristProfile);
            ristProfile.setSummary(ristProfile.getEntry());
            screen.addPreference(ristProfile);
        }

        final Preference deleteConnection = new Preference(ctx);
        deleteConnection.setKey(KEY_DELETE);
        deleteConnection.setPersistent(false);
        // Title embeds the name; a rename in mChangeListener rebuilds it.
        deleteConnection.setTitle(String.format(getString(R.string.delete_connection), mConnection.name));
        deleteConnection.setOnPreferenceClickListener(mClickListener);
        screen.addPreference(deleteConnection);
    }

    /**
     * Text holds the raw number, so the edit box opens with it. A latency of 0 gives text "0" and
     * the use_default summary.
     */
    private void updateLatencyPreference(@NonNull PreferenceScreen screen) {
        EditTextPreference preference = screen.findPreference(KEY_LATENCY);
        preference.setText(Integer.toString(mConnection.latency));
        preference.setSummary(0 == mConnection.latency? getString(R.string.use_default) : Integer.toString(mConnection.latency));
    }

    /**
     * Summary maps 0 and -1 to their own strings and shows any other value as a number, e.g. 5000
     * shows "5000".
     */
    private void updateMaxbwPreference(@NonNull PreferenceScreen screen) {
        String summary;
        switch (mConnection.maxbw) {
            case  0: summary = getString(R.string.srt_maxbw_relative); break;
            case -1: summary = getString(R.string.srt_maxbw_infinite); break;
            default: summary = Integer.toString(mConnection.maxbw); break;
        }

        EditTextPreference preference = screen.findPreference(KEY_MAXBW);
        preference.setText(Integer.toString(mConnection.maxbw));
        preference.setSummary(summary);
    }

    /**
     * Returning true lets the preference take the typed value as its text; returning false keeps
     * the old text. The paths that return false are an empty value for a field that cannot be
     * cleared, login or password cleared on a non-RTSP URL, and unparseable latency or bandwidth.
     */
    private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // EditTextPreference and ListPreference both report String values, so the cast holds
            // for every field on this screen.
            String value = (String) newValue;
            switch (preference.getKey()) {
                case KEY_NAME:
                case KEY_URL:
                case KEY_USERNAME:
                case KEY_PASSWORD:
                case KEY_PASSPHRASE:
                case KEY_STREAMID:
                    // Only free-text fields are trimmed; a value of only spaces becomes empty and
                    // takes the clearing branch below.
                    value = value.trim();
                    break;
                default:
                    break;
            }
            final PreferenceScreen screen = getPreferenceScreen();

            if (value.isEmpty()) {
                switch (preference.getKey()) {
                    case KEY_USERNAME:
                    case KEY_PASSWORD: {
                        // Outside RTSP a login or password cannot be cleared on its own, since
                        // RTMP credentials appear only as a pair; the user gets the hint instead.
                        if (!SettingsUtils.UriResult.isRtsp(Uri.parse(mConnection.url).getScheme())) {
                            showToast(getString(R.string.rtmp_auth_hint));
                            return false; // Don't change field's value, do not save changes into DB
                        }
                        if (KEY_USERNAME.equals(preference.getKey())) {
                            mConnection.username = null;
                            Preference username = screen.findPreference(KEY_USERNAME);
                            username.setSummary("");
                        }
                        else {
                            mConnection.password = null;
                            Preference password = screen.findPreference(KEY_PASSWORD);
                            password.setSummary("");
                        }
                        break;
                    }
                    case KEY_PASSPHRASE:
                        mConnection.passphrase = null;
                        screen.findPreference(KEY_PASSPHRASE).setSummary("");
                        break;
                    case KEY_LATENCY:
                        mConnection.latency = 0;
                        updateLatencyPreference(screen);
                        break;
                    case KEY_MAXBW:
                        mConnection.maxbw = 0;
                        updateMaxbwPreference(screen);
                        break;
                    case KEY_STREAMID:
                        mConnection.streamid = null;
                        screen.findPreference(KEY_STREAMID).setSummary("");
                        break;
                    default:
                        // Name, URL, key length and RIST profile cannot be empty, so the edit is
                        // refused.
                        return false;
                }
                // One save covers whichever field was cleared above.
                mConnection.save();
                return true;
            }

            switch (preference.getKey()) {
                case KEY_NAME: {
                    mConnection.name = value;
                    final EditTextPreference name = screen.findPreference(KEY_NAME);
                    name.setTitle(mConnection.name);
                    Preference deleteConnection = screen.findPreference(KEY_DELETE);
                    deleteConnection.setTitle(String.format(getString(R.string.delete_connection), mConnection.name));
                    mConnection.save();
                    break;
                }
                case KEY_URL: {
                    Context ctx = getCtx();
                    if (ctx == null) {
                        break;
                    }
                    // The new URL is validated before anything changes; on failure the summary
                    // shows the rejected text while mConnection.url keeps the old one.
                    SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(ctx, value);
                    if (uriResult.uri == null) {
                        showToast(uriResult.error);
                        screen.findPreference(KEY_URL).setSummary(value);
                        break;
                    }
                    // RTSP drops any CDN type and resets it to DEFAULT.
                    if (uriResult.isRtsp()) {
                        mConnection.auth = Streamer.AUTH.DEFAULT.ordinal();
                    }
                    // RTMP keeps credentials only for the LLNW, RTMP and AKAMAI types. Example:
                    // switching an RTSP connection with DEFAULT auth to rtmp removes both fields,
                    // nulls the stored login and password, and shows the hint.
                    if ( (uriResult.isRtmp()) && (mConnection.auth != Streamer.AUTH.LLNW.ordinal())
                          && (mConnection.auth != Streamer.AUTH.RTMP.ordinal())
                          && (mConnection.auth != Streamer.AUTH.AKAMAI.ordinal())) {
                        Preference username = screen.findPreference(KEY_USERNAME);
                        Preference password = screen.findPreference(KEY_PASSWORD);
                        if (username != null) {
                            screen.removePreference(username);
                            mConnection.username = null;
                        }
                        if (password != null) {
                            screen.removePreference(password);
                            mConnection.password = null;
                        }
                        Preference hint = screen.findPreference(KEY_AUTH_HINT);
                        // The hint is added on every build, so the lookup finds it.
                        hint.setVisible(true);
                    }
                    // Any key length other than 16, 24 or 32 becomes 16, so later SRT editing
                    // starts from a valid choice.
                    if ((mConnection.pbkeylen != 16) && (mConnection.pbkeylen != 24) && (mConnection.pbkeylen != 32)) {
                        mConnection.pbkeylen = 16;
                    }
                    // The parsed form from uriResult.uri is stored, not the raw text. The screen
                    // is not rebuilt here, so fields for the new scheme appear only the next time
                    // addPreferences runs.
                    mConnection.url = uriResult.uri;
                    final EditTextPreference url = screen.findPreference(KEY_URL);
                    url.setSummary(mConnection.url);
                    mConnection.save();
                    break;
                }
                case KEY_USERNAME:
                    mConnection.username = value;
                    final EditTextPreference username = screen.findPreference(KEY_USERNAME);
                    username.setSummary(mConnection.username);
                    mConnection.save();
                    break;
                case KEY_PASSWORD:
                    mConnection.password = value;
                    final EditTextPreference password = screen.findPreference(KEY_PASSWORD);
                    password.setSummary(mConnection.password.replaceAll(".", "*"));
                    mConnection.save();
                    break;
                case KEY_PASSPHRASE:
                    // Passphrase length must be 10 to 79 characters; a 9-character entry shows a
                    // toast and is not stored.
                    if (value.length() < 10) {
                        showToast(getString(R.string.passphrase_too_short));
                        break;
                    }
                    if (value.length() > 79) {
                        showToast(getString(R.string.passphrase_too_long));
                        break;
                    }
                    mConnection.passphrase = value;
                    final EditTextPreference passphrase = screen.findPreference(KEY_PASSPHRASE);
                    passphrase.setSummary(mConnection.passphrase.replaceAll(".", "*"));
                    mConnection.save();
                    break;
                case KEY_PBKEYLEN:
                    // The value comes from pbkeylen_values and is parsed as a number; the summary
                    // shows that number, not the entry label.
                    mConnection.pbkeylen = Integer.parseInt(value);
                    final ListPreference pbkeylen = screen.findPreference(KEY_PBKEYLEN);
                    pbkeylen.setSummary(Integer.toString(mConnection.pbkeylen));
                    mConnection.save();
                    break;
                case KEY_LATENCY:
                    try {
                        // parseInt fails for text like "99999999999" that is out of int range;
                        // returning false keeps the old text.
                        mConnection.latency = Integer.parseInt(value);
                        updateLatencyPreference(screen);
                        mConnection.save();
                    }
                    catch (NumberFormatException e) {
                        // Do not change preference text
                        return false;
                    }
                    break;
                case KEY_MAXBW:
                    try {
                        int newMaxbw = Integer.parseInt(value);
                        // Anything below -1 becomes 0, e.g. -5 is stored as 0 and shows the
                        // srt_maxbw_relative summary.
                        mConnection.maxbw = (newMaxbw >= -1) ? newMaxbw : 0;  // check range
                        updateMaxbwPreference(screen);
                        mConnection.save();
                    }
                    catch (NumberFormatException e) {
                        // Do not change preference text
                        return false;
                    }
                    break;
                case KEY_STREAMID: {
                    // Stream ids longer than 512 characters are refused with a toast.
                    if (value.length() > 512) {
                        showToast(getString(R.string.streamid_too_long));
                        break;
                    }
                    mConnection.streamid = value;
                    final EditTextPreference streamid = screen.findPreference(KEY_STREAMID);
                    streamid.setSummary(mConnection.streamid);
                    mConnection.save();
                    break;
                }
                case KEY_RIST_PROFILE: {
                    // The profile value is parsed and then used as an index into the entry labels,
                    // so values must be 0-based positions matching the entries.
                    mConnection.ristProfile = Integer.parseInt(value);
                    String[] entries = getResources().getStringArray(R.array.rist_profile_entries);
                    final ListPreference profile = screen.findPreference(KEY_RIST_PROFILE);
                    profile.setSummary(entries[mConnection.ristProfile]);
                    mConnection.save();
                    break;
                }
            }

            // Runs after every non-empty edit, including refused ones, and sets or clears the CDN
            // type shown under the name. After a switch to RTSP, auth is DEFAULT, so the summary
            // is cleared.
            String cdnType = (Streamer.AUTH.values()[mConnection.auth] != Streamer.AUTH.DEFAULT) ? String.format(getString(R.string.cdn_type), Streamer.AUTH.values()[mConnection.auth]) : "";
            Preference name = screen.findPreference(KEY_NAME);
            name.setSummary(cdnType);
            return true;
        }
    };

    private final Preference.OnPreferenceClickListener mClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final Context ctx = getCtx();
            if (ctx == null) {
                return false;
            }
            // The delete preference is the only one with this listener.
            if (KEY_DELETE.equals(preference.getKey())) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setTitle(R.string.delete_connection_cnf_title)
                        .setMessage(String.format(getString(R.string.delete_connection_cnf_text), mConnection.name))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The id is removed before deletion, so if this fragment is
                                // recreated it finds no id and finishes.
                                DataHolder.getInstance().remove(DataHolder.EDITED_CONNECTION);
                                mConnection.delete();
                                Activity a = getActivity();
                                if (a != null) {
                                    // Returns to the connection list, which rebuilds itself in
                                    // onResume without the deleted row.
                                    a.onBackPressed();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .setCancelable(true);
                showDialog(builder);
                return true;
            }
            return false;
        }
    };
}
