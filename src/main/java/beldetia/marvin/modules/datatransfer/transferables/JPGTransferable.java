/*
 * Copies the molecule as a JPEG image. ImageTransferable then lists image/jpeg first and the Java
 * image flavor second, and registerNativeNames links image/jpeg with the native clipboard name
 * JFIF in both directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * JPEG image of the molecule.
 */
public class JPGTransferable extends ImageTransferable
{
    public JPGTransferable()
    {
        format = "jpeg";
        try
        {
            // A MIME type with no class parameter gets InputStream as its representation class,
            // which matches the byte stream that ImageTransferable returns for this flavor.
            flavor = new DataFlavor("image/jpeg");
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
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "JFIF");
        systemFlavorMap.addFlavorForUnencodedNative("JFIF", flavor);
    }
}
