/*
 * Copies and pastes molecules as Marvin MRV documents. StructureTransferable handles the text, and
 * this class adds the chemical/x-beldetia-mrv flavor, linked to the native clipboard name MRV.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * Marvin document (MRV, XML): plain text and the chemical/x-beldetia-mrv flavor.
 */
public class MRVTransferable extends StructureTransferable
{
    public MRVTransferable()
    {
        // "mrv" serves both as the export format name and as the format used to parse pasted text,
        // whichever of the two flavors it arrives under.
        format = "mrv";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-beldetia-mrv");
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
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor, "MRV");
        systemFlavorMap.addFlavorForUnencodedNative("MRV", extraFlavor);
    }
}
