package com.dorsara.screencast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where recordings go, as PreferenceFragmentRecord shows it: a new file in the folder chosen
 * through the Storage Access Framework, else in DCIM/LarixScreencaster (through MediaStore from Q
 * on, a plain file before).
 */
final class StorageUtils {
    private static final String TAG = "StorageUtils";

    private static final String RECORD_DIR = "LarixScreencaster";
    private static final String MIME_TYPE = "video/mp4";

    static void startRecord(Context context, Streamer streamer) {
        if (!SettingsUtils.record(context)) {
            return;
        }
        // named by the start time, e.g. 20240131_154500.mp4
        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        final String safUri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.saf_uri_key), null);
        final ContentResolver resolver = context.getContentResolver();
        if (safUri != null) {
            final Uri tree = Uri.parse(safUri);
            final Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            try {
                final Uri uri = DocumentsContract.createDocument(resolver, dir, MIME_TYPE, name);
                if (uri != null) {
                    streamer.startRecord(uri, Streamer.SAVE_METHOD.SAF);
                    return;
                }
            } catch (FileNotFoundException | SecurityException e) {
                // the folder is gone or its grant was revoked
            }
            Log.e(TAG, "can't create " + name + " in " + safUri);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + RECORD_DIR);
            // hidden from other apps until onSaveFinished
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri != null) {
                streamer.startRecord(uri, Streamer.SAVE_METHOD.MEDIA_STORE);
            } else {
                Log.e(TAG, "can't add " + name + " to the media store");
            }
        } else {
            final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), RECORD_DIR);
            dir.mkdirs();
            streamer.startRecord(new File(dir, name));
        }
    }

    /**
     * Makes a finished recording known to other apps.
     * @param listener told when the media scan of a plain file is done, may be null
     */
    static void onSaveFinished(Context context, Uri uri, Streamer.SAVE_METHOD method,
                               MediaScannerConnection.OnScanCompletedListener listener) {
        switch (method) {
            case FILE:
                MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, new String[]{MIME_TYPE}, listener);
                break;
            case MEDIA_STORE:
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
                break;
            default:
                // a document in the SAF tree is visible as soon as it is written
                break;
        }
    }
}
