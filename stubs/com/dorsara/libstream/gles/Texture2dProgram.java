// Stand-in for the outside streaming library's GL helpers: no shader program is built.
package com.dorsara.libstream.gles;

public class Texture2dProgram {
    public enum ProgramType { TEXTURE_EXT }

    public Texture2dProgram(ProgramType programType) {
    }
}
