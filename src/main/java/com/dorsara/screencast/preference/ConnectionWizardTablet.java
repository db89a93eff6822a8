/*
 * Same connection wizard, with its window made non-touch-modal after setup, so touches outside the
 * window reach windows behind it.
 */
package com.dorsara.screencast.preference;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class ConnectionWizardTablet extends ConnectionWizard {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        );
    }
}
