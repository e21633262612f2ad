/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** A REG_DWORD value. */
public class RegDWordValue extends RegistryValue {

    private int data;

    public RegDWordValue(RegistryKey key, String name) {
        super(key, name);
    }

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
