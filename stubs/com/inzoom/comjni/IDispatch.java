/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

import com.inzoom.util.Guid;

/** The COM IDispatch interface. */
public interface IDispatch extends IUnknown {

    public static final Guid IID = new Guid(0x00020400, (short)0, (short)0,
            new char[] {0xC0, 0, 0, 0, 0, 0, 0, 0x46});
}
