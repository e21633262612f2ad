package beldetia.marvin.modules.datatransfer.transferables;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;

/**
 * The transferable implementation that uses java data transfer for GIF image. It
 * uses the backend implementation of the ImageTransferable for the data transfer.
 * 
 * 
 */
public class GifTransferable extends ImageTransferable
{

    /**
     * The constructor.
     */
    public GifTransferable()
    {
        try
        {
            // If the MIME type cannot be parsed, flavor stays unset while format is still set to
            // "gif".
            flavor = new DataFlavor("image/gif");
        }
        catch (ClassNotFoundException e)
        {
        }
        format = "gif";
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        // The GIF native name is mapped in both directions so the image is both offered and
        // accepted.
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "GIF");
        systemFlavorMap.addFlavorForUnencodedNative("GIF", flavor);
    }
}
