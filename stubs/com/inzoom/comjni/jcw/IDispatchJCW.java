/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

/** Base of the generated COM wrapper classes; every COM call fails here. */
public class IDispatchJCW implements IDispatch {

    protected IDispatchJCW(int comPtr) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(int comPtr, boolean addRef) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(int comPtr, boolean addRef, boolean autoRelease) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(int comPtr, Guid iid) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(int comPtr, Guid iid, boolean addRef) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(IUnknown unknown) throws ComJniException {
        throw ComJniException.unavailable();
    }

    protected IDispatchJCW(IUnknown unknown, Guid iid) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public Variant invoke(int dispId, int flags, int lcid, Variant[] args, int[] namedArgs) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public Variant invokeGet(int dispId) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public void invokePut(int dispId, Variant value) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public void vtblCall(int offset, Variant[] args, Guid iid) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public int release() {
        return 0;
    }
}
