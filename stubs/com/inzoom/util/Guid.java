/*
 * Stand-in for the JacoZoom (InZoom) Java-COM bridge, which is not served by any package
 * registry. Only the members the code calls are here. COM is not available off Windows
 * without the bridge's native library, so every call that would reach COM throws
 * ComJniException and the callers' fallbacks (no OLE copy, no EMF export) run.
 */
package com.inzoom.util;

/** A COM GUID: Data1, Data2, Data3 and the 8 bytes of Data4. */
public class Guid implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private final int data1;
    private final short data2;
    private final short data3;
    private final char[] data4;

    public Guid(int data1, short data2, short data3, char[] data4) {
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        this.data4 = data4 != null ? data4.clone() : new char[0];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Guid)) {
            return false;
        }
        Guid g = (Guid)o;
        return data1 == g.data1 && data2 == g.data2 && data3 == g.data3
            && java.util.Arrays.equals(data4, g.data4);
    }

    @Override
    public int hashCode() {
        return data1 ^ (data2 << 16) ^ data3;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("{%08X-%04X-%04X-", data1, data2 & 0xffff, data3 & 0xffff));
        for (int i = 0; i < data4.length; i++) {
            sb.append(String.format("%02X", data4[i] & 0xff));
            if (i == 1) {
                sb.append('-');
            }
        }
        return sb.append('}').toString();
    }
}
