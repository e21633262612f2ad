/*
 * Base for generators turning a molecule into a fingerprint of type T; setAtomSelection passes the
 * selection to the shared DistanceRangeSetFactory, and a Visualizer may be attached.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Generates a distance range fingerprint of a molecule.
 */
public abstract class DistanceRangeFingerprint<T> {
    Visualizer vis = null;
    protected DistanceRangeSetFactory drf = new DistanceRangeSetFactory();

    void setVis(Visualizer visua) {
        this.vis = visua;
    }

    public void setAtomSelection(DistanceRangeSetFactory.AtomSelection sel) {
        drf.setAts(sel);
    }

    public abstract T generate(Molecule molecule) throws AlignmentException;

}
