// Stand-in for the outside streaming library's GL helpers: no EGL display or context is made.
package com.dorsara.libstream.gles;

import android.opengl.EGLContext;

public class EglCore {
    public static final int FLAG_RECORDABLE = 0x01;

    public EglCore(EGLContext sharedContext, int flags) {
    }

    public void release() {
    }
}
