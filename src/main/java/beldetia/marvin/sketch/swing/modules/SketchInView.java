package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The sketcher window in which the viewer edits the molecule of a record
 * (module "sketch.swing.SketchInView", opened by the viewer's "Edit" action).
 * Callbacks: "setParentPanel" (the viewer panel), "setIndex" (Integer record),
 * "setDocument" (a copy of the record's document), "show". "OK" or closing the
 * window hands the edited document back to the viewer through its callback
 * "setSketchMol" {MDocument, Integer record, Boolean.FALSE}; "Cancel" drops it.
 * "getSketchPane" and "getFrame" give the parts of the window.
 */
public class SketchInView implements CallbackIface {

    private MolPanel parentPanel;
    private int index;
    private MDocument document;
    private MSketchPane pane;
    private JFrame frame;

    /**
     * Unknown ops and all setters return null. Only "getSketchPane" and "getFrame" return a value,
     * and both are null while no window is open.
     */
    public Object callback(String op, Object param) {
        if ("setParentPanel".equals(op)) {
            parentPanel = (MolPanel) param;
        } else if ("setIndex".equals(op)) {
            index = ((Integer) param).intValue();
        } else if ("setDocument".equals(op)) {
            document = (MDocument) param;
            // With a window open, the new document goes straight into its pane. Otherwise show
            // passes it to the pane it builds.
            if (pane != null) {
                pane.setDocument(document);
            }
        } else if ("show".equals(op)) {
            show();
        } else if ("getSketchPane".equals(op)) {
            return pane;
        } else if ("getFrame".equals(op)) {
            return frame;
        }
        return null;
    }

    private void show() {
        // The window is built once per opening. A second "show" while it is open only makes the
        // same frame visible again. After close, a new pane and frame are built.
        if (frame == null) {
            UserSettings us = parentPanel != null ? parentPanel.getUserSettings() : null;
            pane = new MSketchPane(us);
            if (document != null) {
                pane.setDocument(document);
            }
            // The title counts from 1, so record index 0 reads "Edit record 1".
            frame = new JFrame("Edit record " + (index + 1));
            frame.getContentPane().add(pane, BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> close(true));
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> close(false));
            buttons.add(ok);
            buttons.add(cancel);
            frame.getContentPane().add(buttons, BorderLayout.SOUTH);
            // The frame does not close by itself. The close box runs close(true), so edits are
            // kept just as with "OK".
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    close(true);
                }
            });
            frame.setSize(640, 560);
            if (parentPanel != null) {
                frame.setLocationRelativeTo(parentPanel);
            }
        }
        frame.setVisible(true);
    }

    /** Closes the window; with <code>keep</code> the edited document goes back to the record. */
    private void close(boolean keep) {
        // Without a parent panel, or when the pane holds no document, nothing is handed back, even
        // on "OK".
        if (keep && parentPanel != null) {
            MDocument doc = pane.getDocument();
            if (doc != null) {
                parentPanel.callback("setSketchMol", new Object[] {doc, Integer.valueOf(index), Boolean.FALSE});
            }
        }
        frame.dispose();
        pane.getMolPanel().exit(true); // gives back its share of the viewer's user settings
        frame = null;
        pane = null;
    }
}
