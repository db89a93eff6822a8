/*
 * Navigation pane for the two-pane settings layout. It builds one clickable row for each entry in
 * SettingsActivity.HEADERS, labels it from HEADERS_MAP, and forwards a tap to
 * SettingsActivity.goTo with the row's index.
 */
package com.dorsara.screencast.preference;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorsara.screencast.R;

public class SettingNavPanelFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.settings_nav_panel_view, container, false);
        final LinearLayout navPanelHolder = view.findViewById(R.id.navigation_list);

        for (int i = 0; i < SettingsActivity.HEADERS.length; i++) {
            View item = inflater.inflate(R.layout.settings_nav_panel_item, navPanelHolder, false);
            // A final copy of the loop index for the lambda; the same index is the map key and the
            // position passed to goTo.
            final int itemId = i;
            item.setOnClickListener(v -> onItemClick(itemId));
            ((TextView) item.findViewById(R.id.navigation_item_text)).setText(SettingsActivity.HEADERS_MAP.get(i));
            navPanelHolder.addView(item);

            // A separator follows every row, including the last one.
            View separator = inflater.inflate(R.layout.settings_nav_panel_separator, navPanelHolder, false);
            navPanelHolder.addView(separator);
        }

        return view;
    }

    private void onItemClick(int pos) {
        FragmentActivity activity = this.getActivity();
        // Taps are ignored when the fragment is hosted by any other activity.
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).goTo(pos);
        }
    }
}
