/*
 * Process-wide singleton map from string keys to objects, shared between screens. It stores
 * references, so the same object comes back; EDITED_CONNECTION is one such key.
 */
package com.dorsara.screencast.preference;

import java.util.HashMap;
import java.util.Map;

public final class DataHolder {

    public static final String EDITED_CONNECTION = "edited_connection";

    private static final DataHolder holder = new DataHolder();
    public static DataHolder getInstance() {
        return holder;
    }

    private final Map<String, Object> data = new HashMap<>();

    public void put(String key, Object obj) {
        data.put(key, obj);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public Object remove(String key) {
        return data.remove(key);
    }
}
