/*
 * Client-side RMI stub for Dml that forwards each of its three calls to the remote object through
 * the inherited RemoteRef. A static initializer resolves the Dml Method objects once, loading Dml
 * and the request classes by name and caching them in static Class fields. The two
 * createInsertData overloads are told apart by their parameter type. Each call passes its Method,
 * its single argument and a fixed operation hash to ref.invoke, and casts the returned object to
 * the declared response type.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class DmlImpl_Stub extends RemoteStub implements Dml {

    private static final long serialVersionUID = 2L;

    private static Method createInsertFpDataMethod;
    private static Method createInsertDataMethod;
    private static Method createMultiInsertDataMethod;
    
    /**
     * Filled by the initializer; the null checks let later lookups reuse a class that is already
     * loaded.
     */
    static Class dmlClass;
    static Class insertFpReqDataClass, insertReqDataClass;

    static {
        try {
            createInsertFpDataMethod = (dmlClass != null ? dmlClass :
                (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createInsertData", new Class[] { (insertFpReqDataClass != null ? insertFpReqDataClass : 
                (insertFpReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertFpReqData"))) });
            
            createInsertDataMethod = (dmlClass != null ? dmlClass :
                (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createInsertData", new Class[] { (insertReqDataClass != null ? insertReqDataClass :
                (insertReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertReqData"))) });
            
            createMultiInsertDataMethod = (dmlClass != null ? dmlClass :
                (dmlClass = loadClass("beldetia.jchem.cartridge.rmi.Dml")))
            .getMethod("createMultiInsertData", new Class[] { (insertReqDataClass != null ? insertReqDataClass :
                (insertReqDataClass = loadClass("beldetia.jchem.cartridge.tunnel.InsertReqData"))) });
            
        } catch (NoSuchMethodException e) {
            // A missing method fails class initialization, so the stub class cannot be used at
            // all.
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }


    public DmlImpl_Stub(RemoteRef ref) {
        super(ref);
    }
    
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class surfaces as NoClassDefFoundError, which the NoSuchMethodException
            // handler above does not catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    public InsertRespData createInsertData(InsertFpReqData data) throws java.rmi.RemoteException {
        try {
            // Runtime and remote exceptions pass through unchanged. Any other checked exception
            // from invoke is wrapped in UnexpectedException, since the interface declares only
            // RemoteException.
            return (InsertRespData) ref.invoke(this, createInsertFpDataMethod, new Object[] {data}, -2858701486570399949L);
        } catch (RuntimeException ex) {
        throw ex;
        } catch (java.rmi.RemoteException ex) {
        throw ex;
        } catch (Exception ex) {
        throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    public InsertRespData createInsertData(InsertReqData data) throws java.rmi.RemoteException {
        try {
            // Same forwarding, bound to the InsertReqData overload through its own Method and
            // hash.
            return (InsertRespData) ref.invoke(this, createInsertDataMethod, new Object[] {data}, 7778208450385567289L);
        } catch (RuntimeException ex) {
        throw ex;
        } catch (java.rmi.RemoteException ex) {
        throw ex;
        } catch (Exception ex) {
        throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    public InsertRespData[] createMultiInsertData(InsertReqData data) throws java.rmi.RemoteException {
        try {
            // The result is cast to an array, matching the multi-insert return type.
            return (InsertRespData[]) ref.invoke(this, createMultiInsertDataMethod, new Object[] {data}, -536503150648241792L);
        } catch (RuntimeException ex) {
        throw ex;
        } catch (java.rmi.RemoteException ex) {
        throw ex;
        } catch (Exception ex) {
        throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}
