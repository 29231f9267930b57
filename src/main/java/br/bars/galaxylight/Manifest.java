/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package br.bars.galaxylight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.bars.galaxylight.permission.C2D_MESSAGE";
    }
}
