/*
 * Activity that collects a new streaming connection from a form and saves it. The URI field drives
 * the form: each edit parses the scheme and shows only the fields for RTMP, RTSP, SRT or RIST. At
 * start, a supported URL found on the clipboard is pasted in. Spinner listeners copy the chosen
 * position's value into mCdn, mPbkeylen, mLatency and mRistProfile, which onSaveClick reads along
 * with the text fields. onSaveClick checks the input in a fixed order and stops with a toast at
 * the first problem. Only when every check passes does it build and save the Connection and
 * finish.
 */
package com.dorsara.screencast.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.screencast.Connection;
import com.dorsara.screencast.R;
import com.dorsara.screencast.SettingsUtils;
import com.dorsara.screencast.SettingsUtils.UriResult;
import com.dorsara.screencast.databinding.WizardBinding;

public class ConnectionWizard extends AppCompatActivity {

    protected static final String TAG = "ConnectionWizard";

    /**
     * Maps spinner position to auth mode. The order must match R.array.cdn_entries, and a resource
     * array with more entries than this one would index past its end.
     */
    protected static final Streamer.AUTH[] mCdnArray = {
            Streamer.AUTH.DEFAULT, Streamer.AUTH.RTMP, Streamer.AUTH.AKAMAI,
            Streamer.AUTH.LLNW,
            Streamer.AUTH.PERISCOPE
    };

    /**
     * Key lengths offered for SRT, indexed by position in R.array.pbkeylen_entries, so both must
     * list entries in the same order.
     */
    protected static final int[] mPbkeylenArray = {
            16, 24, 32
    };

    /**
     * Latency choices for SRT, read by position from the latency spinner. The first entry is also
     * the value used before any selection arrives.
     */
    protected static final int[] mLatencyArray = {
            2000,
            1500,
            1000,
            500,
            0
    };

    /**
     * Indexed by the RIST profile spinner position, so R.array.rist_profile_entries must follow
     * this order.
     */
    protected static final RistConfig.RIST_PROFILE[] mRistProfileArray = {
            RistConfig.RIST_PROFILE.SIMPLE,
            RistConfig.RIST_PROFILE.MAIN
    };

    protected WizardBinding binding;

    /**
     * The toast currently shown, kept so that a new message or onPause can cancel it.
     */
    protected Toast mToast;

    protected Streamer.AUTH mCdn = mCdnArray[0];

    protected int mPbkeylen = mPbkeylenArray[0];

    protected int mLatency = mLatencyArray[0];

    /**
     * Starts at MAIN, and onCreate moves the RIST spinner to the matching entry.
     */
    protected RistConfig.RIST_PROFILE mRistProfile = RistConfig.RIST_PROFILE.MAIN;

    protected void showToast(int res) {
        showToast(Toast.makeText(this, res, Toast.LENGTH_LONG));
    }

    protected void showToast(String text) {
        showToast(Toast.makeText(this, text, Toast.LENGTH_LONG));
    }

    /**
     * Cancels any earlier toast first so messages replace each other. While the activity is
     * finishing, the given toast is dropped without being shown.
     */
    protected void showToast(Toast toast) {
        if (!isFinishing()) {
            dismissToast();
            mToast = toast;
            mToast.show();
        }
    }

    protected void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Shared by every input field and spinner; it hides the soft keyboard when focus leaves the
     * view.
     */
    protected final View.OnFocusChangeListener mFocusListener =
            (v, hasFocus) -> {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            };

