package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image of the molecule in an image format (format "png", "jpeg", "gif", ...; the export
 * options come from the properties set: size, colours, ...). The image's own flavor gives the
 * encoded bytes as an InputStream, the Java image flavor a decoded image. Images are not read
 * back as molecules.
 */
public abstract class ImageTransferable extends MarvinTransferable {

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // A null flavor means the MIME type could not be built, so only the Java image flavor is
        // offered; imageFlavor is never listed twice.
        if (flavor == null || DataFlavor.imageFlavor.equals(flavor)) {
            return new DataFlavor[] {DataFlavor.imageFlavor};
        }
        return new DataFlavor[] {flavor, DataFlavor.imageFlavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flav) {
        // The null check matches the null case in getTransferDataFlavors.
        return DataFlavor.imageFlavor.equals(flav) || (flavor != null && flavor.equals(flav));
    }

    @Override
    public boolean isInputAvailable() {
        return false;
    }

    /** The encoded image bytes in the given format, or null if the export fails. */
    protected byte[] createGraphics(String fmt) {
        // The molecule must be set before export; the options follow the current properties.
        String opts = ImageExportUtil.createImageExporterParameter(properties, fmt, molecule.getDocument());
        try {
            return MolExporter.exportToBinFormat(molecule, opts);
        } catch (MolExportException e) {
            // Export failures come back as null, never as an exception.
            return null;
        }
    }

    /** The encoded image as a stream, or null. */
    protected ByteArrayInputStream createGraphicsStream(String fmt) {
        byte[] data = createGraphics(fmt);
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flav) {
        if (DataFlavor.imageFlavor.equals(flav)) {
            // Formats other than gif and jpeg are exported as PNG, so the bytes are in a format
            // the standard ImageIO readers decode.
            String fmt = "gif".equals(format) || "jpeg".equals(format) ? format : "png";
            byte[] data = createGraphics(fmt);
            if (data == null) {
                return null;
            }
            try {
                // ImageIO.read also yields null when no reader accepts the bytes.
                return ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                return null;
            }
        }
        // Any other flavor gets the encoded bytes in this format, or null if export fails.
        return createGraphicsStream(format);
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor flav) {
        return null;
    }
}
