/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

import com.inzoom.util.Guid;

/** COM library calls. */
public final class ComLib {

    private ComLib() {
    }

    /** Creates a COM object; always fails here. */
    public static int coCreateInstance(Guid clsid, Guid iid) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static int coCreateInstance(Guid clsid, Guid iid, short clsContext) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static int coCreateInstance(Guid clsid, Guid iid, int clsContext) throws ComJniException {
        throw ComJniException.unavailable();
    }
}
