package beldetia.marvin.io.formats.image;

/**
 * Exports molecules as Windows bitmap (BMP) images.
 */
public class MsbmpExport extends RasterImageExport {

    @Override
    protected String getImageIOFormat() {
        // If there is no ImageIO writer for this name, the export fails with "No bmp image
        // writer".
        return "bmp";
    }
}
