package beldetia.marvin.modules.print;

import beldetia.formats.MolExporter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes all records of a viewer panel into a temporary SDfile, so that a multipage table can read
 * them back page by page while printing. When the file is complete, the listeners get a
 * "fileSaveEnd" property change whose new value is this serializer; {@link #getFile()} and
 * {@link #getMolCount()} then give the file and the number of records written. The file is
 * deleted when the program exits.
 */
public class TableSerializer {

    private final ViewPanel viewPanel;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private File file;
    private int molCount = -1;

    public TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public void addListener(PropertyChangeListener l) {
        listeners.addPropertyChangeListener(l);
    }

    public void removeListener(PropertyChangeListener l) {
        listeners.removePropertyChangeListener(l);
    }

    public File getFile() {
        return file;
    }

    /** Number of records written, -1 before the file is complete. */
    public int getMolCount() {
        return molCount;
    }

    /** Writes the records in a background thread and then notifies the listeners. */
    public void saveViewPanelInBackground() {
        Thread t = new Thread("TableSerializer") {
            public void run() {
                try {
                    saveViewPanel();
                } catch (IOException ex) {
                    // On failure the listeners are not notified, and getFile and getMolCount keep
                    // their earlier values.
                    viewPanel.getErrorDisplay().error("Cannot save the table for printing: ", ex);
                }
            }
        };
        // A daemon thread, so an unfinished save does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Writes the records and then notifies the listeners. */
    public void saveViewPanel() throws IOException {
        // Every call writes a new temporary file. Earlier ones remain until exit.
        File f = File.createTempFile("mview", ".sdf");
        f.deleteOnExit();
        int n = 0;
        OutputStream os = new FileOutputStream(f);
        try {
            MolExporter ex = new MolExporter(os, "sdf");
            int count = viewPanel.getMolCount();
            for (int i = 0; i < count; i++) {
                MDocument doc = viewPanel.getDocument(i);
                MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
                // A missing document or a graph that is not a Molecule still writes an empty
                // record, so record i in the file matches panel index i.
                ex.write(g instanceof Molecule ? (Molecule)g : new Molecule());
                n++;
            }
            ex.close();
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            os.close();
        }
        // Set only after the stream is closed and before the event fires, so listeners reading
        // getFile and getMolCount see the complete file.
        file = f;
        molCount = n;
        listeners.firePropertyChange("fileSaveEnd", null, this);
    }
}
