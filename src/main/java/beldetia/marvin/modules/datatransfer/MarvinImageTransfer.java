/*
 * Wraps an image that has already been drawn as a clipboard transferable that offers one flavor,
 * the Java image flavor, and hands back that same Image object when it is asked for.
 */
package beldetia.marvin.modules.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts an image on the clipboard (image flavor only).
 */
public class MarvinImageTransfer implements Transferable {

    private final Image image;

    public MarvinImageTransfer(Image image) {
        this.image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller that changes the returned array cannot
        // change what later callers see.
        return new DataFlavor[] {DataFlavor.imageFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // A null flavor, or any flavor other than imageFlavor, is refused with
        // UnsupportedFlavorException, as the Transferable contract requires.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}
