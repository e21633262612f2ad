/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

/** A COM SAFEARRAY; here it only holds a byte array. */
public class SafeArray {

    private byte[] bytes;

    public SafeArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray() throws ComJniException {
        return bytes;
    }

    public void release() {
        bytes = null;
    }
}
