/*
 * Builds, under Robolectric, what a cast needs from the device. bindService creates
 * StreamerService and registers its binder for its component name, so that a later bind from
 * MainActivity receives this instance; it also installs an audio source whose reads are paced in
 * real time. consent wraps a proxy projection in the result Intent, and startCast launches
 * MainActivity, clicks Start and answers the consent request with it. Tests call bindService
 * before startCast, and idle drains the main looper after each step.
 */
package com.dorsara.screencast;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives a cast under Robolectric: the bound StreamerService, the screen-capture
 * consent with its projection, and a microphone that delivers silence in real time.
 */
public final class CastRig {
    /**
     * The controller is returned so that the test can destroy the service when it ends.
     */
    static ServiceController<StreamerService> bindService() {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<StreamerService> controller = Robolectric.buildService(StreamerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, StreamerService.class), controller.get().onBind(null));
        // Each read waits 10 ms of wall time and then reports every requested byte as read,
        // leaving the caller's buffer as it was.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // real time: SystemClock.sleep would only move Robolectric's clock
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the reading thread can still see it. The
                    // read still reports a full buffer.
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        return controller;
    }

    /** The consent result: an Intent carrying the projection's binder, as the OS returns it. */
    static Intent consent() {
        final Binder binder = new Binder();
        // Every method of the interface is answered from its return type alone: IBinder gives the
        // binder above, boolean gives true, int gives 0, and anything else, void included, gives
        // null.
        final IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    final Class<?> type = method.getReturnType();
                    if (type == IBinder.class) return binder;
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    return null;
                });
        // With the interface attached, queryLocalInterface for this descriptor returns the proxy
        // in-process, so asInterface on the binder finds it without any parcel transaction.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        final Intent data = new Intent();
        // The cast to IBinder selects the putExtra overload that stores a binder.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) binder);
        return data;
    }

    /** Launches MainActivity, presses Start and answers the consent with RESULT_OK. */
    static MainActivity startCast() {
        // With the permission already granted, Start goes straight to the consent request instead
        // of asking for the microphone first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        activity.findViewById(R.id.btnStart).performClick();
        // Robolectric matches a result to its request through the request's Intent, so that same
        // Intent is passed back.
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent());
        idle();
        return activity;
    }

    public static void idle() {
        // The main looper is paused under Robolectric, so posted work runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
