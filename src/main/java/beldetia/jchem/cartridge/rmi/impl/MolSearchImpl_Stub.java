/*
 * Client-side proxy for MolSearch. Each method boxes its primitive arguments into an Object array,
 * forwards the call through the RemoteRef given to the constructor, and unboxes the returned
 * Integer or Boolean. The two reflective Method objects that name the remote methods are resolved
 * once, in the static initializer, against the MolSearch interface, and the long passed with each
 * invoke identifies that method to the remote side. Runtime and remote exceptions pass through
 * unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.MolSearch;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class MolSearchImpl_Stub extends RemoteStub implements MolSearch {
    private static final long serialVersionUID = 2;

    private static Method $method_matchCount_0;

    private static Method $method_search_1;

    /**
     * These three fields are Class caches filled lazily while the static initializer builds
     * parameter lists; each class is loaded on first use and reused for the later entries.
     */
    static Class molSearchClass;

    static Class byteArrayClass;

    static Class stringClass;

    static {
        // Each parameter list must match the interface signature exactly and in order, or
        // getMethod fails and class initialization ends with NoSuchMethodError. "[B" is the JVM
        // class name of byte[].
        try {
            $method_matchCount_0 = (molSearchClass != null ? molSearchClass : (molSearchClass = MolSearchImpl_Stub
                    .classForName("beldetia.jchem.cartridge.rmi.MolSearch"))).getMethod("matchCount",
                    new Class[]{
                            Integer.TYPE,
                            (byteArrayClass != null ? byteArrayClass : (byteArrayClass = MolSearchImpl_Stub
                                    .classForName("[B"))),
                            (stringClass != null ? stringClass : (stringClass = MolSearchImpl_Stub
                                    .classForName("java.lang.String"))), Boolean.TYPE, Boolean.TYPE,
                            (stringClass != null ? stringClass : (stringClass = MolSearchImpl_Stub
                                    .classForName("java.lang.String"))), Boolean.TYPE,
                            (byteArrayClass != null ? byteArrayClass : (byteArrayClass = MolSearchImpl_Stub
                                    .classForName("[B"))), Boolean.TYPE,
                            Boolean.TYPE, Boolean.TYPE});

            $method_search_1 = (molSearchClass != null ? molSearchClass : (molSearchClass = MolSearchImpl_Stub
                    .classForName("beldetia.jchem.cartridge.rmi.MolSearch"))).getMethod("search", new Class[]{
                    Integer.TYPE,
                    Integer.TYPE,
                    (byteArrayClass != null ? byteArrayClass : (byteArrayClass = MolSearchImpl_Stub
                            .classForName("[B"))),
                    (stringClass != null ? stringClass : (stringClass = MolSearchImpl_Stub
                            .classForName("java.lang.String"))), Boolean.TYPE, Boolean.TYPE,
                    (stringClass != null ? stringClass : (stringClass = MolSearchImpl_Stub
                            .classForName("java.lang.String"))), Boolean.TYPE,
                    (byteArrayClass != null ? byteArrayClass : (byteArrayClass = MolSearchImpl_Stub
                            .classForName("[B"))), Boolean.TYPE,
                    Boolean.TYPE, Boolean.TYPE});
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    public MolSearchImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the static
     * initializer can call this without handling a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public int matchCount(int structureType, byte[] query, String stdrConfig, boolean queryStdrNeeded,
            boolean calcQueryGenericTautomer, String options, boolean absStereo, byte[] target,
            boolean targetStdrNeeded, boolean calcTargetGenericTautomer, boolean protectTautomerChirality)
            throws RemoteException {
        try {
            // Arguments go in the interface's declared order. The result is cast to Integer, so a
            // remote reply of any other type fails here with ClassCastException.
            Object result = ref.invoke(this, $method_matchCount_0, new Object[]{new Integer(structureType), query,
                    stdrConfig, new Boolean(queryStdrNeeded), new Boolean(calcQueryGenericTautomer), options,
                    new Boolean(absStereo), target, new Boolean(targetStdrNeeded),
                    new Boolean(calcTargetGenericTautomer), new Boolean(protectTautomerChirality)},
                    3492720121618744581L);
            return ((Integer) result).intValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions that matchCount doesn't declare are reported as
            // UnexpectedException, a RemoteException subtype, so callers only need to handle
            // RemoteException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean search(int structureType, int searchType, byte[] query, String stdrConfig,
            boolean queryStdrNeeded, boolean calcQueryGenericTautomer, String options, boolean absStereo,
            byte[] target, boolean targetStdrNeeded, boolean calcTargetGenericTautomer,
            boolean protectTautomerChirality) throws RemoteException {
        try {
            // Forwards the call the same way as matchCount, with searchType as the second argument
            // and a Boolean result.
            Object result = ref.invoke(this, $method_search_1, new Object[]{new Integer(structureType),
                    new Integer(searchType), query, stdrConfig, new Boolean(queryStdrNeeded),
                    new Boolean(calcQueryGenericTautomer), options, new Boolean(absStereo), target,
                    new Boolean(targetStdrNeeded), new Boolean(calcTargetGenericTautomer),
                    new Boolean(protectTautomerChirality)}, 1163293757432352342L);
            return ((Boolean) result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

}
