/*
 * Shows six check boxes that edit the boolean options of an ExplicitHydrogenCheckerItem.
 * getEditorComponent stores the item and copies its six flags into the boxes, then returns the
 * superclass component. Each box is created once, on first use, and reused afterwards. When the
 * user clicks a box, its action writes the new state to whichever item was stored last.
 * getCustomComponent places the boxes in a white, black-bordered panel as a grid of two rows and
 * three columns.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.ExplicitHydrogenCheckerItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel which displays the parameter for ExplicitHydrogenChecker
 *
 */
public class ExplicitHydrogenCheckerEditor extends DefaultCheckerEditor {

    /**
     * One constraints object is shared by all editors, and each xy call sets its cell just before
     * the matching add.
     */
    protected static final CellConstraints cc = new CellConstraints();
    /**
     * Set only when getEditorComponent gets an item of this type, and kept until the next such
     * call; every box action writes into it.
     */
    protected ExplicitHydrogenCheckerItem item = null;

    /**
     * Built on the first getCustomComponent call and returned unchanged after that.
     */
    private JPanel controlPanel = null;

    /**
     * Each box stays null until its getter first runs, so code should reach the boxes through
     * their getters rather than the fields.
     */
    private JCheckBox lonelyCheck;
    private JCheckBox chargedCheck = null;
    private JCheckBox mappedCheck = null;
    private JCheckBox isotopicCheck = null;
    private JCheckBox radicalCheck = null;
    private JCheckBox wedgedCheck = null;


    @Override
    public JComponent getEditorComponent(final CheckerConfigurationItem item) {

        // Any other item type leaves both the stored item and the box states as they were, and
        // only the superclass component comes back.
        if (item instanceof ExplicitHydrogenCheckerItem) {
            this.item = (ExplicitHydrogenCheckerItem)item;

            // setSelected does not fire an ActionEvent, so loading the boxes here does not write
            // the values back through the actions.
            getLonelyCheck().setSelected(this.item.isLonely());
            getChargedCheck().setSelected(this.item.isCharged());
            getMappedCheck().setSelected(this.item.isMapped());
            getIsotopicCheck().setSelected(this.item.isIsotopic());
            getRadicalCheck().setSelected(this.item.isRadical());
            getWedgedCheck().setSelected(this.item.isWedged());
        }

        // The superclass component is returned whatever the item type.
        return super.getEditorComponent(item);

    }


    /**
     * Returns the customizing panel.
     * @return the customizing panel
     */
    @Override
    protected Component getCustomComponent() {

        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            controlPanel.setBackground(Color.WHITE);

            // The columns are a 4dlu margin, three min-width cells with 2dlu gaps between them,
            // and a 4dlu margin, so the cells sit at columns 2, 4 and 6; the rows work the same
            // way, with cells at rows 2 and 4.
            controlPanel.setLayout(new FormLayout("4dlu, min, 2dlu, min, 2dlu, min, 4dlu",
                                                  "4dlu, min, 2dlu, min, 4dlu"));
            // The first row holds lonely, charged and mapped.
            controlPanel.add(getLonelyCheck(), cc.xy(2, 2));
            controlPanel.add(getChargedCheck(), cc.xy(4, 2));
            controlPanel.add(getMappedCheck(), cc.xy(6, 2));

            // The second row holds isotopic, radical and wedged, so each box sits below a box of
            // the first row.
            controlPanel.add(getIsotopicCheck(), cc.xy(2, 4));
            controlPanel.add(getRadicalCheck(), cc.xy(4, 4));
            controlPanel.add(getWedgedCheck(), cc.xy(6, 4));
        }

        return controlPanel;
    }

    /**
     * This method initializes lonelyCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getLonelyCheck() {
        if (lonelyCheck == null) {
            // The action is bound before the text is set, so the label comes only from setText
            // below.
            lonelyCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 1020686758596288257L;

                public void actionPerformed(final ActionEvent e) {
                    // The box is read through its getter, which by this time returns the stored
                    // field.
                    item.setLonely(getLonelyCheck().isSelected());
                }
            });

            // Non-opaque, so the panel's white background shows behind the box.
            lonelyCheck.setOpaque(false);
            lonelyCheck.setText("Lonely");
        }
        return lonelyCheck;
    }

    /**
     * This method initializes chargedCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getChargedCheck() {
        if (chargedCheck == null) {
            chargedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -9098205727209038039L;

                public void actionPerformed(final ActionEvent e) {
                    // Copies the box state into the current item each time the user clicks it.
                    item.setCharged(getChargedCheck().isSelected());
                }
            });

            chargedCheck.setOpaque(false);
            chargedCheck.setText("Charged");
        }
        return chargedCheck;
    }

    /**
     * This method initializes mappedCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getMappedCheck() {
        if (mappedCheck == null) {
            mappedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 4651978575353717940L;

                public void actionPerformed(final ActionEvent e) {
                    // Copies the box state into the current item each time the user clicks it.
                    item.setMapped(getMappedCheck().isSelected());
                }
            });

            mappedCheck.setOpaque(false);
            mappedCheck.setText("Mapped");
        }
        return mappedCheck;
    }

    /**
     * This method initializes isotopicCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getIsotopicCheck() {
        if (isotopicCheck == null) {
            isotopicCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -9034287536532689119L;

                public void actionPerformed(final ActionEvent e) {
                    // Copies the box state into the current item each time the user clicks it.
                    item.setIsotopic(getIsotopicCheck().isSelected());
                }
            });

            isotopicCheck.setOpaque(false);
            isotopicCheck.setText("Isotopic");
        }
        return isotopicCheck;
    }

    /**
     * This method initializes radicalCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getRadicalCheck() {
        if (radicalCheck == null) {
            radicalCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = -8828073191920935935L;

                public void actionPerformed(final ActionEvent e) {
                    // Copies the box state into the current item each time the user clicks it.
                    item.setRadical(getRadicalCheck().isSelected());
                }
            });

            radicalCheck.setOpaque(false);
            radicalCheck.setText("Radical");
        }
        return radicalCheck;
    }

    /**
     * This method initializes wedgedCheck
     *
     * @return javax.swing.JCheckBox
     */
    private JCheckBox getWedgedCheck() {
        if (wedgedCheck == null) {
            wedgedCheck = new JCheckBox(new AbstractAction() {

                private static final long serialVersionUID = 7571213398638885074L;

                public void actionPerformed(final ActionEvent e) {
                    // Copies the box state into the current item each time the user clicks it.
                    item.setWedged(getWedgedCheck().isSelected());
                }
            });

            wedgedCheck.setOpaque(false);
            wedgedCheck.setText("Wedged");
        }
        return wedgedCheck;
    }

}
