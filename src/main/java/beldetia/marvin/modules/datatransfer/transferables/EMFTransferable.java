/*
 * Produces Enhanced Metafile images for copying only. registerNativeNames ties the image/emf
 * flavor to the "ENHMETAFILE" native, and getDataToClipboard renders the current molecule on
 * Windows, falling back to a generic graphics stream when that rendering returns nothing.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.util.Environment;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;

/**
 * This class represents Enhanced Metafile images. It can only be used for data
 * export under Windows; on other systems no data is provided.
 * 
 * 
 */
public class EMFTransferable extends ImageTransferable
{

    /**
     * The constructor.
     */
    public EMFTransferable()
    {
        try
        {
            flavor = new DataFlavor("image/emf");
        }
        catch (ClassNotFoundException e)
        {
        }
        format = "emf";
    }


    @Override
    public void registerNativeNames()
    {
        SystemFlavorMap systemFlavorMap =
                (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();
        systemFlavorMap.addUnencodedNativeForFlavor(flavor, "ENHMETAFILE");
        systemFlavorMap.addFlavorForUnencodedNative("ENHMETAFILE", flavor);
    }


    @Override
    public Object getDataToClipboard(DataFlavor flavor)
    {
        ByteArrayInputStream inputStream = null;
        // On any other platform this returns null, so no EMF data is provided.
        if (Environment.MSWINDOWS)
        {
            String params =
                    ImageExportUtil.createImageExporterParameter(properties, format, molecule
                            .getDocument());
            // The molecule is exported as mrv text and converted with the exporter parameters
            // built from the shared properties and the molecule's document.
            byte[] data =
                    ImageExportUtil.createEMF(molecule.toFormat("mrv"), params);
            if (data != null)
                inputStream = new ByteArrayInputStream(data);
            else
                inputStream = createGraphicsStream(format);
        }
        return inputStream;
    }


    /**
     * For transferrable enhanced metafile images return false.
     * 
     * @return false.
     */
    @Override
    public boolean isInputAvailable()
    {
        // Because this is false, Transferables.getInputTransferables skips this type when listing
        // paste sources.
        return false;
    }
}
