/*
 * Adds an InChI text flavor, exported in the "inchi" format, and maps it to and from the "INCHI"
 * clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * This class implements the transferable behaviour for IUPAC InChI.
 * 
 * 
 */
public class IUPACInChITransferable extends StructureTransferable
{
    /**
     * Constructs an instance of {@link IUPACInChITransferable}.
     */
    public IUPACInChITransferable()
    {
        format = "inchi";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-iupac-inchi");
        }
        catch (ClassNotFoundException e){}
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // Registering both directions lets the flavor be written under the INCHI name and lets
        // INCHI clipboard data be read back as this flavor.
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor,
                "INCHI");
        systemFlavorMap.addFlavorForUnencodedNative("INCHI", extraFlavor);
    }
}
