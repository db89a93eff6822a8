package com.dorsara.screencast;

import android.content.Context;

import com.dorsara.libstream.Streamer;

import org.json.JSONObject;

/**
 * Toast text for a failed connection: its name, what failed, and the streamer's own detail when
 * it gave one.
 */
final class ErrorMessage {

    static String connectionErrorMsg(Context context, Connection connection, Streamer.STATUS status, JSONObject info) {
        final int res;
        switch (status) {
            case CONN_FAIL:
                res = R.string.connection_failed;
                break;
            case AUTH_FAIL:
                res = R.string.auth_failed;
                break;
            default:
                res = R.string.unknown_fail;
                break;
        }
        final String msg = context.getString(res, connection.name);
        final String detail = (info == null) ? "" : info.optString("message");
        return detail.isEmpty() ? msg : msg + "\n" + detail;
    }
}
