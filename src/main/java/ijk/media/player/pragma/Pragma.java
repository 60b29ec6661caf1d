/*
 * Holds a single compile-time boolean constant, fixed to true.
 */
package ijk.media.player.pragma;

public class Pragma {
    public static final boolean ENABLE_VERBOSE = true;
}
