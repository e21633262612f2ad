/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** A named value of a registry key. */
public abstract class RegistryValue {

    private final RegistryKey key;
    private final String name;

    protected RegistryValue(RegistryKey key, String name) {
        this.key = key;
        this.name = name;
    }

    public RegistryKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
