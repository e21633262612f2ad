/*
 * Stand-in for ICE JNIRegistry (Windows registry access through a native library), which is
 * not served by any package registry. Only the members the code calls are here. There is no
 * Windows registry here: Registry.init fails with UnsatisfiedLinkError, so WindowsRegistryUtil
 * reports an IOException and its callers disable the registry-backed options.
 */
package com.ice.jni.registry;

/** A registry key; without the native library no key can be opened. */
public class RegistryKey {

    private final String name;

    RegistryKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public RegistryKey openSubKey(String subKey) throws NoSuchKeyException, RegistryException {
        return openSubKey(subKey, 1);
    }

    public RegistryKey openSubKey(String subKey, int access) throws NoSuchKeyException, RegistryException {
        // Every subkey is reported missing here; the real library opens existing ones.
        throw new NoSuchKeyException(name + "\\" + subKey);
    }

    public RegistryValue getValue(String valueName) throws NoSuchKeyException, RegistryException {
        throw new NoSuchKeyException(name + "\\" + valueName);
    }

    public void setValue(RegistryValue value) throws RegistryException {
        throw new RegistryException("Cannot write " + name + "\\" + value.getName());
    }
}
