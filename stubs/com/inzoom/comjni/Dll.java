/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

/** The bridge's native library set-up; fails here. */
public final class Dll {

    private Dll() {
    }

    public static void runRoyaltyFree(String path, long key) throws ComJniException {
        throw ComJniException.unavailable();
    }
}
