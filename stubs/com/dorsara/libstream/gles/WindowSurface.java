// Stand-in for the outside streaming library's GL helpers: a window surface on the given Surface
// that nothing draws into.
package com.dorsara.libstream.gles;

import android.view.Surface;

public class WindowSurface {

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void release() {
    }
}
