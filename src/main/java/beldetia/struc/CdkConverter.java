/*
 * Mirrors a molecule graph as a CDK atom container, runs CDK's structure diagram generator on it,
 * and copies the 2D coordinates back onto the graph's atoms. Atoms are added in graph order, so
 * container index i is graph atom i; layout2D relies on this to write coordinates back by index.
 * Cis or trans double bonds are passed on as CDK stereo elements, and lengths are rescaled from
 * the generator's bond length to BOND_LENGTH.
 */
package beldetia.struc;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import javax.vecmath.Point2d;

/**
 * Converts a molecule graph to a CDK atom container and back, for the 2D
 * layout of the CDK structure diagram generator.
 */
final class CdkConverter {

    /** Bond length of the layouts of this code base. */
    static final double BOND_LENGTH = 1.54;

    private final IAtomContainer container;

    private CdkConverter(MoleculeGraph mol) {
        IChemObjectBuilder bld = SilentChemObjectBuilder.getInstance();
        container = bld.newAtomContainer();
        int n = mol.getAtomCount();
        IAtom[] atoms = new IAtom[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            IAtom ca;
            // Atomic numbers 1 to 118 become real elements; 0, negative or larger numbers become
            // an "R" pseudo atom with no implicit hydrogens.
            if (z > 0 && z < 119) {
                ca = bld.newAtom();
                ca.setAtomicNumber(z);
                ca.setSymbol(MolAtom.symbolOf(z));
                int h = a.getImplicitHcount();
                // A negative implicit hydrogen count is stored as 0.
                ca.setImplicitHydrogenCount(h < 0 ? 0 : h);
            } else {
                ca = bld.newInstance(org.openscience.cdk.interfaces.IPseudoAtom.class, "R");
                ca.setImplicitHydrogenCount(0);
            }
            ca.setFormalCharge(a.getCharge());
            container.addAtom(ca);
            // Indexed by graph atom index, so the bond loops can look up container atoms from
            // graph indexes.
            atoms[i] = container.getAtom(i);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int i1 = mol.indexOf(b.getAtom1());
            int i2 = mol.indexOf(b.getAtom2());
            // Bonds to atoms outside this graph and bonds from an atom to itself are skipped, so
            // the container can hold fewer bonds than the graph.
            if (i1 < 0 || i2 < 0 || i1 == i2) {
                continue;
            }
            IBond cb = bld.newBond();
            cb.setAtom(atoms[i1], 0);
            cb.setAtom(atoms[i2], 1);
            switch (b.getType()) {
                case MolBond.DOUBLE:
                    cb.setOrder(IBond.Order.DOUBLE);
                    break;
                case MolBond.TRIPLE:
                    cb.setOrder(IBond.Order.TRIPLE);
                    break;
                case MolBond.AROMATIC:
                    // Aromatic bonds get no order here, only aromatic flags on the bond and both
                    // atoms; layout2D turns UNSET into SINGLE before layout.
                    cb.setOrder(IBond.Order.UNSET);
                    cb.setIsAromatic(true);
                    atoms[i1].setIsAromatic(true);
                    atoms[i2].setIsAromatic(true);
                    break;
                default:
                    cb.setOrder(IBond.Order.SINGLE);
                    break;
            }
            container.addBond(cb);
        }
        // A second pass is needed because a stereo element refers to the neighbouring bonds, which
        // must already be in the container.
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            IBond cb = b.getType() == MolBond.DOUBLE
                ? container.getBond(atoms[mol.indexOf(b.getAtom1())], atoms[mol.indexOf(b.getAtom2())]) : null;
            if (cb != null) {
                addCisTrans(mol, b, cb, atoms);
            }
        }
    }

    /** Keeps the cis or trans arrangement of a double bond through the layout. */
    private void addCisTrans(MoleculeGraph mol, MolBond b, IBond cb, IAtom[] atoms) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2(), l1 = null, l4 = null;
        // Each loop keeps the last ligand other than the partner atom; it stays null when the
        // atom's only neighbour is the partner.
        for (int k = 0; k < a1.getBondCount(); k++) {
            l1 = a1.getLigand(k) != a2 ? a1.getLigand(k) : l1;
        }
        for (int k = 0; k < a2.getBondCount(); k++) {
            l4 = a2.getLigand(k) != a1 ? a2.getLigand(k) : l4;
        }
        // Without a reference ligand on both ends ct is 0, so no stereo element is added.
        int ct = l1 == null || l4 == null ? 0 : mol.getStereo2(b, l1, l4, false) & StereoConstants.CTUMASK;
        if (ct == StereoConstants.CIS || ct == StereoConstants.TRANS) {
            IBond b1 = container.getBond(atoms[mol.indexOf(a1)], atoms[mol.indexOf(l1)]);
            IBond b4 = container.getBond(atoms[mol.indexOf(a2)], atoms[mol.indexOf(l4)]);
            if (b1 != null && b4 != null) {
                // CIS maps to TOGETHER and TRANS to OPPOSITE, both relative to the bonds to l1 and
                // l4.
                container.addStereoElement(new org.openscience.cdk.stereo.DoubleBondStereochemistry(cb,
                    new IBond[] {b1, b4}, ct == StereoConstants.CIS
                        ? org.openscience.cdk.interfaces.IDoubleBondStereochemistry.Conformation.TOGETHER
                        : org.openscience.cdk.interfaces.IDoubleBondStereochemistry.Conformation.OPPOSITE));
            }
        }
    }

    /**
     * Computes 2D coordinates (bond length 1.54, no overlapping atoms) and
     * writes them to the atoms; z becomes 0.
     * @param mol the graph
     * @return true on success
     */
    static boolean layout2D(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        if (n == 0) {
            // Nothing to lay out, so an empty graph counts as success without building a
            // container.
            return true;
        }
        CdkConverter c = new CdkConverter(mol);
        for (IBond b : c.container.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET) {
                b.setOrder(IBond.Order.SINGLE);
            }
        }
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        try {
            sdg.generateCoordinates(c.container);
        } catch (CDKException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
        // Example: 1.54 / 1.5 = 1.0267, so an atom the generator puts at (1.5, 0) is stored at
        // (1.54, 0).
        double scale = BOND_LENGTH / 1.5; // the generator lays out bonds of 1.5
        for (int i = 0; i < n; i++) {
            Point2d p = c.container.getAtom(i).getPoint2d();
            // Atoms the generator left without a 2D point keep their old coordinates.
            if (p != null) {
                mol.getAtom(i).setXYZ(p.x * scale, p.y * scale, 0);
            }
        }
        return true;
    }
}
