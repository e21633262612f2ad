package jcw.MarvinOLE;

import com.inzoom.util.Guid;

/**
 * Event interface of MarvinOLE.Document (dispids 1 structureChanging, 2 structureChanged,
 * 3 closing), received through IMarvinOLEEventsHandlerImpl.
 */
public interface IMarvinOLEEvents {

    /**
     * The dispatch interface id of the events. The tree keeps no literal of it (as with the
     * other GUIDs of this library, whose Data4 bytes are lost), so this value cannot match the
     * COM server's and advising would fail even on Windows.
     */
    public static Guid DIID = new Guid(0, (short) 0, (short) 0, new char[] {  });

    /**
     * Called before the change takes effect. The clsid arrives as an int array, not as a Guid.
     */
    public void structureChanging(String name, int[] clsid);

    /**
     * Carries no data: read the new structure back through getMrvData when it is needed.
     */
    public void structureChanged();

    public void closing();
}
