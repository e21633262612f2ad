/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** The registry key (or value) does not exist. */
public class NoSuchKeyException extends RegistryException {

    private static final long serialVersionUID = 1L;

    public NoSuchKeyException() {
        super();
    }

    public NoSuchKeyException(String message) {
        super(message);
    }
}
