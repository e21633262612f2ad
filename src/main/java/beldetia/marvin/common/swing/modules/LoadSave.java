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
import javax.swing.filechooser.FileFilter;

/**
 * The open/save file module of a molecule panel (module name "common.swing.LoadSave"). It is driven
 * through {@link #callback(String, Object)}:
 * <ul>
 * <li>"setMolPanel" (MolPanel), "setFile"/"getFile" (File), "setCwd"/"getCwd" (File directory),
 *     "setInNewThread" (Boolean: save in a background thread)</li>
 * <li>"setCommand" (Object[]): the array the panel's <code>getLoadSaveArgs</code> makes:
 *     [0] String command, "open" or the title of the save dialog ("save" saves to a given file
 *     without asking), [1] File the file (or null), [2] String the format (or null: chosen by
 *     the filter or guessed from the name), [3] Molecule the molecule to save.
 *     After an open the panel gets "setFileFromLoadSave"; after a save "savePerformed" with
 *     this module as argument.</li>
 * </ul>
 */
public class LoadSave implements CallbackIface {

    /** The formats offered when saving, in this order, if they are registered. */
    private static final String[] SAVE_FORMATS = {
        "mrv", "mol", "sdf", "rxn", "smiles", "cxsmiles", "cml", "xyz", "pdb"
    };

    private MolPanel molPanel;
    private File file;
    private File cwd;
    private boolean inNewThread = true;

    public Object callback(String op, Object arg) {
        if ("setMolPanel".equals(op)) {
            molPanel = (MolPanel)arg;
        } else if ("setFile".equals(op)) {
            file = (File)arg;
            // A directory only moves the working directory, and no file is kept.
            if (file != null && file.isDirectory()) {
                cwd = file;
                file = null;
            } else if (file != null && file.getParentFile() != null) {
                cwd = file.getParentFile();
            }
        } else if ("getFile".equals(op)) {
            return file;
        } else if ("setCwd".equals(op)) {
            // Null is ignored, so this never clears the working directory.
            if (arg != null) {
                cwd = (File)arg;
            }
        } else if ("getCwd".equals(op)) {
            return cwd;
        } else if ("setInNewThread".equals(op)) {
            inNewThread = ((Boolean)arg).booleanValue();
        } else if ("setCommand".equals(op)) {
            doCommand((Object[])arg);
        }
        return null;
    }

    private void doCommand(Object[] args) {
        // Trailing entries may be left out; missing ones count as null.
        String cmd = (String)args[0];
        File f = args.length > 1 ? (File)args[1] : null;
        String fmt = args.length > 2 ? (String)args[2] : null;
        Molecule mol = args.length > 3 ? (Molecule)args[3] : null;
        if ("open".equals(cmd)) {
            open(f);
        } else if ("save".equals(cmd) && f != null) {
            save(f, fmt, mol);
        } else {
            // Any other command is used as the title of the save dialog.
            saveAs(cmd, f, fmt, mol);
        }
    }

    private void open(File f) {
        if (f == null || f.isDirectory()) {
            // A null file or a directory asks the user, starting in that directory or else in the
            // working directory.
            JFileChooser fc = new JFileChooser(f != null ? f : cwd);
            if (file != null) {
                fc.setSelectedFile(file);
            }
            if (fc.showOpenDialog(molPanel) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = fc.getSelectedFile();
        }
        // The file becomes current before the panel is told, so the panel can read it with
        // "getFile".
        file = f;
        cwd = f.getParentFile();
        if (molPanel != null) {
            molPanel.callback("setFileFromLoadSave", null);
        }
    }

    private void saveAs(String title, File f, String fmt, Molecule mol) {
        JFileChooser fc = new JFileChooser(cwd);
        if (title != null) {
            fc.setDialogTitle(title);
        }
        // The given file is preferred over the current one as the proposed name.
        if (f != null || file != null) {
            fc.setSelectedFile(f != null ? f : file);
        }
        fc.setAcceptAllFileFilterUsed(true);
        MolFileFilter selected = null;
        for (int i = 0; i < SAVE_FORMATS.length; i++) {
            MFileFormat ff = MFileFormatUtil.getFormat(SAVE_FORMATS[i]);
            if (ff != null && ff.isFlagSet(MFileFormat.F_EXPORT)) {
                MolFileFilter filter = new MolFileFilter(SAVE_FORMATS[i]);
                fc.addChoosableFileFilter(filter);
                // The filter of the requested format is preselected, or else the first registered
                // one. For example, fmt "sdf" with mrv, mol and sdf registered selects sdf.
                if (SAVE_FORMATS[i].equalsIgnoreCase(fmt) || selected == null) {
                    selected = filter;
                }
            }
        }
        if (selected != null) {
            fc.setFileFilter(selected);
        }
        if (fc.showSaveDialog(molPanel) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File chosen = fc.getSelectedFile();
        FileFilter filter = fc.getFileFilter();
        // a name typed with the extension of another listed format is saved in that format
        for (FileFilter other : fc.getChoosableFileFilters()) {
            if (other instanceof MolFileFilter && other.accept(chosen) && !filter.accept(chosen)) {
                filter = other;
            }
        }
        // With the all-files filter no format is set, so save guesses it from the name.
        if (filter instanceof MolFileFilter) {
            chosen = ((MolFileFilter)filter).withExtension(chosen);
            fmt = ((MolFileFilter)filter).getFormat();
        } else {
            fmt = null;
        }
        // Checked after the extension may have changed, so the file asked about is the one
        // actually written.
        if (chosen.exists() && JOptionPane.showConfirmDialog(molPanel,
                chosen.getName() + " exists. Overwrite?", "Save",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        save(chosen, fmt, mol);
    }

    private void save(final File f, String fmt, final Molecule mol) {
        // The format is guessed from the path when none is given.
        final String format = (fmt != null) ? fmt : MFileFormatUtil.getMostLikelyMolFormat(f.getPath());
        // File and directory are updated before writing, so they change even when the write fails.
        file = f;
        cwd = f.getParentFile();
        Runnable r = new Runnable() {
            public void run() {
                try {
                    write(f, format, mol);
                    if (molPanel != null) {
                        // In background mode this callback and the error display run outside the
                        // event thread.
                        molPanel.callback("savePerformed", LoadSave.this);
                    }
                } catch (Exception ex) {
                    if (molPanel != null) {
                        molPanel.getErrorDisplay().error("Cannot save " + f + ": ", ex);
                    } else {
                        ex.printStackTrace();
                    }
                }
            }
        };
        if (inNewThread) {
            new Thread(r, "LoadSave").start();
        } else {
            r.run();
        }
    }

    /**
     * Writes a molecule to a file in a format (format null: "mrv").
     */
    static void write(File f, String format, Molecule mol) throws Exception {
        OutputStream os = new FileOutputStream(f);
        try {
            // The exporter is closed before the stream, and the finally closes the stream even
            // when the export throws.
            MolExporter ex = new MolExporter(os, format != null ? format : "mrv");
            ex.write(mol);
            ex.close();
        } finally {
            os.close();
        }
    }
}
