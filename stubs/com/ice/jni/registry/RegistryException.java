/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** A registry operation failed. */
public class RegistryException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryException() {
        super();
    }

    public RegistryException(String message) {
        super(message);
    }
}
