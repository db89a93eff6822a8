// Stand-in for the outside streaming library's GL helpers: hands out texture ids and draws
// nothing.
package com.dorsara.libstream.gles;

public class FullFrameRect {
    private static int sNextTextureId = 1;

    public FullFrameRect(Texture2dProgram program) {
    }

    public int createTextureObject() {
        return sNextTextureId++;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
    }
}
