/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.comjni;

/**
 * A COM VARIANT argument holder. Values are kept in Java; the static jni* accessors
 * (which read native VARIANT memory) fail because there is no native memory here.
 */
public class Variant {

    private Object value;
    private short vt;
    private boolean byRef;

    public Variant() {
    }

    public Variant(Object value, boolean byRef) {
        this.value = value;
        this.byRef = byRef;
    }

    public Variant(Object value, short vt, boolean byRef) {
        this.value = value;
        this.vt = vt;
        this.byRef = byRef;
    }

    public Variant(int value, short vt, boolean byRef) {
        this(Integer.valueOf(value), vt, byRef);
    }

    public Variant(boolean value, short vt, boolean byRef) {
        this(Boolean.valueOf(value), vt, byRef);
    }

    public String getString() throws ComJniException {
        return value == null ? null : value.toString();
    }

    public int getInt() throws ComJniException {
        return value instanceof Number ? ((Number)value).intValue() : 0;
    }

    public SafeArray getSafeArray() throws ComJniException {
        return (SafeArray)value;
    }

    public void setSafeArray(SafeArray a) {
        value = a;
    }

    public void clear() {
        value = null;
    }

    public void release() {
        value = null;
    }

    public static int sizeof() {
        return 16;
    }

    public static String jniGetBSTR(int ptr) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static int jniGetInt(int ptr) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static short jniGetVt(int ptr) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static void jniSetRefInt(int ptr, int value) throws ComJniException {
        throw ComJniException.unavailable();
    }

    public static void jniSetInt(int ptr, int offset, int value, short vt) throws ComJniException {
        throw ComJniException.unavailable();
    }
}
