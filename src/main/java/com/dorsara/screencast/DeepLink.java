package com.dorsara.screencast;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;

// SKELETON: to be written
public final class DeepLink {
    private static final DeepLink sInstance = new DeepLink();

    public static DeepLink getInstance() {
        return sInstance;
    }

    public boolean isDeepLinkUrl(Context context, Uri uri) {
        return false;
    }

    public void reset() {
    }

    public void parseDeepLink(Uri uri) throws JSONException {
    }

    public boolean hasParsedSettings() {
        return false;
    }

    public String getImportConfirmationBody(Context context) {
        return "";
    }

    public void importSettings(Context context) {
    }

    public String getImportResultBody(Context context) {
        return "";
    }
}
