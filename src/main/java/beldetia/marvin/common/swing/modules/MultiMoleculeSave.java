/*
 * Asks the user for a file and format in a save dialog, then writes an array of molecules into one
 * file, all on the calling thread. The dialog starts in the directory that "setFile" gave, and it
 * offers filters only for the listed formats that are registered for export. After a successful
 * write the file is remembered and reported to the panel's user settings; errors go to the panel's
 * error display or are printed.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Saves several molecules into one multi-molecule file (module "common.swing.MultiMoleculeSave").
 * Callbacks: "setMolPanel" (MolPanel), "setFile" (File or directory to start in), "setMols"
 * (Molecule[]: asks for the file and format, then writes).
 */
public class MultiMoleculeSave implements CallbackIface {

    /** Formats that hold several molecules, offered in this order if registered. */
    private static final String[] FORMATS = {"sdf", "mrv", "smiles", "cxsmiles", "cml", "xyz"};

    private MolPanel molPanel;
    /**
     * Holds either a start directory or the last file saved. It changes only after a successful
     * write, so a canceled or failed save keeps the old start point.
     */
    private File file;

    public Object callback(String op, Object arg) {
        if ("setMolPanel".equals(op)) {
            molPanel = (MolPanel)arg;
        } else if ("setFile".equals(op)) {
            file = (File)arg;
        } else if ("getFile".equals(op)) {
            return file;
        } else if ("setMols".equals(op)) {
            save((Molecule[])arg);
        }
        return null;
    }

    private void save(Molecule[] mols) {
        // For example, a file /data/a.sdf starts the dialog in /data, while null leaves the
        // chooser's default directory.
        JFileChooser fc = new JFileChooser(file != null && file.isDirectory() ? file
                : file != null ? file.getParentFile() : null);
        // The array must not be null; its length goes into the title, for example "Save 3
        // molecules".
        fc.setDialogTitle("Save " + mols.length + " molecules");
        MolFileFilter first = null;
        for (int i = 0; i < FORMATS.length; i++) {
            MFileFormat ff = MFileFormatUtil.getFormat(FORMATS[i]);
            if (ff != null && ff.isFlagSet(MFileFormat.F_EXPORT)) {
                MolFileFilter f = new MolFileFilter(FORMATS[i]);
                fc.addChoosableFileFilter(f);
                // The first registered export format in FORMATS order is preselected.
                if (first == null) {
                    first = f;
                }
            }
        }
        if (first != null) {
            fc.setFileFilter(first);
        }
        if (fc.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        String fmt;
        // With a format filter, the format comes from the filter and the filter's first extension
        // is appended to a name that has none, so "out" becomes out plus that extension. With the
        // all-files filter, the format is guessed from the name.
        if (fc.getFileFilter() instanceof MolFileFilter) {
            MolFileFilter mf = (MolFileFilter)fc.getFileFilter();
            f = mf.withExtension(f);
            fmt = mf.getFormat();
        } else {
            fmt = MFileFormatUtil.getMostLikelyMolFormat(f.getPath());
        }
        // The overwrite check runs after the extension is added, so it asks about the file that is
        // actually written.
        if (f.exists() && JOptionPane.showConfirmDialog(molPanel, f.getName()
                + " exists. Overwrite?", "Save", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // If the name gives no guess, sdf is used.
            write(f, fmt != null ? fmt : "sdf", mols);
            file = f;
            if (molPanel != null) {
                // The recent file and save directory are recorded only after the write succeeds.
                molPanel.addRecentFileToUserSettings(f);
                molPanel.setSaveCwdToUserSettings(f.getParentFile());
            }
        } catch (Exception ex) {
            if (molPanel != null) {
                molPanel.getErrorDisplay().error("Cannot save " + f + ": ", ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /** Writes the molecules one after the other into the file. */
    static void write(File f, String format, Molecule[] mols) throws Exception {
        OutputStream os = new FileOutputStream(f);
        try {
            // A single exporter writes every molecule in array order into one file. The exporter
            // is closed before the stream, and the finally block still closes the stream if
            // writing throws.
            MolExporter ex = new MolExporter(os, format);
            for (int i = 0; i < mols.length; i++) {
                ex.write(mols[i]);
            }
            ex.close();
        } finally {
            os.close();
        }
    }
}
