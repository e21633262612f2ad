/*
 * Supplies the BMP flavor and the "bmp" format to its superclass, and maps that flavor to the
 * "BMP" clipboard native in both directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * The transferable implementation that uses java data transfer for BMP image.
 * 
 * 
 */
public class BMPTransferable extends OSRAImportableTransferable
{
    /**
     * The constructor.
     */
    public BMPTransferable()
    {
        // If the MIME type cannot be parsed, flavor keeps its inherited value, but format is still
        // set below.
        try
        {
            flavor = new DataFlavor("image/bmp");
        }
        catch (ClassNotFoundException e)
        {
        }
        format = "bmp";
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "BMP");
        systemFlavorMap.addFlavorForUnencodedNative("BMP", flavor);
    }
}
