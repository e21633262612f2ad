package jcw.MarvinOLE;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;

/**
 * COM interface ILibInfo of the MarvinOLE type library: the library's version text.
 */
public interface ILibInfo extends IDispatch {

    /**
     * Both accessors go through COM, so any failure of the call arrives as ComJniException.
     */
    public String getVersion() throws ComJniException;

    public void setVersion(String version) throws ComJniException;
}
