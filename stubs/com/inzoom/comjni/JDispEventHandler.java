/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

import com.inzoom.util.Guid;

/** Receives the events of a COM connection point; advising fails here. */
public abstract class JDispEventHandler {

    public abstract int invoke(int dispId, int riid, int lcid, int flags, int[] params, int result, int[] excepInfo)
            throws ComJniException;

    public void advise(Object source, Guid iid) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public void unAdvise(Object source) throws ComJniException {
    }
}
