package beldetia.marvin.io.formats;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Converts a CDK atom container (as the CDK readers of standard formats give it) to a
 * {@link Molecule}: atoms with charge, isotope, implicit hydrogens, atom map and coordinates,
 * bonds with their order or aromaticity and their wedges, tetrahedral parities and cis/trans
 * double bonds.
 */
public final class CdkMolConverter {
    private CdkMolConverter() {
    }

    /**
     * Fills a molecule with the contents of a CDK container.
     * @param ac the container
     * @param mol the molecule, already cleared
     */
    public static void fromCdk(IAtomContainer ac, Molecule mol) {
        int n = ac.getAtomCount();
        MolAtom[] atoms = new MolAtom[n];
        boolean has2D = false;
        boolean has3D = false;
        for (int i = 0; i < n; i++) {
            IAtom ca = ac.getAtom(i);
            MolAtom a;
            if (ca instanceof IPseudoAtom) {
                String label = ((IPseudoAtom) ca).getLabel();
                // "R" followed by digits becomes an R-group with that number, so "R12" gives
                // R-group 12.
                if (label != null && label.matches("R\\d+")) {
                    a = new MolAtom(MolAtom.RGROUP);
                    a.setRgroup(Integer.parseInt(label.substring(1)));
                } else if (label == null || label.equals("*") || label.equals("R")
                        || label.equals("A")) {
                    // A missing label and the generic labels "*", "R" and "A" give an any-atom.
                    // Every other label is kept as a pseudo atom alias.
                    a = new MolAtom(MolAtom.ANY);
                } else {
                    a = new MolAtom(MolAtom.PSEUDO);
                    a.setAliasstr(label);
                }
            } else {
                Integer z = ca.getAtomicNumber();
                // An unknown atomic number becomes 0.
                a = new MolAtom(z != null ? z : 0);
            }
            if (ca.getFormalCharge() != null) {
                a.setCharge(ca.getFormalCharge());
            }
            if (ca.getMassNumber() != null) {
                a.setMassno(ca.getMassNumber());
            }
            Object map = ca.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            // Only positive maps are copied; 0 or a non-Integer property means unmapped.
            if (map instanceof Integer && (Integer) map > 0) {
                a.setAtomMap((Integer) map);
            }
            Point3d p3 = ca.getPoint3d();
            Point2d p2 = ca.getPoint2d();
            // 3D wins over 2D for an atom that has both. A single atom with 3D coordinates makes
            // the whole molecule 3D, and an atom with neither gets no setXYZ call.
            if (p3 != null) {
                a.setXYZ(p3.x, p3.y, p3.z);
                has3D = true;
            } else if (p2 != null) {
                a.setXYZ(p2.x, p2.y, 0);
                has2D = true;
            }
            atoms[i] = a;
            mol.add(a);
        }
        for (IBond cb : ac.bonds()) {
            // atoms[] follows the container's atom order, so container indexes select the
            // converted atoms.
            MolAtom a1 = atoms[ac.indexOf(cb.getBegin())];
            MolAtom a2 = atoms[ac.indexOf(cb.getEnd())];
            int type;
            // Aromatic with no order gives AROMATIC, and non-aromatic double gives DOUBLE. Triple
            // stays TRIPLE even when flagged aromatic, and any other aromatic bond gives AROMATIC.
            // Everything else, unset non-aromatic bonds included, falls back to SINGLE.
            if (cb.isAromatic() && (cb.getOrder() == null || cb.getOrder() == IBond.Order.UNSET)) {
                type = MolBond.AROMATIC;
            } else if (cb.getOrder() == IBond.Order.DOUBLE && !cb.isAromatic()) {
                type = MolBond.DOUBLE;
            } else if (cb.getOrder() == IBond.Order.TRIPLE) {
                type = MolBond.TRIPLE;
            } else if (cb.isAromatic()) {
                type = MolBond.AROMATIC;
            } else {
                type = MolBond.SINGLE;
            }
            IBond.Display d = cb.getDisplay();
            // Display styles add flags on top of the bond type. Only the begin-anchored wedges are
            // mapped; other displays add no stereo flag.
            if (d == IBond.Display.WedgeBegin) {
                type |= MolBond.UP;
            } else if (d == IBond.Display.WedgedHashBegin) {
                type |= MolBond.DOWN;
            } else if (d == IBond.Display.Wavy) {
                type |= MolBond.WAVY;
            } else if (d == IBond.Display.Crossed) {
                type |= MolBond.CT_CROSSED;
            }
            mol.add(new MolBond(a1, a2, type));
        }
        // Runs after all bonds exist, so the atom's own count is compared with its bonds in place.
        // Only atoms with atno between 0 and MolAtom.LIST, both exclusive, take the CDK value.
        for (int i = 0; i < n; i++) {
            Integer h = ac.getAtom(i).getImplicitHydrogenCount();
            if (h != null && atoms[i].getAtno() > 0 && atoms[i].getAtno() < MolAtom.LIST
                    && atoms[i].getImplicitHcount() != h) {
                atoms[i].setImplicitHcount(h);
            }
        }
        // Set before the stereo loop, which reads it: cis/trans elements are applied only to a
        // molecule without coordinates.
        mol.setDim(has3D ? 3 : has2D ? 2 : 0);
        for (IStereoElement se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                setParity(ac, (ITetrahedralChirality) se, mol);
            } else if (se instanceof IDoubleBondStereochemistry && mol.getDim() == 0) {
                setCisTrans(ac, (IDoubleBondStereochemistry) se, atoms, mol);
            }
        }
    }

    /**
     * Parity in the molfile sense: ligands numbered by atom index (a hydrogen last),
     * viewed with the last one behind, the first three clockwise give odd parity.
     */
    private static void setParity(IAtomContainer ac, ITetrahedralChirality tc, Molecule mol) {
        IAtom focus = tc.getChiralAtom();
        IAtom[] lig = tc.getLigands();
        int[] idx = new int[4];
        for (int i = 0; i < 4; i++) {
            // The focus itself, which stands for an implicit hydrogen, and a hydrogen with no mass
            // number rank last. A hydrogen isotope such as one with mass 2 keeps its atom index.
            idx[i] = lig[i] == focus || "H".equals(lig[i].getSymbol()) && lig[i].getMassNumber() == null
                    ? Integer.MAX_VALUE : ac.indexOf(lig[i]);
        }
        // Counts inversions between the CDK ligand order and index order. For indexes {5, 2, 7,
        // MAX} there is one swap, an odd permutation.
        int swaps = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (idx[j] < idx[i]) {
                    swaps++;
                }
            }
        }
        boolean clockwise = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
        // An odd permutation reverses the winding, so the direction is flipped before it is mapped
        // to odd or even parity.
        if ((swaps & 1) != 0) {
            clockwise = !clockwise;
        }
        mol.setParity(ac.indexOf(focus), clockwise ? StereoConstants.PARITY_ODD
                : StereoConstants.PARITY_EVEN);
    }

    private static void setCisTrans(IAtomContainer ac, IDoubleBondStereochemistry ds,
                                    MolAtom[] atoms, Molecule mol) {
        IBond db = ds.getStereoBond();
        IBond[] sub = ds.getBonds();
        MolAtom b1 = atoms[ac.indexOf(db.getBegin())];
        MolAtom b2 = atoms[ac.indexOf(db.getEnd())];
        MolBond bond = b1.getBondTo(b2);
        // A stereo element whose double bond was not converted is ignored.
        if (bond == null) {
            return;
        }
        boolean together = ds.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER;
        // ligands of the CDK element at the two ends of the double bond
        for (int k = 0; k < 2; k++) {
            // Finds which end of the double bond the substituent bond sub[k] is attached to.
            IAtom end = sub[k].contains(db.getBegin()) ? db.getBegin() : db.getEnd();
            MolAtom lig = atoms[ac.indexOf(sub[k].getOther(end))];
            // Compares the CDK ligand with the reference atom the bond uses at the same end. Each
            // mismatch flips cis/trans, so two mismatches cancel.
            MolAtom ref = atoms[ac.indexOf(end)] == bond.getAtom1() ? bond.getCTAtom1()
                    : bond.getCTAtom4();
            if (ref != lig) {
                together = !together;
            }
        }
        // Earlier stereo bits are cleared so only the new CIS or TRANS flag remains.
        int f = bond.getFlags() & ~MolBond.STEREO2_MASK;
        bond.setFlags(f | (together ? StereoConstants.CIS : StereoConstants.TRANS));
    }
}
