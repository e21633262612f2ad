/*
 * Copies and pastes molecules as MDL molfile text. StructureTransferable supplies the plain-text
 * flavor and the export and parse code, and this class adds the chemical/x-mdl-molfile flavor,
 * linked to the native clipboard name MDLCT.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * MDL molfile: plain text and the chemical/x-mdl-molfile flavor.
 */
public class MDLMolTransferable extends StructureTransferable
{
    public MDLMolTransferable()
    {
        // "mol" is the format name that exportText passes to molecule.toFormat.
        format = "mol";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-mdl-molfile");
        }
        catch (ClassNotFoundException e)
        {
        }
    }


    @Override
    public void registerNativeNames()
    {
        // The cast is needed because getDefaultFlavorMap is declared to return FlavorMap, while
        // the two add methods exist only on SystemFlavorMap.
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor, "MDLCT");
        systemFlavorMap.addFlavorForUnencodedNative("MDLCT", extraFlavor);
    }
}
