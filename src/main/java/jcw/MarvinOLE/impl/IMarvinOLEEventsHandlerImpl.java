/*
 * Receives COM dispatch events and forwards them to an IMarvinOLEEvents listener. The event source
 * calls invoke with a dispatch id. Id 1 unpacks a string and an int argument, passes the int in a
 * one-element array so the listener can change it, and then writes the new value back into the
 * caller's argument. Ids 2 and 3 take no arguments and just call the listener. Argument-read
 * failures are reported through rnArgErrors, and listener exceptions are mapped to a failure
 * HRESULT.
 */
package jcw.MarvinOLE.impl;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.JDispEventHandler;
import com.inzoom.comjni.Variant;

import jcw.MarvinOLE.IMarvinOLEEvents;

public class IMarvinOLEEventsHandlerImpl extends JDispEventHandler 
{
	/**
	 * When true, every branch of invoke traces to standard error; it is static, so it affects all
	 * handler instances.
	 */
	static public boolean dbg = false;
	final public IMarvinOLEEvents listener;
	public IMarvinOLEEventsHandlerImpl( IMarvinOLEEvents listener) {
		this.listener = listener;
	}
	public int invoke(
		int dispid,			// in
		int lcid,			// in
		int pvarResult,		// in
		int cArgs,			// in
		int[] rnArgNames,	// in
		int wFlags,			// in
		int[] rnArgErrors)	// out
	{
		// Number of positional (unnamed) args.
		int numNamedArgs = cArgs;
		// After this, numNamedArgs holds cArgs minus the named count, that is, the positional
		// count; e.g. cArgs 2 with one name gives 1.
		if (rnArgNames != null) // handle named args
			numNamedArgs -= rnArgNames.length;

		switch (dispid)
		{
			case 1:
			{
				// Have arg0. Have arg1
				if (dbg) System.err.println("Event structureChanging called");
				int[] presentArgs = {-1, -1};

				String arg0 = null;
				// The name table is searched for id 0 only when there are no positional args. With
				// two positional args, arg0 is at index 1 and arg1 at index 0.
				if (numNamedArgs > 0)
					presentArgs[0] = cArgs - 1; // positional args are stored in reverse order
				else if (rnArgNames != null) {
					for (int i = 0; i < rnArgNames.length; i++) { // Search for named arg 0
						if (rnArgNames[i] == 0) {
							presentArgs[0] = i;
							break;
						}
					}
				}
				if (presentArgs[0] >= 0) {
					try {
						// The argument variant is found by stepping its index times
						// Variant.sizeof() bytes from pvarResult.
						arg0 = Variant.jniGetBSTR(pvarResult + (presentArgs[0] * Variant.sizeof()));
					}
					catch( ComJniException e){
						if (dbg) {
							System.err.print("Caught exception reading arg" + presentArgs[0] + ':');
							e.printStackTrace( System.err);
						}
						if (rnArgErrors != null) {
							rnArgErrors[0] = 0; // Which arg rejected
						}
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}

				// Defaults to 0 when the argument is absent.
				int[] arg1 = {0};
				// This needs two positional args; with just one, arg1 is looked up by name id 1
				// instead.
				if (numNamedArgs > 1)
					presentArgs[1] = cArgs - 2;
				else if (rnArgNames != null) {
					for (int i = 0; i < rnArgNames.length; i++) { // Search for named arg 1
						if (rnArgNames[i] == 1) {
							presentArgs[1] = i;
							break;
						}
					}
				}
				if (presentArgs[1] >= 0) {
					try {
						arg1[0] = Variant.jniGetInt(pvarResult + (presentArgs[1] * Variant.sizeof()));
					}
					catch( ComJniException e){
						if (dbg) {
							System.err.print("Caught exception reading arg" + presentArgs[1] + ':');
							e.printStackTrace( System.err);
						}
						if (rnArgErrors != null) {
							rnArgErrors[0] = 1; // Which arg rejected
						}
						return -2147352571; // DISP_E_TYPEMISMATCH
					}
				}

				// A listener exception returns E_FAIL before the write-back, so the caller's arg1
				// stays unchanged.
				try {
					listener.structureChanging( arg0, arg1);
				}
				catch( Exception e) {
					if (dbg) {
						System.err.print("Caught exception while handling event: ");
						e.printStackTrace( System.err);
					}
					return -2147467259; // E_FAIL
				}
				// Write arg1 back.
				try { 
					// Written back only when arg1 was supplied: by-reference variants get the
					// value through their pointer, otherwise the variant is overwritten as a
					// 4-byte int.
					if (presentArgs[1] >= 0) {
						if ((Variant.jniGetVt(pvarResult + (presentArgs[1] * Variant.sizeof())) & 0x4000) != 0) { // VT_BYREF
							Variant.jniSetRefInt(pvarResult + (presentArgs[1] * Variant.sizeof()), arg1[0]);
						}
						else {
							Variant.jniSetInt(pvarResult + (presentArgs[1] * Variant.sizeof()), 0, arg1[0], (short)3); // VT_I4
						}
					}
					return 0; // S_OK
				}
				catch( ComJniException e){
					if (dbg) {
						System.err.print("Caught exception: returning arg" + presentArgs[1] + ':');
						e.printStackTrace( System.err);
					}
					if (rnArgErrors != null) {
						rnArgErrors[0] = 1; // Which arg rejected
					}
					return -2147352571; // DISP_E_TYPEMISMATCH
				}
			}
			case 2:
				//  No args.
				if (dbg) System.err.println("Event structureChanged called");
				try {
					listener.structureChanged();
					return 0; // S_OK
				}
				catch( Exception e) {
					if (dbg) {
						System.err.print("Caught exception while handling event: ");
						e.printStackTrace( System.err);
					}
					return -2147467259; // E_FAIL
				}
			case 3:
				// No args.
				if (dbg) System.err.println("Event closing called");
				try {
					listener.closing();
					return 0; // S_OK
				}
				catch( Exception e) {
					if (dbg) {
						System.err.print("Caught exception while handling event: ");
						e.printStackTrace( System.err);
					}
					return -2147467259; // E_FAIL
				}
			default:
				if (dbg) System.err.println("Unsupported event with dispid " + dispid + "called");
				return -2147352573; // DISP_E_MEMBERNOTFOUND
		}
	}
}
