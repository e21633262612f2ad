/*
 * Gathers the molecules from every cell of a graphic scene, passes them to an Alignment together
 * with a rigid or flexible flag for each, and adds the aligned result back into the scene. The
 * caller should call setAlignmentProperties before align(); otherwise the default Alignment and
 * ALL_RIGID are used. align() rejects molecules above 70 atoms and counts outside 2 to 6,
 * reporting through the scene's event handler and leaving the scene unchanged. Results are wrapped
 * in a private subclass so that a later run skips them as input.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentType;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import javax.swing.JOptionPane;

class AlignmentForMSpace {

    private GraphicScene graphicScene;
    /**
     * Replaced by setAlignmentProperties; the instance made in the constructor is only used if
     * that method is never called.
     */
    private Alignment al;
    private AlignmentFlexMode afm = AlignmentFlexMode.ALL_RIGID;

    public static enum AlignmentFlexMode {

        /**
         * ALL_RIGID keeps every input rigid, ALL_FLEX makes every input flexible, and
         * SELECTED_FLEX makes only the selected components flexible.
         */
        ALL_RIGID, ALL_FLEX, SELECTED_FLEX
    };

    public AlignmentForMSpace(GraphicScene gs) {

        graphicScene = gs;
        al = new Alignment();

    }

    public void setAlignmentProperties(AlignmentType mode, AlignmentFlexMode afm) {

        // Builds a new Alignment for the chosen type, discarding the previous one.
        al = new Alignment(mode);
        this.afm = afm;
    }

    public void align() {
        try {
            // Emptying constraints and molecules first lets the same instance be aligned
            // repeatedly without earlier inputs piling up.
            al.removeAllConstraints();
            al.removeAllMolecules();

            // cc counts the molecules actually added, and that count is checked against the 2 to 6
            // range afterwards.
            int cc = 0;

            //Extract the molecules
            for (int i = 0; i < graphicScene.getCellCount(); i++) {

                GraphicCell cell = graphicScene.getCell(i);

                for (int j = 0; j < cell.getComponentCount(); j++) {
                    // Earlier alignment results are excluded, so realigning a scene doesn't feed
                    // old outputs back in as inputs.
                    if (cell.getComponent(j) instanceof MoleculeComponent
                            && !(cell.getComponent(j) instanceof AlignmentResultMoleculeComponent)) {
                        MoleculeComponent comp = (MoleculeComponent) cell.getComponent(j);

                        Molecule mc = comp.getMolecule().cloneMolecule();
                        mc.hydrogenize(false);

                        // The atom count is taken after hydrogenize(false); one molecule above 70
                        // atoms aborts the whole run, and the molecules already added are cleared
                        // at the start of the next align().
                        if (mc.getAtomCount() > 70) {
                            graphicScene.getEventHandler().handleMyErrors("The current alignment protocol is "
                                    + " developped for drug sized molecules only. Proteins and other bigger "
                                    + "molecules are not accepted.", "Alignment error",
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        // rigid defaults to true, so under SELECTED_FLEX an unselected component
                        // stays rigid; for example, three molecules with one selected gives one
                        // flexible and two rigid.
                        boolean rigid = true;
                        if (afm == AlignmentFlexMode.ALL_RIGID) {
                            rigid = true;
                        } else if (afm == AlignmentFlexMode.ALL_FLEX) {
                            rigid = false;
                        } else if (afm == AlignmentFlexMode.SELECTED_FLEX) {
                            if (comp.isSelected()) {
                                rigid = false;
                            }
                        }
                        al.addMolecule(mc, rigid);
                        cc++;
                    }
                }
            }
            // The bounds are inclusive: 1 or 7 molecules produce the error, while 2 through 6
            // proceed.
            if (cc < 2 || cc > 6) {
                graphicScene.getEventHandler().handleMyErrors(
                        "Molecule count should be between 2 and 6 to align.",
                        "Alignment error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Molecule m = al.align();

            // The result's name records the type and flex mode; for example, MCS with
            // SELECTED_FLEX gives "Align by MCS.  Selected is flexible." with two spaces, since
            // both pieces bring one.
            String s = "Align by ";
            if (al.getAlignmentType() == AlignmentType.CXN) {
                s += "detailed atom types. ";
            } else if (al.getAlignmentType() == AlignmentType.MCS) {
                s += "MCS. ";
            } else if (al.getAlignmentType() == AlignmentType.PHARMACOPHORIC) {
                s += "pharmacophoric types. ";
            }

            if (afm == AlignmentFlexMode.ALL_RIGID) {
                s += " All rigid.";
            } else if (afm == AlignmentFlexMode.ALL_FLEX) {
                s += " All flexible.";
            } else if (afm == AlignmentFlexMode.SELECTED_FLEX) {
                s += " Selected is flexible.";
            }
            m.setName(s);

            AlignmentResultMoleculeComponent comp = new AlignmentResultMoleculeComponent(m);
            // With a single cell, its existing components are hidden so that only the result shows
            // there; with several cells, a new cell is created first.
            if (graphicScene.getCellCount() == 1) {
                GraphicCell gc = graphicScene.getCell(0);
                for (int i = 0; i < gc.getComponentCount(); i++) {
                    gc.getComponent(i).setVisible(false);
                }
            } else {
                graphicScene.createNewCell();
            }
            graphicScene.getEventHandler().addComponent(comp, true, (GraphicComponent) null, true);
            graphicScene.getEventHandler().resetView();
            graphicScene.refresh();
            graphicScene.getEventHandler().finishOperation();

        } catch (Exception e) {
            // Any exception thrown during collection, alignment or display is reported with its
            // message under the same title as the validation errors.
            graphicScene.getEventHandler().handleMyErrors(e.getMessage(), "Alignment error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * a clone of the MoleculeComponent except that we are able to set whether
     * this clone is modifying the original one
     */
    private class AlignmentResultMoleculeComponent extends MoleculeComponent {

        AlignmentResultMoleculeComponent(Molecule molecule) {
            super(molecule);
        }

        /**
         * Gives write access to the inherited modifiesOrigin field.
         */
        public void setModifiesOrigin(boolean value) {
            this.modifiesOrigin = value;
        }
    };
}