    /**
     * Each selection listener extends the no-op OnItemSelectedListener below. It only copies the
     * value at the chosen position into its field.
     */
    protected final AdapterView.OnItemSelectedListener mCdnSelectListener =
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mCdn = mCdnArray[position];
                }
            };

    protected final AdapterView.OnItemSelectedListener mPbkeylenSelectListener =
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mPbkeylen = mPbkeylenArray[position];
                }
            };

    protected final AdapterView.OnItemSelectedListener mLatencySelectListener =
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mLatency = mLatencyArray[position];
                }
            };

    protected final AdapterView.OnItemSelectedListener mRistProfileSelectListener =
            new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mRistProfile = mRistProfileArray[position];
                }
            };

    protected final TextWatcher mUriChangeListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Runs on every edit, including the setText from maybePasteUrl, so the shown options
        // follow the current scheme.
        @Override
        public void afterTextChanged(Editable s) {
            // If this throws NullPointerException, the visible options stay as they were.
            try {
                String uriString = s.toString().trim();
                String scheme = Uri.parse(uriString).getScheme();
                showSupportedOptions(scheme);
            } catch (NullPointerException e) {
                // no scheme
            }
        }
    };

    /**
     * Checks run in this order: URL present, URL parses, login and password both set or both
     * empty, RTMP auth mode consistent with the login, then SRT passphrase and stream ID lengths.
     * Any failure returns before save, so nothing is stored.
     */
    protected void onSaveClick() {
        String url = binding.connUri.getText().toString().trim();
        if (url.isEmpty()) {
            showToast(R.string.no_url);
            return;
        }

        // parseUrl reports failure as a null uri plus an error string, which is shown as is.
        UriResult result = SettingsUtils.parseUrl(this, url);
        if (result.uri == null) {
            showToast(result.error);
            return;
        }
        // Username and password are not used for SRT and RIST
        if (result.isSrt() || result.isRist()) {
            // Clearing the hidden fields before reading them stops credentials typed under another
            // scheme from being checked or stored.
            binding.connUsername.setText("");
            binding.connPassword.setText("");
        }
        String username = binding.connUsername.getText().toString().trim();
        String password = binding.connPassword.getText().toString().trim();
        // Example: username "bob" with an empty password compares false != true and stops here.
        if (username.isEmpty() != password.isEmpty()) {
            showToast(R.string.need_login_pass);
            return;
        }

        if (result.isRtmp()) {
            // With RTMP, LLNW or AKAMAI a login is required. With DEFAULT or PERISCOPE a login
            // must be absent, so PERISCOPE plus a username stops with need_set_auth.
            boolean isAuthSet = (mCdn == Streamer.AUTH.RTMP
                    || mCdn == Streamer.AUTH.LLNW
                    || mCdn == Streamer.AUTH.AKAMAI
            );

            if (!username.isEmpty() && !isAuthSet) {
                showToast(R.string.need_set_auth);
                return;
            }
            if (username.isEmpty() && isAuthSet) {
                showToast(R.string.need_login_pass);
                return;
            }
        }

        // Default connection name is the host
        String name = binding.connName.getText().toString().trim();
        if (name.isEmpty()) {
            // The host is written into the field and read back, so the saved name is exactly what
            // the field now shows.
            binding.connName.setText(result.host);
            name = binding.connName.getText().toString();
        }

        // Counted before this connection is saved, so only the first connection stored becomes the
        // active one.
        long count = Connection.count(Connection.class);
        Connection connection = new Connection(name, result.uri);
        if (count == 0) {
            connection.active = true;
        }
        if (!username.isEmpty()) {
            connection.username = username;
            connection.password = password;
        }
        // auth is stored as an enum ordinal, so reordering Streamer.AUTH would change what saved
        // values mean. Non-RTMP connections get DEFAULT.
        if (result.isRtmp()) {
            connection.auth = mCdn.ordinal();
        } else {
            connection.auth = Streamer.AUTH.DEFAULT.ordinal();
        }

        // SRT: passphrase, key length, latency, max bandwidth and stream ID
        if (result.isSrt()) {
            String passphrase = binding.connPassphrase.getText().toString().trim();
            if (!passphrase.isEmpty()) {
                // After trimming, a passphrase must be 10 to 79 characters long. An empty
                // passphrase passes and leaves the field unset.
                if (passphrase.length() < 10) {
                    showToast(R.string.passphrase_too_short);
                    return;
                }
                if (passphrase.length() > 79) {
                    showToast(R.string.passphrase_too_long);
                    return;
                }
                connection.passphrase = passphrase;
            }

            // Key length and latency come from the spinners and are stored even when no passphrase
            // is given.
            connection.pbkeylen = mPbkeylen;
            connection.latency = mLatency;

            try {
                // An empty or non-numeric field throws NumberFormatException. That case, like zero
                // or a negative number, leaves maxbw unset here.
                int maxbw = Integer.parseInt(binding.connMaxbw.getText().toString());
                if (maxbw > 0) {
                    connection.maxbw = maxbw;
                }
            } catch (NumberFormatException e) {
                // format error
            }

            String streamid = binding.connStreamid.getText().toString().trim();
            if (!streamid.isEmpty()) {
                // A stream ID over 512 characters is rejected. Because this check comes after the
                // passphrase checks, a passphrase error is reported first.
                if (streamid.length() > 512) {
                    showToast(R.string.streamid_too_long);
                    return;
                }
                connection.streamid = streamid;
            }
        }   // if (result.isSrt())

        if (result.isRist()) {
            // Stored as the enum ordinal, like auth.
            connection.ristProfile = mRistProfile.ordinal();
        }

        // Reached only when every check passed; the wizard closes right after saving.
        connection.save();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = WizardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        binding.saveButton.setOnClickListener(view -> onSaveClick());
        binding.cancelButton.setOnClickListener(view -> finish());
        binding.docsLink.setMovementMethod(LinkMovementMethod.getInstance());
        binding.tutorialLink.setMovementMethod(LinkMovementMethod.getInstance());

        binding.connName.setOnFocusChangeListener(mFocusListener);
        binding.connUri.setOnFocusChangeListener(mFocusListener);
        binding.cdnSpinner.setOnFocusChangeListener(mFocusListener);
        binding.connUsername.setOnFocusChangeListener(mFocusListener);
        binding.connPassword.setOnFocusChangeListener(mFocusListener);

        // SRT passphrase and key length
        binding.connPassphrase.setOnFocusChangeListener(mFocusListener);
        binding.pbkeylenSpinner.setOnFocusChangeListener(mFocusListener);
        // SRT latency
        binding.latencySpinner.setOnFocusChangeListener(mFocusListener);
        // SRT maxbw
        binding.connMaxbw.setOnFocusChangeListener(mFocusListener);
        // SRT stream ID
        binding.connStreamid.setOnFocusChangeListener(mFocusListener);

        // RIST profile
        binding.ristprofileSpinner.setOnFocusChangeListener(mFocusListener);

        setupSpinner(binding.cdnSpinner, R.array.cdn_entries, mCdnSelectListener);
        setupSpinner(binding.pbkeylenSpinner, R.array.pbkeylen_entries, mPbkeylenSelectListener);
        setupSpinner(binding.latencySpinner, R.array.latency_entries, mLatencySelectListener);
        setupSpinner(binding.ristprofileSpinner, R.array.rist_profile_entries, mRistProfileSelectListener);
        // Passes the enum ordinal as the spinner position. That selects MAIN when the resource
        // list follows the enum order, keeping the spinner in line with mRistProfile.
        binding.ristprofileSpinner.setSelection(RistConfig.RIST_PROFILE.MAIN.ordinal());

        // The watcher is added before maybePasteUrl so that a pasted URL also updates the visible
        // options.
        binding.connUri.addTextChangedListener(mUriChangeListener);
        maybePasteUrl();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button and closes the wizard without saving.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * The listener receives positions into this adapter, which the matching array field above
     * turns into values.
     */
    protected void setupSpinner(Spinner spinner, int arrayRes, AdapterView.OnItemSelectedListener listener) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                arrayRes,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the current toast so it is not left showing after the wizard leaves the
        // foreground.
        dismissToast();
    }

    protected void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // Show only the options that apply to the given scheme
    protected void showSupportedOptions(String scheme) {
        // Username and password show for RTMP and RTSP, and the CDN choice only for RTMP.
        // Passphrase, key length, latency, bandwidth and stream ID show only for SRT, and the
        // profile only for RIST.
        boolean showRtmp = UriResult.isRtmp(scheme);
        boolean showRtsp = UriResult.isRtsp(scheme);
        boolean showSrt = UriResult.isSrt(scheme);
        boolean showRist = UriResult.isRist(scheme);
        binding.cdnWrapper.setVisibility(showRtmp ? View.VISIBLE : View.GONE);
        binding.usernameWrapper.setVisibility(showRtmp || showRtsp ? View.VISIBLE : View.GONE);
        binding.passwordWrapper.setVisibility(showRtmp || showRtsp ? View.VISIBLE : View.GONE);
        binding.passphraseWrapper.setVisibility(showSrt ? View.VISIBLE : View.GONE);
        binding.pbkeylenWrapper.setVisibility(showSrt ? View.VISIBLE : View.GONE);
        binding.latencyWrapper.setVisibility(showSrt ? View.VISIBLE : View.GONE);
        binding.maxbwWrapper.setVisibility(showSrt ? View.VISIBLE : View.GONE);
        binding.streamidWrapper.setVisibility(showSrt ? View.VISIBLE : View.GONE);
        binding.ristprofileWrapper.setVisibility(showRist ? View.VISIBLE : View.GONE);
        // RTMP and RIST get their own hints; SRT, RTSP and anything else fall back to the generic
        // one.
        int hintRes = R.string.wizard_hint;
        if (showRtmp) {
            hintRes = R.string.wizard_hint_rtmp;
        } else if (showRist) {
            hintRes = R.string.wizard_hint_rist;
        }
        binding.wizardHint.setText(hintRes);
    }

    /**
     * Reads only the first clip item. Its URI wins when it has a supported scheme; otherwise its
     * trimmed text is used if it parses to a supported scheme. The field is left untouched in
     * every other case.
     */
    protected void maybePasteUrl() {
        ClipboardManager clipboardManager = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = null;
        if (clipboardManager != null) {
            clipData = clipboardManager.getPrimaryClip();
        }
        String text = null;
        if (clipData != null) {
            ClipData.Item item = clipData.getItemAt(0);
            Uri uri = item.getUri();
            if ((uri != null) && (uri.getScheme() != null) &&
                    UriResult.isSupported(uri.getScheme())) {
                text = uri.toString();
            } else {
                CharSequence charSequence = item.getText();
                if (charSequence != null) {
                    String string = charSequence.toString().trim();
                    Uri uriText = Uri.parse(string);
                    if (UriResult.isSupported(uriText.getScheme())) {
                        text = string;
                    }
                }
            }
        }
        if (text != null) {
            binding.connUri.setText(text);
        }
    }

    /**
     * No-op base so the listeners above override only onItemSelected. Inside this class, the
     * simple name resolves to this class, not AdapterView's interface.
     */
    private static class OnItemSelectedListener implements
            AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
