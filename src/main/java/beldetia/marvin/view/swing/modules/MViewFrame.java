/*
 * Viewer window driven by callbacks. The setter ops store the index, the parent MolPanel, the
 * sketch document and the label text. newPanel then reads those fields, splits the primary
 * molecule into fragments with one per cell, and builds a frame with menus and a Use selected
 * button, so the setters must come first. Use selected sends a clone of the chosen cell's molecule
 * back to the parent at the stored index. Closing the frame by any path disposes it, which calls
 * exit(false) on the panel.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewActions;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ButtonGroup;

/**
 * The viewer window opened from a sketcher (MolPanel.setMarvinViewVisible).
 * Shows the molecules of the sketch's document, one fragment a cell.
 * Driven by callbacks: setIndex, setMolPanel, setSketchDoc, setText,
 * newPanel({Integer 3 visible | 2 hidden, String title}). "Use selected" puts the selected
 * cell's molecule into the sketch (MolPanel.updateMol at the index).
 */
public class MViewFrame implements CallbackIface {

    /**
     * Position in the parent panel where Use selected writes the molecule back.
     */
    private int index;
    private MolPanel parentPanel;
    private MDocument sketchDoc;
    private String text;
    private JFrame frame;
    private ViewPanel viewPanel;

    public MViewFrame() {
    }

    public Object callback(String op, Object param) {
        if ("setIndex".equals(op)) {
            index = ((Integer) param).intValue();
        } else if ("setMolPanel".equals(op)) {
            parentPanel = (MolPanel) param;
        } else if ("setSketchDoc".equals(op)) {
            sketchDoc = (MDocument) param;
        } else if ("setText".equals(op)) {
            text = (String) param;
        } else if ("newPanel".equals(op)) {
            // newPanel expects an Object array: element 0 is an Integer mode, where 3 shows the
            // frame and any other value leaves it hidden, and element 1, if present, is the title.
            Object[] a = (Object[]) param;
            int mode = ((Integer) a[0]).intValue();
            newPanel(a.length > 1 ? (String) a[1] : null, mode == 3);
        } else if ("getViewPanel".equals(op)) {
            return viewPanel;
        } else if ("getFrame".equals(op)) {
            return frame;
        } else if ("getIndex".equals(op)) {
            return Integer.valueOf(index);
        }
        return null;
    }

    private void newPanel(String title, boolean visible) {
        Molecule[] frags = fragmentsOf(sketchDoc);
        // The dimension comes from the first fragment only: 3 if that fragment is 3D, otherwise 2,
        // which also covers an empty document.
        int dim = frags.length > 0 && frags[0].getDim() == 3 ? 3 : 2;
        viewPanel = new ViewPanel(parentPanel, dim, null);
        java.util.Properties p = new java.util.Properties();
        // The grid is capped at 3 by 3. For example, 7 fragments give 3 columns and (7+2)/3 = 3
        // rows, 2 fragments give 2 columns and 1 row, and none gives 1 by 1.
        int cols = Math.max(1, Math.min(3, frags.length));
        p.put("visibleCols", String.valueOf(cols));
        p.put("visibleRows", String.valueOf(Math.max(1, Math.min(3, (frags.length + cols - 1) / cols))));
        viewPanel.setProperties(p);
        viewPanel.setEditable(1);
        for (int i = 0; i < frags.length; ++i) {
            viewPanel.molLoaded(new Molecule[] {frags[i]}, i);
            if (text != null && text.length() != 0) {
                viewPanel.setL(i, text);
            }
        }
        frame = new JFrame(title != null ? title : "Viewer");
        frame.getContentPane().add(viewPanel, BorderLayout.CENTER);
        frame.setJMenuBar(createMenuBar());
        JButton use = new JButton("Use selected");
        use.addActionListener(e -> {
            // A negative selection or an empty cell skips the update, but the frame still closes.
            MDocument d = viewPanel.getSelectedCellIndex() >= 0 ? viewPanel.getDocument(viewPanel.getSelectedCellIndex()) : null;
            if (d != null) {
                parentPanel.updateMol(index, d.getPrimaryMolecule().cloneMolecule());
            }
            frame.dispose();
        });
        frame.getContentPane().add(use, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                viewPanel.exit(false);
            }
        });
        // The width grows by 200 pixels per column plus 40, so 3 columns give a 640 by 600 frame.
        frame.setSize(200 * cols + 40, 600);
        frame.setVisible(visible);
    }

    /** Fragments of the primary molecule of a document. */
    private static Molecule[] fragmentsOf(MDocument doc) {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        // A null document, a missing primary molecule or a molecule with no atoms gives an empty
        // array, so the grid shows no cells.
        if (m == null || m.getAtomCount() == 0) {
            return new Molecule[0];
        }
        return m.cloneMolecule().convertToFrags();
    }

    private JMenuBar createMenuBar() {
        ViewActions va = viewPanel.getViewActions();
        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(new JMenuItem(va.getSaveAll()));
        file.add(new JMenuItem(va.getSaveSelected()));
        file.addSeparator();
        file.add(new JMenuItem(va.getPrintCell()));
        file.add(new JMenuItem(va.getPrintVisible()));
        file.add(new JMenuItem(va.getPrintAll()));
        file.addSeparator();
        JMenuItem close = new JMenuItem("Close");
        close.addActionListener(e -> frame.dispose());
        file.add(close);
        mb.add(file);
        JMenu edit = new JMenu("Edit");
        edit.add(new JMenuItem(va.getEditStructure()));
        mb.add(edit);
        JMenu view = new JMenu("View");
        ButtonGroup g = new ButtonGroup();
        String[] names = {"Grid", "Spreadsheet"};
        for (int i = 0; i < names.length; ++i) {
            final int type = i;
            // Radio items map their position to the handler type, Grid 0 and Spreadsheet 1, and
            // the current type starts checked.
            JRadioButtonMenuItem it = new JRadioButtonMenuItem(names[i], viewPanel.getViewHandlerType() == i);
            it.addActionListener(e -> viewPanel.setViewHandlerType(type));
            g.add(it);
            view.add(it);
        }
        mb.add(view);
        viewPanel.addHelpMenu(mb, true, null);
        return mb;
    }
}
