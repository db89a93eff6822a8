/*
 * Preference row with a checkbox that also reacts to long presses. Each long press sends the row's
 * key to the listener given at construction, so the owner can act on that entry.
 */
package com.dorsara.screencast.preference;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

class ConnectionPreference extends CheckBoxPreference {

    private final OnEntryClickListener mOnEntryClickListener;

    public ConnectionPreference(Context context, OnEntryClickListener onEntryClickListener) {
        super(context);
        mOnEntryClickListener = onEntryClickListener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Returning true consumes the long press. It does so even when the key or listener is null
        // and no callback runs.
        holder.itemView.setOnLongClickListener(view -> {
                String key = getKey();
                if ((key != null) && (mOnEntryClickListener != null)) {
                    mOnEntryClickListener.onEntryLongClick(key);
                }
                return true;
            });
    }
}
