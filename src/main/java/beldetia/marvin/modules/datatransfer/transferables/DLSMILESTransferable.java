/*
 * Adds a Daylight SMILES flavor, exported in the "smiles" format, and maps it to and from the
 * "SMILES" clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

public class DLSMILESTransferable extends StructureTransferable
{
    public DLSMILESTransferable()
    {
        format = "smiles";
        try
        {
            extraFlavor = new DataFlavor("chemical/x-daylight-smiles");
        }
        catch (ClassNotFoundException e)
        {
            // Unlike the silent catches in the other transferables, a bad MIME type is reported on
            // standard error.
            e.printStackTrace();
        }
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor,
                "SMILES");
        systemFlavorMap.addFlavorForUnencodedNative("SMILES", extraFlavor);
    }
}
