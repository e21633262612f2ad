package beldetia.marvin.view.swing.action;

import beldetia.marvin.view.swing.ViewPanel;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Asks for a file and writes records of a viewer into it. The format comes
 * from the file extension (sdf when none).
 */
final class SaveSupport {

    private SaveSupport() {
    }

    static void save(ViewPanel vp, boolean selected) {
        JFileChooser fc = new JFileChooser(vp.getSaveCwdFromUserSettings());
        if (fc.showSaveDialog(vp) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File f = fc.getSelectedFile();
        try {
            int n = vp.saveRecords(f, formatOf(f), selected);
            // The folder is remembered only after a successful write, so a failed save keeps the
            // previous starting folder.
            vp.setSaveCwdToUserSettings(f.getParentFile());
            if (n == 0) {
                JOptionPane.showMessageDialog(vp, "No record was saved.");
            }
        } catch (IOException ex) {
            vp.getErrorDisplay().error("Cannot save " + f, ex);
        }
    }

    /** Format of a file name: its extension, "sdf" for none. */
    static String formatOf(File f) {
        String n = f.getName();
        int i = n.lastIndexOf('.');
        // i > 0 treats a name like ".sdf" as having no extension. For example, "a.SMI" gives
        // "smiles", "x.sd" gives "sdf", and "x" gives "sdf".
        String ext = i > 0 ? n.substring(i + 1).toLowerCase() : "";
        if (ext.length() == 0 || ext.equals("sd")) {
            return "sdf";
        }
        return ext.equals("smi") ? "smiles" : ext;
    }
}
