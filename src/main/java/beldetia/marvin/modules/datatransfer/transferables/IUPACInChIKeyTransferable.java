/*
 * Adds an InChIKey text flavor, exported in the "inchikey" format, and registers it with the
 * "INCHIKEY" clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * This class implements the transferable behaviour for IUPAC InChI Key.
 * 
 * 
 */
public class IUPACInChIKeyTransferable extends StructureTransferable
{

    /**
     * Constructs an instance of {@link IUPACInChIKeyTransferable}.
     */
    public IUPACInChIKeyTransferable()
    {
        format = "inchikey";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-iupac-inchikey");
        }
        catch (ClassNotFoundException e){}
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // Only the flavor-to-native mapping is added here, whereas the InChI type also maps its
        // native back to its flavor.
        systemFlavorMap
                .addUnencodedNativeForFlavor(extraFlavor, "INCHIKEY");
    }
}
