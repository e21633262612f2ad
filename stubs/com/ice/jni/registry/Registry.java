/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** The registry roots and the native library set-up. */
public class Registry {

    public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

    /** Loads the native library; there is none here. */
    public static void init(String libraryPath) {
        throw new UnsatisfiedLinkError("Windows registry access is not available: " + libraryPath);
    }
}
