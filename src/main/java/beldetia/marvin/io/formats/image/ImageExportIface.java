package beldetia.marvin.io.formats.image;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolImageSize;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;

/**
 * What an image export module offers besides converting molecules: encoding
 * the drawn image into the bytes of its file format, and measuring and drawing
 * molecules with the image options.
 */
public interface ImageExportIface {

    /**
     * Returns the format string to pass on to the module, changed where the
     * module needs it (for example with a default option added).
     *
     * @param formatString "format:options"
     */
    String modifyFormat(String formatString);

    /**
     * Encodes a drawn image.
     *
     * @param img     the image made by {@code convert}
     * @param monitor progress monitor, may be null
     * @return the bytes of the image file, null if the module makes no file
     */
    byte[] doExportImage(Object img, MProgressMonitor monitor) throws MolExportException;

    /**
     * Returns the size and scale the image of a molecule gets with the given
     * options.
     */
    MolImageSize getImageSize(Molecule mol, String options) throws MolExportException;

    /**
     * Draws a molecule onto a graphics with the given image options.
     */
    void drawMolecule(Graphics2D g, Molecule mol, String options) throws MolExportException;

    /**
     * Draws a document onto a graphics with the given image options.
     */
    void drawDocument(Graphics2D g, MDocument doc, String options) throws MolExportException;
}
