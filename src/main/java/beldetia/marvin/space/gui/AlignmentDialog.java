/*
 * A non-modal dialog for choosing how the molecules of a graphic scene are aligned, and for
 * starting that alignment. Three fixed-size panels are stacked in a GridBagLayout: the method
 * radio buttons, a text-only hint about flexibility, and the Align and Cancel buttons. Pressing
 * Align maps the selected radio button to an AlignmentType and builds a fresh AlignmentForMSpace
 * over the scene. It configures that object with the SELECTED_FLEX mode and then runs it. Cancel
 * only hides the dialog, so it can be shown again with its last selection.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.AlignmentType;
import beldetia.marvin.space.GraphicScene;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class AlignmentDialog extends JDialog {

    /**
     * The scene whose molecules are aligned; the constructor also uses it to find the owner frame.
     */
    private final GraphicScene graphicScene;

    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JRadioButton jRadioButton3;

    /**
     * All three panels share width 400, and the three heights belong to the option, hint and
     * button panels in that order.
     */
    private int width = 400;
    private int height1 = 90;
    private int height2 = 80;
    private int height3 = 30;
    private int margin = 20;
    /**
     * The dialog's minimum size works out to 420 by 220, since 90 + 80 + 30 + 20 = 220, which
     * leaves room for the three stacked panels plus the margin.
     */
    private Dimension main = new Dimension(width + margin, height1 + height2 + height3 + margin);
    private Dimension d1 = new Dimension(width, height1);
    private Dimension d2 = new Dimension(width, height2);
    private Dimension d3 = new Dimension(width, height3);

    /**
     * Each getter returns the same Dimension instance on every call, so a panel's minimum, maximum
     * and preferred sizes all share one object.
     */
    private Dimension getDimensionMain() {
        return main;
    }

    private Dimension getDimensionJpanel1() {
        return d1;
    }

    private Dimension getDimensionJpanel2() {
        return d2;
    }

    private Dimension getDimensionJpanel3() {
        return d3;
    }
    /**
     * Replaced on every Align click, so it only ever holds the most recent run.
     */
    private AlignmentForMSpace align;

    /**
     * Creates new form AlignmentDialog
     */
    public AlignmentDialog(GraphicScene gs) {
        // The owner is the nearest Frame that contains gs, or null if there is none; the false
        // flag makes the dialog non-modal, so other windows stay usable while it is open.
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, gs), "Detailed alignment settings", false);
        graphicScene = gs;
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();
        jRadioButton3 = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // Closing the window disposes the dialog, whereas Cancel only hides it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(getDimensionMain());
        // The dialog cannot be resized, which keeps the fixed panel sizes valid.
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Alignment options"));
        jPanel1.setMaximumSize(getDimensionJpanel1());
        jPanel1.setMinimumSize(getDimensionJpanel1());
        jPanel1.setPreferredSize(getDimensionJpanel1());
        // The Y_AXIS BoxLayout stacks the radio buttons vertically, one per row.
        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        // The ButtonGroup makes the three options mutually exclusive, and selecting the first
        // option up front means a choice exists before the user clicks anything.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("BeldeTia potential function");
        jRadioButton1.setToolTipText("");
        jRadioButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jRadioButton1);

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("Maximum Common Substructure ");
        jRadioButton2.setToolTipText("Assign atompairs by MCS. Non MCS atoms are aligned with BeldeTia potential.");
        jPanel1.add(jRadioButton2);

        buttonGroup1.add(jRadioButton3);
        jRadioButton3.setText("Pharmacophore Alignment");
        jRadioButton3.setToolTipText("H-bond donor, acceptor, aromatic, hydrophobic features are aligned ");
        jPanel1.add(jRadioButton3);

        // With default gridx and gridy this panel lands in the first row; ipady adds 5 pixels to
        // its height within the grid.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel1, gridBagConstraints);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Rigid/Flexible alignment hint"));
        jPanel2.setMaximumSize(getDimensionJpanel2());
        jPanel2.setMinimumSize(getDimensionJpanel2());
        jPanel2.setPreferredSize(getDimensionJpanel2());
        jPanel2.setLayout(new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        jLabel1.setText("Selected molecules are kept conformationally flexible.");
        jPanel2.add(jLabel1);

        jLabel2.setText("Input conformation is preserved for unselected molecules.");
        jPanel2.add(jLabel2);

        jLabel3.setText("Use tree view to select molecules.");
        jPanel2.add(jLabel3);

        // Fresh constraints are created for each panel so that settings from the previous panel
        // don't carry over; gridy 1 puts the hint panel below the options.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel2, gridBagConstraints);

        jPanel3.setMaximumSize(getDimensionJpanel3());
        jPanel3.setMinimumSize(getDimensionJpanel3());
        jPanel3.setPreferredSize(getDimensionJpanel3());

        // The buttons are centred with a 20 pixel horizontal gap and a 5 pixel vertical gap.
        jPanel3.setLayout(new java.awt.FlowLayout(FlowLayout.CENTER, 20, 5));

        jButton1.setText("Align");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton1);

        jButton2.setText("Cancel");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton2);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipady = 5;
        getContentPane().add(jPanel3, gridBagConstraints);

        // pack sizes the dialog from the preferred sizes, but never below the minimum set earlier.
        pack();
    }

    /**
     * Nothing to do here; the selected option is read when the alignment starts.
     *
     * @param evt the event received.
     */
    private void jRadioButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Fetches the values from the graphic elements and sets specific
     * alignment parameters before starting the alignment itself.
     *
     * @param evt the event received.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        // type starts as null and each check overwrites it; because of the button group at most
        // one check matches.
        AlignmentType type = null;

        if (jRadioButton1.isSelected()) {
            type = AlignmentType.CXN;
        }
        if (jRadioButton2.isSelected()) {
            type = AlignmentType.MCS;
        }
        if (jRadioButton3.isSelected()) {
            type = AlignmentType.PHARMACOPHORIC;
        }

        // A new instance per click means no molecules or settings carry over from an earlier run.
        // The flex mode is fixed to SELECTED_FLEX, which matches the hint panel's text.
        align = new AlignmentForMSpace(graphicScene);
        align.setAlignmentProperties(type, AlignmentForMSpace.AlignmentFlexMode.SELECTED_FLEX);

        //start alignment
        align.align();
    }

    /**
     * Hides the dialog without disposing it, so the same instance and its radio selection survive
     * until it is shown again.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        this.setVisible(false);
    }
}
