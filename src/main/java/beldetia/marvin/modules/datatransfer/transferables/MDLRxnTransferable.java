/*
 * Copies and pastes reactions as MDL RXNfile text. It reuses the plain-text handling of
 * StructureTransferable and adds the chemical/x-mdl-rxnfile flavor, which is linked to the native
 * clipboard name "MDL Rxnfile" so that other programs can exchange it.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * MDL RXNfile of reactions: plain text and the chemical/x-mdl-rxnfile flavor.
 */
public class MDLRxnTransferable extends StructureTransferable
{
    public MDLRxnTransferable()
    {
        format = "rxn";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-mdl-rxnfile");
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
        // The mapping is added in both directions: this flavor is exported under the native name,
        // and data found under that name is read back as this flavor.
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor, "MDL Rxnfile");
        systemFlavorMap.addFlavorForUnencodedNative("MDL Rxnfile", extraFlavor);
    }
}
