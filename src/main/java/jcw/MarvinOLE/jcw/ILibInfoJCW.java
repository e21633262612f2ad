/*
 * Wraps a COM dispatch pointer as an ILibInfo whose one property, Version, is read and written
 * through dispatch id 1. The static factories map a zero pointer or a null IUnknown to null and
 * otherwise pick a constructor. Each constructor hands the pointer to IDispatchJCW, three of them
 * naming IDispatch.IID.
 */
package jcw.MarvinOLE.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.ILibInfo;

public class ILibInfoJCW extends IDispatchJCW implements  ILibInfo, IDispatch
{
	static public ILibInfo getILibInfoFromComPtr( int ptr, boolean addRef)
		throws ComJniException
	{
		return (ptr == 0) ? null : new ILibInfoJCW( ptr, addRef);
	}
	static public ILibInfo getILibInfoFromComPtr( int ptr )
		throws ComJniException
	{
		return (ptr == 0) ? null : new ILibInfoJCW( ptr);
	}
	static public ILibInfo getILibInfoFromUnknown( IUnknown iUnk)
		throws ComJniException
	{
		return (iUnk == null) ? null : new ILibInfoJCW( iUnk);
	}
	/**
	 * Builds through the constructor that binds with IDispatch.IID and the caller's addRef flag.
	 */
	static public ILibInfo convertComPtrToILibInfo( int ptr, boolean addRef)
		throws ComJniException
	{
		return (ptr == 0) ? null : new ILibInfoJCW( ptr, true, addRef);
	}

	
	protected ILibInfoJCW( int ptr, boolean addRef)
		throws ComJniException
	{
		super( ptr, addRef);
	}
	protected ILibInfoJCW( int ptr)
		throws ComJniException
	{
		super( ptr, IDispatch.IID);
	}
	protected ILibInfoJCW( IUnknown iUnk)
		throws ComJniException
	{
		super( iUnk, IDispatch.IID);
	}
	protected ILibInfoJCW( int ptr, boolean fDispatch, boolean addRef)
		throws ComJniException
	{
		super( ptr, IDispatch.IID, addRef);
	}
	protected ILibInfoJCW( int ptr, Guid iid, boolean addRef)
		throws ComJniException
	{
		super( ptr, iid, addRef);
	}
    public java.lang.String getVersion() throws ComJniException {
		Variant variant = invokeGet(
		1
		);
		// The string is read before the result variant is released, so nothing touches a released
		// variant.
		String retVal = variant.getString();
		variant.release();
		return retVal;
    }

    public void setVersion(
        java.lang.String retval
        ) throws ComJniException {
		// Type code 8 is VT_BSTR; this temporary variant is released once the put returns.
		Variant pvar$retval = new Variant(retval, (short)8, true);

		invokePut(
		1
, pvar$retval);

		pvar$retval.release();
		return;
    }

}
