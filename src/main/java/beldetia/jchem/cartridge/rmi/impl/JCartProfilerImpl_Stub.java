/*
 * Client-side proxy for the JCartProfiler remote interface: each interface method forwards its
 * arguments through the RemoteRef held by RemoteStub and casts the reply to the declared return
 * type. The static block looks up the four reflective Method objects once, at class load, and
 * every call passes the matching one, plus a fixed hash, to ref.invoke. Exceptions are narrowed so
 * that callers see only runtime exceptions, RemoteException, or an UnexpectedException wrapping
 * any other checked exception.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.JCartProfiler;

import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class JCartProfilerImpl_Stub extends RemoteStub implements JCartProfiler {

  /**
   * Stub instances are serialized when passed between JVMs, so this fixed value must be the same
   * on both sides.
   */
  private static final long serialVersionUID = 2;
                
  /**
   * Set once in the static block and passed to every remote call of createHostEnv; the three
   * fields below do the same for their methods.
   */
  private static java.lang.reflect.Method $method_createHostEnv_0;

  private static java.lang.reflect.Method $method_createJcsrvHost_1;

  private static java.lang.reflect.Method $method_startProfiling_2;

  private static java.lang.reflect.Method $method_stopProfiling_3;

  static {
    try {
      // The lookups are made on the interface, and each parameter-type array must match the
      // interface signature exactly, or getMethod fails.
      $method_createHostEnv_0 = beldetia.jchem.cartridge.rmi.JCartProfiler.class.getMethod("createHostEnv", new java.lang.Class[] {});
      $method_createJcsrvHost_1 = beldetia.jchem.cartridge.rmi.JCartProfiler.class.getMethod("createJcsrvHost", new java.lang.Class[] {});
      $method_startProfiling_2 = beldetia.jchem.cartridge.rmi.JCartProfiler.class.getMethod("startProfiling", new java.lang.Class[] {beldetia.jchem.cartridge.tunnel.UserInfo.class});
      $method_stopProfiling_3 = beldetia.jchem.cartridge.rmi.JCartProfiler.class.getMethod("stopProfiling", new java.lang.Class[] {java.lang.Long.class, byte[].class});
    } catch (java.lang.NoSuchMethodException e) {
      // A missing method means the stub and the interface disagree; raising an Error makes class
      // initialization fail at once, instead of failing on each later call.
      throw new java.lang.NoSuchMethodError("stub class initialization failed");
    }
  }

  // constructors
  public JCartProfilerImpl_Stub(RemoteRef ref) {
    // The reference is what every method below invokes through.
    super(ref);
  }

  // methods from remote interfaces

  // implementation of createHostEnv() from JCartProfiler
  public beldetia.jchem.cartridge.profiling.HostEnv createHostEnv()
    throws java.rmi.RemoteException
  {
    try {
      // Null arguments, since the method takes no parameters; the long is the method hash that
      // identifies the operation to the server side.
      Object $result = ref.invoke(this, $method_createHostEnv_0, null, 8142897233142528492L);
      return ((beldetia.jchem.cartridge.profiling.HostEnv) $result);
    } catch (java.lang.RuntimeException e) {
      // Runtime and remote exceptions pass through unchanged, because the interface method may
      // throw them as they are.
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      // Any other checked exception cannot pass through this method's throws clause, so it is
      // wrapped.
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of createJcsrvHost() from JCartProfiler
  public beldetia.jchem.cartridge.profiling.JcsrvHost createJcsrvHost()
    throws java.rmi.RemoteException
  {
    try {
      Object $result = ref.invoke(this, $method_createJcsrvHost_1, null, 8663274438016342391L);
      return ((beldetia.jchem.cartridge.profiling.JcsrvHost) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of startProfiling(UserInfo) from JCartProfiler
  public long startProfiling(beldetia.jchem.cartridge.tunnel.UserInfo $param_UserInfo_1)
    throws java.rmi.RemoteException
  {
    try {
      // The single argument is wrapped in an Object array in parameter order.
      Object $result = ref.invoke(this, $method_startProfiling_2, new java.lang.Object[] {$param_UserInfo_1}, -1405106267967730658L);
      // The primitive long result comes back boxed as a Long and is unboxed here.
      return ((Long) $result).longValue();
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  // implementation of stopProfiling(Long, byte[]) from JCartProfiler
  public byte[] stopProfiling(Long $param_Long_1, byte[] $param_arrayOf_byte_2)
    throws java.rmi.RemoteException
  {
    try {
      // The array order must match the parameter order of the Method, Long first and then the byte
      // array.
      Object $result = ref.invoke(this, $method_stopProfiling_3, new java.lang.Object[] {$param_Long_1, $param_arrayOf_byte_2}, -8315284648980370793L);
      return ((byte[]) $result);
    } catch (java.lang.RuntimeException e) {
      throw e;
    } catch (java.rmi.RemoteException e) {
      throw e;
    } catch (java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }
}
