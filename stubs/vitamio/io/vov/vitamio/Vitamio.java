/*
 * Stand-in for Vitamio's entry point (the library is not served). The real one loads native
 * decoders; this stand-in has none to load, so it is always ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /**
     * Always true here, while Vitamio returns false until its native libraries are ready.
     */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
