/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

/** A COM call failed (here: COM is not available). */
public class ComJniException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComJniException(String message) {
        super(message);
    }

    public static ComJniException unavailable() {
        return new ComJniException("COM is not available (no Java-COM bridge on this platform)");
    }
}
