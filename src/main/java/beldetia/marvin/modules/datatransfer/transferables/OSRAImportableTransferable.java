/*
 * Gives an image format a paste path through OSRA. The pasted image stream is written to a
 * temporary file, OSRA is run on that file with SMILES output, and the first line it prints is
 * parsed as a molecule. Whether OSRA can be run is checked once per JVM and cached in a static
 * field, and both isInputAvailable and the paste path rely on that check. Subclasses still supply
 * the copy side and the flavor.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An image format whose pasted images can be turned into molecules by the optical structure
 * recognition program OSRA, when it is installed: the image is written to a temporary file,
 * <code>osra -f smi</code> is run on it and the first SMILES it prints is read. Without OSRA
 * the format is copy-only.
 */
public abstract class OSRAImportableTransferable extends ImageTransferable {

    /**
     * This is null until the first lookup and then keeps the result, so an OSRA installed while
     * the program runs is not noticed by this process.
     */
    private static Boolean osraAvailable;

    /** The OSRA program: system property "osra.path", else "osra" on the PATH. */
    static String osraCommand() {
        return System.getProperty("osra.path", "osra");
    }

    /**
     * The method is synchronized so that two threads never both fill in the cache at the same
     * time.
     */
    static synchronized boolean isOSRAAvailable() {
        if (osraAvailable == null) {
            boolean found = false;
            String cmd = osraCommand();
            // An absolute path is checked as given. Otherwise the command name is tried in each
            // directory listed in PATH.
            if (new File(cmd).isAbsolute()) {
                found = new File(cmd).canExecute();
            } else {
                String path = System.getenv("PATH");
                if (path != null) {
                    for (String dir : path.split(File.pathSeparator)) {
                        if (new File(dir, cmd).canExecute()) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            osraAvailable = Boolean.valueOf(found);
        }
        return osraAvailable.booleanValue();
    }

    @Override
    public boolean isInputAvailable() {
        return isOSRAAvailable();
    }

    @Override
    protected Object getDataFromClipboard(DataFlavor flav) {
        if (!isOSRAAvailable()) {
            return null;
        }
        File tmp = null;
        try {
            Object data = transfer.getTransferData(flav);
            // Only stream data is used. Strings and images give no molecule.
            if (!(data instanceof InputStream)) {
                return null;
            }
            // The suffix comes from the format field, so a PNG paste is written to a file such as
            // paste123.png.
            tmp = File.createTempFile("paste", "." + format);
            OutputStream out = new FileOutputStream(tmp);
            try {
                ((InputStream)data).transferTo(out);
            } finally {
                out.close();
            }
            Process p = new ProcessBuilder(osraCommand(), "-f", "smi", tmp.getAbsolutePath())
                    .redirectErrorStream(false).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            // Only the first line of OSRA's standard output is read, so when OSRA prints several
            // structures, only the first becomes the molecule.
            String smiles = r.readLine();
            r.close();
            p.waitFor();
            if (smiles == null || smiles.trim().length() == 0) {
                return null;
            }
            // The format field is set to smiles while parsing and restored in the finally block
            // even if parsing throws, so later copies still use the image format.
            String oldFormat = format;
            format = "smiles";
            try {
                Molecule m = (Molecule)createMoleculeFromInputStream(
                        new ByteArrayInputStream(smiles.trim().getBytes(StandardCharsets.UTF_8)));
                return m;
            } finally {
                format = oldFormat;
            }
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that code further up the call stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // This runs on every exit once the file exists, including the early returns, so no
            // temporary image file is left behind.
            if (tmp != null) {
                tmp.delete();
            }
        }
    }
}
