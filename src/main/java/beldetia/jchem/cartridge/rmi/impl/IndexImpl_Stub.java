/*
 * Client-side proxy for the Index remote interface: each of its two methods hands the call to the
 * RemoteRef held by RemoteStub, passing the reflected interface Method, the argument array and a
 * method hash. The Method objects are looked up once in the static initializer, so a missing
 * interface method fails class loading rather than a later call. Runtime and remote exceptions
 * pass through unchanged; any other checked exception is wrapped in UnexpectedException.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Index;
import beldetia.jchem.cartridge.tunnel.IndexingInfo;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class IndexImpl_Stub
    extends RemoteStub
    implements Index
{
    private static final long serialVersionUID = 2;
    
    private static java.lang.reflect.Method $method_truncateIndex_0;
    private static java.lang.reflect.Method $method_truncateUpdateLogTable_1;
    /**
     * class$ turns a ClassNotFoundException into NoClassDefFoundError; the two Class fields start
     * null and are filled on first use by the ternaries below.
     */
    static java.lang.Class class$(java.lang.String className){try {return java.lang.Class.forName(className);}catch(java.lang.ClassNotFoundException e){throw new java.lang.NoClassDefFoundError(e.getMessage());}} static java.lang.Class class$beldetia$jchem$cartridge$rmi$Index;static java.lang.Class class$beldetia$jchem$cartridge$tunnel$IndexingInfo;
    
    static {
	try {
	    $method_truncateIndex_0 = (class$beldetia$jchem$cartridge$rmi$Index != null ? class$beldetia$jchem$cartridge$rmi$Index : (class$beldetia$jchem$cartridge$rmi$Index = class$("beldetia.jchem.cartridge.rmi.Index"))).getMethod("truncateIndex", new java.lang.Class[] {(class$beldetia$jchem$cartridge$tunnel$IndexingInfo != null ? class$beldetia$jchem$cartridge$tunnel$IndexingInfo : (class$beldetia$jchem$cartridge$tunnel$IndexingInfo = class$("beldetia.jchem.cartridge.tunnel.IndexingInfo")))});
	    // Reuses the Class objects cached by the line above, so each class is loaded only once.
	    $method_truncateUpdateLogTable_1 = (class$beldetia$jchem$cartridge$rmi$Index != null ? class$beldetia$jchem$cartridge$rmi$Index : (class$beldetia$jchem$cartridge$rmi$Index = class$("beldetia.jchem.cartridge.rmi.Index"))).getMethod("truncateUpdateLogTable", new java.lang.Class[] {(class$beldetia$jchem$cartridge$tunnel$IndexingInfo != null ? class$beldetia$jchem$cartridge$tunnel$IndexingInfo : (class$beldetia$jchem$cartridge$tunnel$IndexingInfo = class$("beldetia.jchem.cartridge.tunnel.IndexingInfo")))});
	} catch (java.lang.NoSuchMethodException e) {
	    throw new java.lang.NoSuchMethodError(
		"stub class initialization failed");
	}
    }
    
    // constructors
    public IndexImpl_Stub(RemoteRef ref) {
	// Every invocation below goes through this ref.
	super(ref);
    }
    
    // methods from remote interfaces
    
    // implementation of truncateIndex(IndexingInfo)
    
    public void truncateIndex(IndexingInfo $param_IndexingInfo_1)
	throws RemoteException
    {
	try {
	    // The long constant is the hash identifying truncateIndex(IndexingInfo) to the remote
	    // side; each method passes its own value.
	    ref.invoke(this, $method_truncateIndex_0, new java.lang.Object[] {$param_IndexingInfo_1}, -6326786148158052695L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    // RuntimeException and RemoteException must be caught before Exception, or they would be
	    // wrapped as unexpected.
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    

    // implementation of truncateUpdateLogTable(IndexingInfo)
    
    public void truncateUpdateLogTable(IndexingInfo $param_IndexingInfo_1)
	throws RemoteException
    {
	try {
	    ref.invoke(this, $method_truncateUpdateLogTable_1, new java.lang.Object[] {$param_IndexingInfo_1}, 2325516325303507888L);
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (java.lang.Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
}
