/*
 * Receives its configuration through string-keyed callbacks. On show it renders the main molecule
 * of the given document as text in the chosen format for editing. The window is built on the first
 * show and discarded on close, so a later show builds a new one, while the document, cell index
 * and naming flag carry over. Import parses the text area and hands the result to the panel for
 * the stored cell.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Source editor window of a molecule panel (module "common.swing.EditMolfileFrame"): shows the
 * molecule of a cell as text in a chosen format; "Import" reads the edited text back into the
 * cell. Callbacks: "setMolPanel" (MolPanel), "setNaming" (Boolean: start with the IUPAC name
 * format), "setIndex" (Integer cell), "show" (MDocument), "getText".
 */
public class EditMolfileFrame implements CallbackIface {

    /** The formats offered, the first is the default. */
    static final String[] FORMATS = {"mrv", "mol", "smiles", "cxsmiles", "cml", "xyz", "name"};

    private MolPanel molPanel;
    /**
     * Read on each show to pick the starting format: true selects name, false selects the first
     * entry of FORMATS.
     */
    private boolean naming;
    /**
     * The cell passed to updateMol on import; it stays 0 until setIndex arrives.
     */
    private int index;
    private MDocument doc;
    private JFrame frame;
    private JTextArea text;
    private JComboBox formatBox;

    /**
     * Unknown ops are ignored and return null, and only getText returns a value. A null or wrongly
     * typed argument for setNaming or setIndex throws on the cast or the unboxing.
     */
    public Object callback(String op, Object arg) {
        if ("setMolPanel".equals(op)) {
            molPanel = (MolPanel)arg;
        } else if ("setNaming".equals(op)) {
            naming = ((Boolean)arg).booleanValue();
        } else if ("setIndex".equals(op)) {
            index = ((Integer)arg).intValue();
        } else if ("show".equals(op)) {
            doc = (MDocument)arg;
            show();
        } else if ("getText".equals(op)) {
            // Before any window has been built, this returns null.
            return text != null ? text.getText() : null;
        }
        return null;
    }

    private void show() {
        if (frame == null) {
            createFrame();
        }
        // The format is reset on every show, which discards the choice made earlier.
        formatBox.setSelectedItem(naming ? "name" : FORMATS[0]);
        // Called directly so the text shows the document that was just passed in.
        refresh();
        if (molPanel != null) {
            molPanel.showWindow(frame);
        } else {
            frame.setVisible(true);
        }
    }

    private void createFrame() {
        frame = new JFrame("Edit Source");
        text = new JTextArea(25, 70);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        formatBox = new JComboBox(FORMATS);
        formatBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        JButton importButton = new JButton("Import");
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importText();
            }
        });
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        JPanel top = new JPanel();
        top.add(new JLabel("Format:"));
        top.add(formatBox);
        JPanel bottom = new JPanel();
        bottom.add(importButton);
        bottom.add(closeButton);
        frame.getContentPane().add(top, BorderLayout.NORTH);
        frame.getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        frame.getContentPane().add(bottom, BorderLayout.SOUTH);
        // Closing from the title bar also goes through close(), so the panel is told in both
        // cases.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        frame.pack();
    }

    private void refresh() {
        MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
        // Covers a missing document and a graph that is not a Molecule: in both cases the area is
        // cleared instead of exported.
        if (!(g instanceof Molecule)) {
            text.setText("");
            return;
        }
        String fmt = (String)formatBox.getSelectedItem();
        try {
            text.setText(MolExporter.exportToFormat((Molecule)g, fmt));
            text.setCaretPosition(0);
        } catch (Exception ex) {
            // Export errors are written into the text area itself, in place of the source.
            text.setText("Cannot export to " + fmt + ": " + ex.getMessage());
        }
    }

    private void importText() {
        try {
            // The format box is not consulted here; only the raw text goes to the importer.
            Molecule m = MolImporter.importMol(text.getText());
            if (molPanel != null) {
                // Without a panel, the parsed molecule is dropped, and so are any errors.
                molPanel.updateMol(index, m);
            }
        } catch (Exception ex) {
            if (molPanel != null) {
                molPanel.getErrorDisplay().error("Cannot import the source: ", ex);
            }
        }
    }

    private void close() {
        if (molPanel != null) {
            molPanel.closeEditSource(frame);
        } else {
            frame.dispose();
        }
        // Clearing the reference makes the next show build a fresh window.
        frame = null;
    }
}
