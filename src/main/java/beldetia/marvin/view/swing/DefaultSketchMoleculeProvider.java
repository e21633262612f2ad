package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

class DefaultSketchMoleculeProvider implements MoleculeProvider {
    private ViewPanel panel;

    public DefaultSketchMoleculeProvider(ViewPanel panel) {
        this.panel = panel;
    }


    /*********************************************
     * Implements default behaviour for Sketch panel example
     *********************************************/

    public Molecule getMolecule(int row) {
        // The document is cloned before use so that editing the returned molecule in the sketcher
        // never changes the document held by the panel; an empty row yields a fresh empty document
        // instead.
        MDocument m = panel.getDocument(row);
        if (m == null)
            m = new MDocument(new Molecule());
        else
            m = m.cloneDocument();
        Molecule[] ma = m.getPrimaryMolecules();
        // Only the first primary molecule is handed out; null when the document has none.
        return (ma == null || ma.length <= 0) ? null : ma[0];
    }

    /** set the molecule for sketching
     *
     * @param mol molecule which is to be sketched
     * @param centerPicked flag displaying centered or not the molecule picked
     */
    public void setMolecule(int row, Molecule mol, boolean centerPicked) {
        // A null molecule is passed on as a null document, which the callback receives in place of
        // a sketch.
        Object doc = (mol != null) ? mol.getDocument() : null;
        panel.callback("setSketchMol", new Object[] { doc, row, centerPicked });
    }
}
