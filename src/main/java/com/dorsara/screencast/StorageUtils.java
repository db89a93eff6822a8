package com.dorsara.screencast;

import android.content.Context;
import android.net.Uri;

import com.dorsara.libstream.Streamer;

// SKELETON: to be written
final class StorageUtils {
    static void startRecord(Context context, Streamer streamer) {
    }

    static void onSaveFinished(Context context, Uri uri, Streamer.SAVE_METHOD method, Object unused) {
    }
}
