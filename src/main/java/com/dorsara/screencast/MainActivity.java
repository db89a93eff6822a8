/*
 * Drives a screen cast from the main screen through a bound StreamerService. The activity binds in
 * onStart and unbinds in onStop, registering itself as the service's listener and offering a
 * main-looper handler through getHandler. Starting is a chain: onStartClick checks for connections
 * and, when sound is on, the microphone permission; requestCapture asks for the capture consent;
 * onActivityResult hands the granted result to startCast, which builds the audio and video configs
 * from SettingsUtils and the shared preferences. The settings screen can end the app by returning
 * RESULT_QUIT, which runs exit.
 */
package com.dorsara.screencast;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorsara.libstream.AudioConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.VideoConfig;
import com.dorsara.screencast.preference.SettingsActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Main screen: starts and stops the cast through StreamerService, opens the settings and the
 * companion apps. The buttons are bound by MainActivity_ViewBinding.
 */
public class MainActivity extends AppCompatActivity implements StreamerService.Listener {
    /**
     * Request codes tell the capture consent apart from the audio permission;
     * SettingsActivity.OPEN_SETTINGS is a third.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_AUDIO = 2;

    /**
     * View fields set by ButterKnife.bind in onCreate and released through mUnbinder in onDestroy.
     */
    Button mStart;
    Button mStop;
    Button mSettings;
    Button ra;
    Button pilot;
    Button pilotpe;
    Button go;
    Button autel;
    Button exit;
    Button updateButton;
    TextView txtUpdateMessage;

    private Unbinder mUnbinder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only between onServiceConnected and onStop or onServiceDisconnected; each caller
     * checks it first, since a click can arrive before binding completes.
     */
    private StreamerService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The local binder hands over the service object itself, so its methods are called
            // directly.
            mService = ((StreamerService.LocalBinder) binder).getService();
            mService.setListener(MainActivity.this);
            // The buttons follow the service's state, which may already be casting when the
            // activity binds.
            updateButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            updateButtons();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUnbinder = ButterKnife.bind(this);
        updateButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the binding alone does not keep it alive
        // after unbinding, which is why startCast also starts it.
        bindService(new Intent(this, StreamerService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The listener is detached before unbinding, so the service holds no reference to a
        // stopped activity.
        if (mService != null) {
            mService.setListener(null);
            mService = null;
        }
        unbindService(mConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUnbinder.unbind();
    }

    private void updateButtons() {
        // With no service bound, casting counts as off: Start is enabled and Stop disabled.
        final boolean casting = mService != null && mService.isBroadcastOn();
        mStart.setEnabled(!casting);
        mStop.setEnabled(casting);
    }

    void onStartClick() {
        // A count of zero means there is nothing to cast to, so no permission or consent is asked
        // for.
        if (SettingsUtils.count() == 0) {
            Toast.makeText(this, R.string.no_active_connection, Toast.LENGTH_LONG).show();
            return;
        }
        // Sound needs the microphone permission before the capture consent is asked for.
        if (SettingsUtils.audioOn(this) && ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which goes on to requestCapture
            // only if granted; a denial leaves the cast unstarted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
            return;
        }
        requestCapture();
    }

    private void requestCapture() {
        final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The system consent screen; its result code and intent come back in onActivityResult and
        // are passed on to the service.
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the service is unbound when consent returns, the consent is dropped and no cast
        // starts.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && mService != null) {
            startCast(resultCode, data);
        } else if (requestCode == SettingsActivity.OPEN_SETTINGS && resultCode == SettingsActivity.RESULT_QUIT) {
            exit();
        }
    }

    private void startCast(int resultCode, Intent data) {
        // Started as well as bound, so the cast outlives this activity.
        startService(new Intent(this, StreamerService.class));
        // Called right after startService, while the service is both started and bound.
        mService.startForeground();

        final AudioConfig audioConfig = new AudioConfig();
        audioConfig.audioSource = SettingsUtils.preferredMic(this);
        audioConfig.sampleRate = SettingsUtils.sampleRate(this);
        audioConfig.channelCount = SettingsUtils.channelCount(this);
        audioConfig.bitRate = SettingsUtils.audioBitRate(this);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final VideoConfig videoConfig = new VideoConfig();
        videoConfig.type = SettingsUtils.videoType(this);
        videoConfig.bitRate = SettingsUtils.videoBitRate(this);
        final Streamer.Size size = SettingsUtils.videoSize(this);
        // Rotated, the cast is portrait: 1920x1080 becomes 1080x1920.
        videoConfig.videoSize = sp.getBoolean(getString(R.string.pref_rotate_key), false)
                ? new Streamer.Size(size.height, size.width) : size;

        final Streamer.MODE mode = SettingsUtils.audioOn(this) ? Streamer.MODE.AUDIO_VIDEO : Streamer.MODE.VIDEO_ONLY;
        // The fps preference is a string, the same form DeepLink.putInteger writes, and is read
        // here with parseInt.
        final int framerate = Integer.parseInt(sp.getString(getString(R.string.pref_fps_key),
                getString(R.string.pref_fps_default)));
        // densityDpi gives the screen density for the capture alongside the chosen size.
        mService.startScreenCast(resultCode, data, getResources().getDisplayMetrics().densityDpi,
                SettingsUtils.connections(), audioConfig, videoConfig, mode, framerate);
        updateButtons();
    }

    void onStopClick() {
        if (mService != null) {
            mService.stopScreenCast();
        }
    }

    void onSettingsClick() {
        startActivityForResult(new Intent(this, SettingsActivity.class), SettingsActivity.OPEN_SETTINGS);
    }

    void ra() {
        openApp(R.string.package_ra);
    }

    void pilot() {
        openApp(R.string.package_pilot);
    }

    void m300() {
        openApp(R.string.package_pilotpe);
    }

    void go() {
        openApp(R.string.package_go);
    }

    private void openApp(int packageRes) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, which is shown as a toast.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getString(packageRes));
        if (intent == null) {
            Toast.makeText(this, R.string.app_not_installed, Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(intent);
    }

    void home() {
        // Brings up the home screen; this activity is not finished, so the cast goes on.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stops the cast, then the started service, then finishes; the service ends once it is both
     * stopped and unbound, which onStop completes.
     */
    void exit() {
        if (mService != null) {
            mService.stopScreenCast();
        }
        stopService(new Intent(this, StreamerService.class));
        finish();
    }

    void update() {
        try {
            // A market link needs a store app to open it; without one the message view says the
            // update is unavailable.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            txtUpdateMessage.setText(R.string.update_unavailable);
        }
    }

    @Override
    public void onScreenCastStop() {
        updateButtons();
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
}
