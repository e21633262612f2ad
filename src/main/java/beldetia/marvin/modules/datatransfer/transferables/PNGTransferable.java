/*
 * Copies the molecule as a PNG image. ImageTransferable offers image/png together with the Java
 * image flavor, and the image/png flavor is linked to the native clipboard name PNG.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * PNG image of the molecule.
 */
public class PNGTransferable extends ImageTransferable
{
    public PNGTransferable()
    {
        // "png" also makes ImageTransferable encode the Java image flavor as PNG before decoding
        // it.
        format = "png";
        try
        {
            flavor = new DataFlavor("image/png");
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
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "PNG");
        systemFlavorMap.addFlavorForUnencodedNative("PNG", flavor);
    }
}
