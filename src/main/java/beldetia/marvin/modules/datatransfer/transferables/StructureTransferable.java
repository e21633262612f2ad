package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.MarvinTransferable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A chemical structure format written as text (SMILES, molfile, MRV, InChI, ...). Offers the
 * plain text flavor and, when a subclass sets it, an extra format-specific flavor (whose data
 * is an InputStream of the text unless its representation class is String). Pasting reads a
 * molecule from either flavor in this format.
 */
public abstract class StructureTransferable extends MarvinTransferable {

    /** The format's own flavor (e.g. chemical/x-daylight-smiles), or null. */
    protected DataFlavor extraFlavor = null;

    /**
     * The plain text flavor is always offered. Subclasses only add extraFlavor next to it.
     */
    protected StructureTransferable() {
        flavor = DataFlavor.stringFlavor;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        if (extraFlavor == null) {
            return new DataFlavor[] {flavor};
        }
        // A Transferable lists its flavors in order of preference, so the format's own flavor
        // comes before plain text.
        return new DataFlavor[] {extraFlavor, flavor};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flav) {
        return (flavor != null && flavor.equals(flav)) || (extraFlavor != null && extraFlavor.equals(flav));
    }

    /** The text of the molecule in this format. */
    protected String exportText() {
        return molecule.toFormat(format);
    }

    @Override
    protected Object getDataToClipboard(DataFlavor flav) {
        String text = exportText();
        // Only a String representation gets the text itself. Any other representation class, such
        // as InputStream, gets the UTF-8 bytes as a stream.
        if (String.class.equals(flav.getRepresentationClass())) {
            return text;
        }
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor flav) {
        Object data;
        try {
            // A flavor the clipboard content cannot provide, or a read error, makes the paste
            // yield null instead of throwing.
            data = transfer.getTransferData(flav);
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        InputStream in = null;
        try {
            if (data instanceof String) {
                in = new ByteArrayInputStream(((String)data).getBytes(StandardCharsets.UTF_8));
            } else if (data instanceof InputStream) {
                in = (InputStream)data;
            } else if (data instanceof Reader) {
                StringBuffer sb = new StringBuffer();
                char[] buf = new char[4096];
                int n;
                // read returns -1 at the end of the stream, which stops the loop.
                while ((n = ((Reader)data).read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                in = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (data instanceof byte[]) {
                in = new ByteArrayInputStream((byte[])data);
            }
        } catch (IOException e) {
            return null;
        }
        // Data of any other type yields null.
        return in != null ? createMoleculeFromInputStream(in) : null;
    }
}
