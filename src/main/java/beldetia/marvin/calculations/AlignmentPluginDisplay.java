/*
 * Shows alignment results, either as a grid of molecules with optional labels in a ViewPanel or as
 * a MarvinSpace dialog that is loaded by reflection. createSpacePanel first checks that the
 * MarvinSpace and Jogl classes can be loaded. It then builds a callback object and feeds it the
 * plugin's volume Tanimoto, the first molecule and the parent before asking it for the dialog
 * component. On any failure it turns off displayInMarvinSpace and returns an error pane instead.
 * The single-molecule createViewPanel delegates to the grid version with one row and one column.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.Properties;

import javax.swing.JOptionPane;

public class AlignmentPluginDisplay extends CalculatorPluginDisplay {

    Color[] colors =
            {Color.BLUE, Color.YELLOW, Color.CYAN, Color.ORANGE, Color.PINK, Color.RED};
    /**
     * Base panel size; the single-molecule view uses SIZE - 120, so 380 pixels.
     */
    private static int SIZE = 500;

    @Override
    public MProgressMonitor getProgressMonitor(Component current) {
        return new MDialogProgressMonitor(current, "");
    }

    // MarvinSpace

    /**
     * A panel shown in the MSpace widget.
     */
    @Override
    protected Component createSpacePanel(Molecule[] m) throws PluginException {

        // With no input molecule there is nothing to show, so no panel is built.
        if (m == null || m.length == 0) {
            return null;
        }

        Class cl;
        try {
            cl = Class.forName("beldetia.marvin.space.gui.MSpace");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            displayInMarvinSpace = false;
            return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
        }

        // Loading this class only proves that Jogl is on the classpath; the resulting reference is
        // then dropped.
        try {
            cl = Class.forName("com.sun.opengl.impl.NativeLibLoader");
            cl = null;
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            displayInMarvinSpace = false;
            return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
        }

        CallbackIface cb = null;

        // Catching Throwable makes any reflective failure (missing class, missing constructor,
        // linkage error or a failed cast) fall back to the error pane.
        try {
            Class msp = Class.forName("beldetia.marvin.space.MSpacePluginAlignment");
            Constructor con = msp.getConstructor(new Class[]{});
            cb = (CallbackIface) con.newInstance(new Object[]{});
        } catch (Throwable e2) {
            displayInMarvinSpace = false;
            e2.printStackTrace();
            return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
        }
        // The cast needs the display to be paired with an AlignmentPlugin; its volume Tanimoto
        // stays 0 until a run succeeds.
        AlignmentPlugin pl = (AlignmentPlugin) getPlugin();
        cb.callback("setVolumeTanimoto", new Double(pl.getVolumeTanimoto()));
        // Only the first molecule is passed on, which for this plugin is the aligned result.
        cb.callback("setMolecule", m[0]);
        cb.callback("setParent", parent);
        return (Component) cb.callback("getMSpaceDialog", null);
    }


    /**
     * Builds a display name from a clone with its lone-pair atoms removed, so the caller's
     * molecule is left unchanged; if name export fails it falls back to "Molecule " plus id.
     */
    private static String getIUPACName(Molecule mol, int id) {
        String ret = "";
        Molecule nonexp = mol.cloneMolecule();
        int j = 0;
        // j advances only when no atom was removed, because a removal shifts the later atoms down
        // into slot j.
        while (j < nonexp.getAtomCount()) {
            if (nonexp.getAtom(j).getAtno() == MolAtom.LP) {
                nonexp.removeAtom(j);
            } else {
                j++;
            }
        }

        try {
            ret = nonexp.toFormat("name");
        } catch (Exception p) {
            ret = "Molecule " + id;
            p.printStackTrace();
        }
        return ret;
    }

    /**
     * A {@link ViewPanel} shown in the results window.
     */
    @Override
    protected ViewPanel createViewPanel(Molecule[] original) throws PluginException {
        if (original == null || original.length == 0) {
            return null;
        }
        // The alignment result is one combined molecule, so more than one input is rejected rather
        // than laid out.
        if (original.length != 1) {
            throw new UnsupportedOperationException("Molecule count must equal to one. ");
        }
        return createViewPanel(original, 1, 1, SIZE - 120, 0);
    }

    /**
     * This method creates a {@link ViewPanel} showing the given molecules in a grid.
     */

    @Override
    protected ViewPanel createViewPanel(Molecule[] molecules, int rows, int cols, int size, int show_molecular_name) {
        if (molecules == null || molecules.length == 0) {
            return null;
        }
        int i;

        // The first molecule's dimension sets the style for the whole grid: black background and
        // sticks in 3D, white background and wireframe otherwise.
        int dim = molecules[0].getDim();

        Color bg = (dim == 3) ? Color.black : Color.white;
        String molbg = (dim == 3) ? "#000000" : "#ffffff";
        String display = (dim == 3) ? "sticks" : "wireframe";

        // Ceiling division: for example, 5 molecules in 2 columns give (5 + 1) / 2 = 3 rows, and
        // with rows = 2 only 2 of them are visible.
        int nrows = (molecules.length + (cols - 1)) / cols;
        int nvrows = Math.min(rows, nrows);
        ViewPanel viewPanel = new ViewPanel(null, dim, null);
        Properties vpar = new Properties();
        vpar.put("rendering", display);
        vpar.put("extrabonds", "arom,wedge");
        vpar.put("molbg", molbg);
        vpar.put("viewmolbg2d", molbg);
        vpar.put("viewmolbg3d", molbg);
        vpar.put("rows", "" + nrows);
        vpar.put("cols", "" + cols);
        vpar.put("visibleCols", "" + cols);
        vpar.put("atomSymbolsVisible", "false");

        // When a pH is set, labels are turned on (mode 1) so that the pH text has a place to
        // appear.
        boolean show_pH = !Double.isNaN(getPlugin().getpH());
        if (show_pH) {
            if (show_molecular_name == 0) {
                show_molecular_name = 1;
            }
        }

        String layout = null;
        String param = null;

        // If not every row fits, the panel scrolls and visibleRows is set. Modes 1 to 3 add a
        // label cell, L for mode 1 and T for modes 2 and 3, matching the setL and setT calls
        // below. The default layout has only the molecule cell.
        if (nrows > nvrows) {
            switch (show_molecular_name) {
                case 1:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";

                    break;
                case 2:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;

                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;
                    break;

            }
            vpar.put("visibleRows", "" + nvrows);
        } else {
            switch (show_molecular_name) {
                case 1:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:" + size + ":" + size + ":L:12b";
                    break;
                case 2:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b";
                    break;
                case 3:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                    param = ":M:" + size + ":" + size + ":T:12b:0";
                    break;

                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + size + ":" + size;

                    break;


            }
        }
        vpar.put("layout", layout);
        vpar.put("param", param);
        viewPanel.setProperties(vpar);
        viewPanel.setBorderWidth(1);


        if (show_molecular_name == 1) {
            //grey background when the labels are shown at the left
            viewPanel.setBackground(new Color(13421772));
        } else {
            viewPanel.setBackground(bg);
        }
        viewPanel.setMolbg(bg);
        viewPanel.setEditable(0);
        viewPanel.setDetachable(false);

        for (i = 0; i < molecules.length; i++) {
            Molecule molecule = molecules[i];
            // The label is the property text with the pH text appended; a null result leaves that
            // cell without a label.
            if (show_molecular_name != 0) {
                String proname = null;
                String property = getPropertyText(molecule);
                property = appendpHText(property);

                if (property != null) {
                    proname = property;
                }

                if (proname != null) {
                    switch (show_molecular_name) {
                        case 1:
                            viewPanel.setL(i, proname);
                            break;
                        case 2:
                            viewPanel.setT(i, proname);
                            break;
                        // Mode 3 shows the same top label as mode 2, but turns the text into
                        // superscripted form first.
                        case 3:

                            proname = NameConverter.convertToSuperscriptedString(proname);
                            viewPanel.setT(i, proname);
                            break;
                    }
                }
            }
            // Each molecule is loaded into its own cell i, in input order.
            viewPanel.molLoaded(new Molecule[]{molecule}, i);

        }

        return viewPanel;
    }

}
