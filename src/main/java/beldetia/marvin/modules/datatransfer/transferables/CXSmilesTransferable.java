/*
 * Adds a CXSMILES text flavor to the structure transferable and maps it to and from the "CXSMILES"
 * clipboard native.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * This class implements the transferable behaviour for CXSMILES.
 */
public class CXSmilesTransferable extends StructureTransferable
{
	/**
	 * Constructs an implementation of {@link CXSmilesTransferable}.
	 */
	public CXSmilesTransferable()
	{
		// Format is set before the try, so it holds even when the extra flavor cannot be built;
		// registerNativeNames then passes whatever extraFlavor holds.
		format = "cxsmiles";
		try
		{
			extraFlavor = new DataFlavor("chemical/x-beldetia-extended-smiles");
		}
		catch (ClassNotFoundException e){}
	}


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(extraFlavor,
                "CXSMILES");
        systemFlavorMap.addFlavorForUnencodedNative("CXSMILES", extraFlavor);        
    }
}
