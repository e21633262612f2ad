/*
 * Wraps a COM dispatch pointer as an IMarvinOLE, turning each Java call into a dispatch call on
 * that object. The Name property uses dispatch id 111 through invokeGet and invokePut. The other
 * operations go through invoke with ids 1 to 12 and an array of argument variants. Each method
 * builds its argument variants, makes the call, then releases the variants it created and the
 * result. Static factories return null for a zero pointer or a null IUnknown and otherwise pick a
 * constructor that passes the pointer to IDispatchJCW.
 */
package jcw.MarvinOLE.jcw;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.SafeArray;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

import jcw.MarvinOLE.IMarvinOLE;

public class IMarvinOLEJCW extends IDispatchJCW implements  IMarvinOLE, IDispatch
{
	static public IMarvinOLE getIMarvinOLEFromComPtr( int ptr, boolean addRef)
		throws ComJniException
	{
		return (ptr == 0) ? null : new IMarvinOLEJCW( ptr, addRef);
	}
	static public IMarvinOLE getIMarvinOLEFromComPtr( int ptr )
		throws ComJniException
	{
		return (ptr == 0) ? null : new IMarvinOLEJCW( ptr);
	}
	static public IMarvinOLE getIMarvinOLEFromUnknown( IUnknown iUnk)
		throws ComJniException
	{
		return (iUnk == null) ? null : new IMarvinOLEJCW( iUnk);
	}
	/**
	 * Builds through the constructor that binds with IDispatch.IID and the caller's addRef flag.
	 */
	static public IMarvinOLE convertComPtrToIMarvinOLE( int ptr, boolean addRef)
		throws ComJniException
	{
		return (ptr == 0) ? null : new IMarvinOLEJCW( ptr, true, addRef);
	}

	
	protected IMarvinOLEJCW( int ptr, boolean addRef)
		throws ComJniException
	{
		super( ptr, addRef);
	}
	protected IMarvinOLEJCW( int ptr)
		throws ComJniException
	{
		super( ptr, IDispatch.IID);
	}
	protected IMarvinOLEJCW( IUnknown iUnk)
		throws ComJniException
	{
		super( iUnk, IDispatch.IID);
	}
	protected IMarvinOLEJCW( int ptr, boolean fDispatch, boolean addRef)
		throws ComJniException
	{
		super( ptr, IDispatch.IID, addRef);
	}
	protected IMarvinOLEJCW( int ptr, Guid iid, boolean addRef)
		throws ComJniException
	{
		super( ptr, iid, addRef);
	}
    public java.lang.String getName() throws ComJniException {
		Variant variant = invokeGet(
		111
		);
		String retVal = variant.getString();
		variant.release();
		return retVal;
    }

    public void setName(
        java.lang.String retval
        ) throws ComJniException {
		// Type code 8 is VT_BSTR; the variant is released after the put.
		Variant pvar$retval = new Variant(retval, (short)8, true);

		invokePut(
		111
, pvar$retval);

		pvar$retval.release();
		return;
    }

    public java.lang.String getMrvData() throws ComJniException {
		// An empty array makes this a zero-argument call on id 1; setMrvData writes through a
		// separate id, 2.
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		1
		, 1024
		, 1
		, pvar$params
		, null);
		String retVal = variant.getString();
		variant.release();
		return retVal;
    }

    public void setMrvData(
        java.lang.String mrvData
        ) throws ComJniException {
		Variant pvar$params[] = new Variant[1];

		pvar$params[0] = new Variant(mrvData
, (short)8
, false);

		Variant variant = invoke(
		2
		, 1024
		, 1
		, pvar$params
		, null);

		pvar$params[0].release();
		if (variant != null) variant.release();

		return;
    }

    public void oleToClipboard( )
        throws ComJniException
    {
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		3
		, 1024
		, 1
		, pvar$params
		, null);
		if (variant != null) variant.release();

		return;
    }

    public java.lang.String oleFromClipboard( ) throws ComJniException {
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		4
		, 1024
		, 1
		, pvar$params
		, null);
		String retVal = variant.getString();
		variant.release();
		return retVal;
    }

    public void setEMFDatas(
        java.lang.String emfdata
, int pageNum
        ) throws ComJniException {
		// The array lists pageNum (VT_I4, code 3) before emfdata (VT_BSTR), the reverse of the
		// Java parameter order; keep that order if the arguments change.
		Variant pvar$params[] = new Variant[2];

		pvar$params[0] = new Variant(pageNum
, (short)3
, false);

		pvar$params[1] = new Variant(emfdata
, (short)8
, false);

		Variant variant = invoke(
		5
		, 1024
		, 1
		, pvar$params
		, null);

		pvar$params[0].release();
		pvar$params[1].release();
		if (variant != null) variant.release();

		return;
    }

    public void setMOLData(
        java.lang.String molData
        ) throws ComJniException {
		Variant pvar$params[] = new Variant[1];

		pvar$params[0] = new Variant(molData
, (short)8
, false);

		Variant variant = invoke(
		6
		, 1024
		, 1
		, pvar$params
		, null);

		pvar$params[0].release();
		if (variant != null) variant.release();

		return;
    }

    public int edit(
        int editMode
        ) throws ComJniException {
		Variant pvar$params[] = new Variant[1];

		// Sent as VT_INT (code 22) rather than VT_I4; the result variant is read back as an int.
		pvar$params[0] = new Variant(editMode
, (short)22
, false);

		Variant variant = invoke(
		7
		, 1024
		, 1
		, pvar$params
		, null);

		pvar$params[0].release();
		int retVal = variant.getInt();
		variant.release();
		return retVal;
    }

    public void close( )
        throws ComJniException
    {
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		8
		, 1024
		, 1
		, pvar$params
		, null);
		if (variant != null) variant.release();

		return;
    }

    public void renderToFile(
        java.lang.String path
        ) throws ComJniException {
		Variant pvar$params[] = new Variant[1];

		pvar$params[0] = new Variant(path
, (short)8
, false);

		Variant variant = invoke(
		9
		, 1024
		, 1
		, pvar$params
		, null);

		pvar$params[0].release();
		if (variant != null) variant.release();

		return;
    }

    public SafeArray getEMFPictureStream( ) throws ComJniException {
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		10
		, 1024
		, 1
		, pvar$params
		, null);
		// The SafeArray is taken from the result before that variant is released.
		SafeArray retVal = variant.getSafeArray();
		variant.release();
		return retVal;
    }

    public void refresh( )
        throws ComJniException
    {
		Variant pvar$params[] = new Variant[0];
		Variant variant = invoke(
		11
		, 1024
		, 1
		, pvar$params
		, null);
		if (variant != null) variant.release();

		return;
    }

    public void setEMFPictureStream(
        Variant pict
        ) throws ComJniException {
		Variant pvar$params[] = new Variant[1];

		// The caller's variant is passed as is and never released here, so releasing it stays with
		// the caller.
		pvar$params[0] = pict;

		Variant variant = invoke(
		12
		, 1024
		, 1
		, pvar$params
		, null);

		if (variant != null) variant.release();

		return;
    }

}
