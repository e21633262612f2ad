/*
 * Carries structures on the clipboard as binary CDX data. The constructor sets the flavor and
 * format, registerNativeNames binds that flavor to the "ChemDraw Interchange Format" native both
 * ways, and getDataToClipboard serializes the current molecule.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;

/**
 * The transferable implementation that uses the ChemDraw X Format.
 * 
 * 
 */
public class CDXTransferable extends StructureTransferable
{

    /**
     * The constructor.
     */
    public CDXTransferable()
    {
        try
        {
            flavor = new DataFlavor("chemical/x-cdx");
            // Format is set only when the flavor was created, so a failure leaves both unset.
            format = "cdx";
        }
        catch (ClassNotFoundException e)
        {
        }
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(flavor,
                "ChemDraw Interchange Format");
        systemFlavorMap.addFlavorForUnencodedNative(
                "ChemDraw Interchange Format", flavor);
    }


    @Override
    protected Object getDataToClipboard(DataFlavor flavor)
    {
        // Binary data goes out as a stream, not a string.
        byte[] data = molecule.toBinFormat(format);
        return new ByteArrayInputStream(data);
    }
}
