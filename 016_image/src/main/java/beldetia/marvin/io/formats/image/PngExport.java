package beldetia.marvin.io.formats.image;

/**
 * Exports molecules as PNG images (with alpha when the background is
 * transparent).
 */
public class PngExport extends RasterImageExport {

    @Override
    protected String getImageIOFormat() {
        return "png";
    }

    @Override
    protected boolean isAlphaSupported() {
        return true;
    }
}
