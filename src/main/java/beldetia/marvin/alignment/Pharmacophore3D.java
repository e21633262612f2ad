/*
 * Builds a 3D pharmacophore model of a molecule and flags each of its atoms with pharmacophore
 * features for alignment. init works on a clone: it adds 3D hydrogens, aromatizes, strips existing
 * lone-pair dummies and assigns Dreiding atom types. It then appends lone-pair dummy atoms bonded
 * to qualifying O and N atoms and places them with the private geometry helpers. Next it drops
 * hydrogens that are not H_HB, recomputes types and fills a DistanceRangeSetPH with donor,
 * acceptor, aromatic, charge and hydrophobic flags. init must run before getPharmacophore or
 * getDist, which return the fields it sets.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.VectorUtil;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Pharmacophore3D {
    /**
     * Input clone plus lone-pair dummies, minus non-H_HB hydrogens; null until init runs.
     */
    private Molecule pharmacophore;
    /**
     * Distance of each placed lone-pair dummy from its O or N atom; the helpers scale unit vectors
     * by it.
     */
    private double lpLength = 1.8;
    /**
     * Passed unchanged to the DistanceRangeSetPH constructor.
     */
    private boolean colorsOnly = true;
    /**
     * Feature flags and distance ranges built by init for the final pharmacophore atoms.
     */
    private DistanceRangeSetPH dist;

    public void init(Molecule m) throws AlignmentException {

        Dreiding dreiding = new Dreiding();
        dreiding.setAromatize(false);
        // All edits happen on a clone, so the caller's molecule is left unchanged.
        Molecule tmpMol = m.cloneMolecule();

        // add implicit Hs
        try {
            MolGeom.addHydrogens3D(tmpMol);
        } catch (GradientOptimization.GradientOptimizationException oe) {
            // A failed hydrogen optimization surfaces as AlignmentException, so callers handle one
            // exception type.
            throw new AlignmentException(oe);
        }
        tmpMol.aromatize(1);

        // remove all the dummies (atomic number 130)
        int i = 0;
        while (i < tmpMol.getAtomCount()) {
            // The index advances only when nothing is removed, because removal shifts the later
            // atoms down one slot.
            if (tmpMol.getAtom(i).getAtno() == MolAtom.LP) {
                tmpMol.removeAtom(i);
            } else {
                i++;
            }
        }

        // Types are computed on tmpMol before any dummy is added, so atom indices here match the
        // Dreiding type indices used below.
        dreiding.calculateAtomTypes(tmpMol);
        // The clone keeps tmpMol's atom order; new lone pairs are appended after index
        // getAtomCount()-1, so ctab (taken from tmpMol) never lists them.
        pharmacophore = tmpMol.cloneMolecule();
        int[][] ctab = tmpMol.getCtab();
        for (int idx = 0; idx < tmpMol.getAtomCount(); idx++) {
            // Each reported lone pair becomes an LP atom bonded to atom idx; the branches below
            // set coordinates only for the type and count pairs they test.
            int lpCountOnIdx = dreiding.addableLonePairCountOnOxNi(idx);
            if (lpCountOnIdx > 0) {
                MolAtom[] lpAtoms = new MolAtom[lpCountOnIdx];
                for (int lpAtomIdx = 0; lpAtomIdx < lpCountOnIdx; lpAtomIdx++) {
                    lpAtoms[lpAtomIdx] = new MolAtom(MolAtom.LP);
                    pharmacophore.add(lpAtoms[lpAtomIdx]);
                    MolBond dumNbond = new MolBond(
                            pharmacophore.getAtom(idx), lpAtoms[lpAtomIdx]);
                    pharmacophore.add(dumNbond);
                }
                if (lpCountOnIdx == 2
                        && dreiding.getDreidingAtomTypeID(idx) == Dreiding.O_2) { // carbonyl oxigen
                    int  neighbor1 = -1;
                    int neighbor2 = -1;
                    // The oxygen's first neighbour is taken as the carbonyl carbon.
                    int firstC = ctab[idx][0];
                    // A carbon partner must have exactly three neighbours; a non-carbon partner
                    // with two or fewer is skipped, leaving these lone pairs unplaced.
                    if (ctab[firstC].length != 3 && tmpMol.getAtom(firstC).getAtno() == 6) {
                        throw new UnsupportedOperationException(
                                "carbonyl carbons should have 3 neighboring bond.");
                    }
                    if (tmpMol.getAtom(firstC).getAtno() != 6 && ctab[firstC].length <= 2) {
                        continue;
                    }
                    // Assumes firstC has at least three neighbours; neighbours other than this
                    // oxygen define the plane.
                    for (int j = 0; j < 3; j++) {
                        if (ctab[firstC][j] != idx) {
                            if (neighbor1 == -1) {
                                neighbor1 = ctab[firstC][j];
                            } else {
                                neighbor2 = ctab[firstC][j];
                            }
                        }
                    }
                    // The carbon, the oxygen and the carbon's two other neighbours fix the plane
                    // in which both lone pairs are placed.
                    addCarboxiylLonePairCrd(pharmacophore.getAtom(firstC),
                            pharmacophore.getAtom(idx), pharmacophore.getAtom(neighbor1),
                            pharmacophore.getAtom(neighbor2), lpAtoms[0], lpAtoms[1]);
                }
                if (lpCountOnIdx == 2 && dreiding.getDreidingAtomTypeID(idx)
                        == Dreiding.O_3) { // OH oxi
                    // Exactly two neighbours are required because the helper takes both bonded
                    // atoms to build the bisector and the second direction.
                    if (ctab[idx].length != 2) {
                        throw new UnsupportedOperationException(
                                "OH oxigens should have two neighbours.");
                    }
                    addOHLonePairCrd(pharmacophore.getAtom(idx),
                            pharmacophore.getAtom(ctab[idx][0]), pharmacophore.getAtom(ctab[idx][1]),
                            lpAtoms[0], lpAtoms[1]);
                }
                if (lpCountOnIdx == 1
                        && ((dreiding.getDreidingAtomTypeID(idx) == Dreiding.O_R)
                        || (dreiding.getDreidingAtomTypeID(idx) == Dreiding.N_R))) { // aromatic N or AR heteroatom
                    // A ring heteroatom needs exactly its two ring neighbours, from which the
                    // in-plane outward direction is taken.
                    if (ctab[idx].length != 2) {
                        throw new UnsupportedOperationException(
                                "Heteroatoms (N,O) should have two neighbours in the ring.");
                    }
                    addArLonePairCrd(pharmacophore.getAtom(idx),
                            pharmacophore.getAtom(ctab[idx][0]), pharmacophore.getAtom(ctab[idx][1]),
                            lpAtoms[0]);
                }
                if (lpCountOnIdx == 1
                        && dreiding.getDreidingAtomTypeID(idx)
                        == Dreiding.N_3) { // amine nitrogen with 3 neighbours
                    // All three neighbours feed the direction sum, so any other count is refused.
                    if (ctab[idx].length != 3) {
                        throw new UnsupportedOperationException(
                                "Amines should have 3 neighbours.");
                    }
                    addAmineLonePairCrd(pharmacophore.getAtom(idx),
                            pharmacophore.getAtom(ctab[idx][0]), pharmacophore.getAtom(ctab[idx][1]),
                            pharmacophore.getAtom(ctab[idx][2]), lpAtoms[0]);

                }
                if (lpCountOnIdx == 1
                        && (dreiding.getDreidingAtomTypeID(idx)
                        == Dreiding.N_2)) { // non aromatic, non sp3 hibrid N: -N(R)=X sub-structure
                    if (ctab[idx].length != 2) {
                        throw new UnsupportedOperationException(
                                "The N in methylidene amin like substructures should have 2 neighbours.");
                    }
                    addMethilideneLonePairCrd(pharmacophore.getAtom(idx),
                            pharmacophore.getAtom(ctab[idx][0]), pharmacophore.getAtom(ctab[idx][1]),
                            lpAtoms[0]);
                }
                if (lpCountOnIdx == 1
                        && (dreiding.getDreidingAtomTypeID(idx) == Dreiding.N_1)) { // N in cianid
                    // A single neighbour gives the axis; the lone pair goes on the far side of N
                    // along it.
                    if (ctab[idx].length != 1) {
                        throw new UnsupportedOperationException(
                                "The N in cyanide should have 1 neighbour.");
                    }
                    addCyanideLonePairCrd(pharmacophore.getAtom(idx),
                            pharmacophore.getAtom(ctab[idx][0]), lpAtoms[0]);

                }
            }
        }
        // Runs from the end so removals do not shift indices not yet visited; dummies come after
        // the original atoms and are never hydrogens, so each index reaching the type check still
        // matches tmpMol's typing.
        for (int idx = pharmacophore.getAtomCount() - 1; idx >= 0; idx--) {
            if (pharmacophore.getAtom(idx).getAtno() == 1
                    && ((dreiding.getDreidingAtomTypeID(idx) != Dreiding.H_HB))) {
                pharmacophore.removeAtom(idx);
            }
        }
        // Connectivity is read after hydrogen removal, so it indexes the same atoms as the
        // retyping below.
        int[][] mCtab = pharmacophore.getCtab();
        // Retyping is needed because hydrogen removal renumbered atoms, and the LP dummies now
        // count as neighbours.
        dreiding.calculateAtomTypes(pharmacophore);
        // Dreiding atom types passed to the distance range set
        int[] dreidingAtomTypeSet = new int[pharmacophore.getAtomCount()];
        for (int idx = 0; idx < dreidingAtomTypeSet.length; idx++) {
            dreidingAtomTypeSet[idx] = dreiding.getDreidingAtomTypeID(idx);
        }
        dist = new DistanceRangeSetPH(
                pharmacophore, dreidingAtomTypeSet, colorsOnly);
        for (int idx = 0; idx < dreidingAtomTypeSet.length; idx++) {
            // The first neighbour that is an H_HB hydrogen or an LP dummy decides, so this loop
            // gives an atom at most one of donor or acceptor.
            for (int nb = 0; nb < mCtab[idx].length; nb++) {
                if (dreiding.getDreidingAtomTypeID(mCtab[idx][nb]) == Dreiding.H_HB) {
                    dist.setDonor(idx);
                    break;
                } else if (pharmacophore.getAtom(mCtab[idx][nb]).getAtno()
                        == MolAtom.LP) {
                    dist.setAcceptor(idx);
                    break;
                }
            }
            int dretyp = dreiding.getDreidingAtomTypeID(idx);
            if (dretyp == Dreiding.C_R || dretyp == Dreiding.N_R
                    || dretyp == Dreiding.O_R) {
                dist.setAromatic(idx);
            }
            // The sign of the formal charge alone sets the positive or negative flag; zero sets
            // neither.
            if (pharmacophore.getAtom(idx).getCharge() > 0) {
                dist.setPositive(idx);
            }
            if (pharmacophore.getAtom(idx).getCharge() < 0) {
                dist.setNegative(idx);
            }
            // Hydrophobic is the fallback for atoms with no other flag, excluding H_HB hydrogens
            // and Dreiding type 58.
            if (!dist.isDonor(idx)
                    && !dist.isAcceptor(idx)
                    && !dist.isAromatic(idx)
                    && !dist.isNegative(idx)
                    && !dist.isPositive(idx)
                    && (dretyp != Dreiding.H_HB)
                    && (dretyp != 58)) {
                dist.setHydrophobic(idx);
            }
        }
    }

    public Molecule getPharmacophore() {
        return pharmacophore;
    }

    public DistanceRangeSet getDist() {
        return dist;
    }

    /**
     * Copies the atom's position into a new 3-element array, so the helpers can change it without
     * moving the atom.
     */
    private double[] getAtomCoords(MolAtom atom) {
        double[] crd = new double[3];
        crd[0] = atom.getX();
        crd[1] = atom.getY();
        crd[2] = atom.getZ();
        return crd;
    }

    private void putAtomCoords(double[] coord, MolAtom atom) {
        atom.setXYZ(coord[0], coord[1], coord[2]);
    }

    /**
     * Places the lone pair on the line through C and N, beyond N; e.g. N at the origin and C at
     * (1.2,0,0) give unit direction (1,0,0), scaled by -1.8, so LP at (-1.8,0,0).
     */
    private void addCyanideLonePairCrd(MolAtom n, // N atom of the cyanide (CN) substructure
                                      MolAtom c, // C atom of the cyanide substructure
                                      MolAtom lp) // lonepair dummy atom to add
    {

        double[] nCoord = getAtomCoords(n);
        double[] cCoord = getAtomCoords(c);
        double[] nLpCrd = new double[3];
        MolGeom.minusVec(cCoord, nCoord, nLpCrd);
        VectorUtil.normalize(nLpCrd);
        MolGeom.mul(nLpCrd, -1.0 * lpLength);
        MolGeom.plusVec(nCoord, nLpCrd, nLpCrd);
        putAtomCoords(nLpCrd, lp);
    }

    /**
     * Adds the two unit bond vectors from N, normalizes the sum and reverses it, so the lone pair
     * sits 1.8 from N opposite the bisector of the two bonds.
     */
    private void addMethilideneLonePairCrd(MolAtom n, // N atom with =X double bond
                                      MolAtom a1,
                                      MolAtom a2, // a1 a2 attached to N atoms
                                      MolAtom lp) // lonepair dummy atom to add to N
    {

        double[] nCoord = getAtomCoords(n);
        double[] a1Coord = getAtomCoords(a1);
        double[] a2Coord = getAtomCoords(a2);
        double[] n2a1 = new double[3];
        double[] n2a2 = new double[3];
        double[] n2lp = new double[3];
        MolGeom.minusVec(a1Coord, nCoord, n2a1);
        MolGeom.minusVec(a2Coord, nCoord, n2a2);
        VectorUtil.normalize(n2a1);
        VectorUtil.normalize(n2a2);
        MolGeom.plusVec(n2a1, n2a2, n2lp);
        VectorUtil.normalize(n2lp);
        MolGeom.mul(n2lp, -1.0 * lpLength);
        MolGeom.plusVec(nCoord, n2lp, n2lp);
        putAtomCoords(n2lp, lp);
    }

    /**
     * Sums the three unit bond vectors from N and puts the lone pair 1.8 from N in the opposite
     * direction, away from all three substituents.
     */
    private void addAmineLonePairCrd(MolAtom n, // central atom of amine group
                                      MolAtom a1,
                                      MolAtom a2,
                                      MolAtom a3, // a1 a2 a3 attached to N atoms
                                      MolAtom lp) // lonepair dummy atom to add to N
    {

        double[] nCoord = getAtomCoords(n);
        double[] a1Coord = getAtomCoords(a1);
        double[] a2Coord = getAtomCoords(a2);
        double[] a3Coord = getAtomCoords(a3);
        double[] n2a1 = new double[3];
        double[] n2a2 = new double[3];
        double[] n2a3 = new double[3];
        double[] n2lp = new double[3];
        MolGeom.minusVec(a1Coord, nCoord, n2a1);
        MolGeom.minusVec(a2Coord, nCoord, n2a2);
        MolGeom.minusVec(a3Coord, nCoord, n2a3);
        VectorUtil.normalize(n2a1);
        VectorUtil.normalize(n2a2);
        VectorUtil.normalize(n2a3);
        MolGeom.plusVec(n2a1, n2a2, n2lp);
        MolGeom.plusVec(n2a3, n2lp, n2lp);
        VectorUtil.normalize(n2lp);
        MolGeom.mul(n2lp, -1.0 * lpLength);
        MolGeom.plusVec(nCoord, n2lp, n2lp);
        putAtomCoords(n2lp, lp);
    }


    /**
     * Same construction as the methylidene case: the unit vectors from n to a1 and to a2 are
     * summed, normalized and reversed, then added to n's position.
     */
    private void addArLonePairCrd(MolAtom n, // aromatic N atom
                                      MolAtom a1,
                                      MolAtom a2, // a1 a2 attached to N atoms
                                      MolAtom lp) // lonepair dummy atom to add to N
    {
        double[] nCoord = getAtomCoords(a2);
        double[] lpCoord = getAtomCoords(n);
        double[] a1Coord = getAtomCoords(a1);
        double[] n2a1 = new double[3];
        double[] n2a2 = new double[3];
        double[] n2lp = new double[3];
        MolGeom.minusVec(a1Coord, lpCoord, n2a1);
        MolGeom.minusVec(nCoord, lpCoord, n2a2);
        VectorUtil.normalize(n2a1);
        VectorUtil.normalize(n2a2);
        MolGeom.plusVec(n2a1, n2a2, n2lp);
        VectorUtil.normalize(n2lp);
        MolGeom.mul(n2lp, -1.0 * lpLength);
        MolGeom.plusVec(lpCoord, n2lp, n2lp);
        putAtomCoords(n2lp, lp);
    }

    /**
     * Each lone pair is O + 0.9 (1.8·sin 30°) along the reversed bond bisector plus 1.5588
     * (1.8·cos 30°) along the normalized getVector3D result of the two bond vectors; the second
     * lone pair negates the latter term.
     */
    private void addOHLonePairCrd(MolAtom o, MolAtom a1,
                                  MolAtom a2, MolAtom lp1, MolAtom lp2) {
        double[] nCoord = getAtomCoords(a2);
        double[] oCoord = getAtomCoords(o);
        double[] a1Coord = getAtomCoords(a1);
        double[] o2a1 = new double[3];
        double[] o2a2 = new double[3];
        double[] a = new double[3];
        double[] bi = new double[3];
        double[] lp1crd = new double[3];
        double[] lp2crd = new double[3];
        MolGeom.minusVec(a1Coord, oCoord, o2a1);
        MolGeom.minusVec(nCoord, oCoord, o2a2);
        // Built from the bond vectors before they are normalized; only its direction is used,
        // since it is normalized before scaling.
        MolGeom.getVector3D(o2a1, o2a2, a);
        VectorUtil.normalize(o2a1);
        VectorUtil.normalize(o2a2);
        MolGeom.plusVec(o2a1, o2a2, bi);
        MolGeom.mul(bi, -1.0);
        VectorUtil.normalize(bi);
        VectorUtil.normalize(a);
        MolGeom.mul(bi, lpLength * (Math.sin(Math.PI / 6.0)));
        MolGeom.mul(a, Math.cos(Math.PI / 6.0) * lpLength);
        MolGeom.plusVec(bi, a, lp1crd);
        MolGeom.plusVec(oCoord, lp1crd, lp1crd);
        putAtomCoords(lp1crd, lp1);
        MolGeom.mul(a, -1.0);
        MolGeom.plusVec(bi, a, lp2crd);
        MolGeom.plusVec(oCoord, lp2crd, lp2crd);
        putAtomCoords(lp2crd, lp2);
    }

    /**
     * Puts both lone pairs on the oxygen: 0.9 along the unit C-to-O direction plus or minus 1.5588
     * along a, where a comes from getVector3D of the carbon neighbours' getVector3D result and the
     * O-to-C vector.
     */
    private void addCarboxiylLonePairCrd(MolAtom c,
                                         MolAtom o,
                                         MolAtom o1,
                                         MolAtom o2,
                                         MolAtom lp1,
                                         MolAtom lp2) {
        double[] cPoint = getAtomCoords(c);
        double[] oPoint = getAtomCoords(o);
        double[] o1Point = getAtomCoords(o1);
        double[] o2Point = getAtomCoords(o2);
        double[] cCross1C = new double[3];
        double[] cCross2C = new double[3];
        double[] cNormalCrd = new double[3];
        double[] oC = new double[3];
        double[] a = new double[3];
        double[] lp1Crd = new double[3];
        double[] lp2Crd = new double[3];
        // Both vectors start at the oxygen and end at the carbon's two other neighbours.
        MolGeom.minusVec(o1Point, oPoint, cCross1C);
        MolGeom.minusVec(o2Point, oPoint, cCross2C);
        VectorUtil.normalize(cCross1C);
        VectorUtil.normalize(cCross2C);
        MolGeom.getVector3D(cCross1C, cCross2C, cNormalCrd);
        MolGeom.minusVec(cPoint, oPoint, oC);
        MolGeom.getVector3D(cNormalCrd, oC, a);
        VectorUtil.normalize(a);
        MolGeom.mul(oC, -1.0);
        VectorUtil.normalize(oC);
        MolGeom.mul(oC, lpLength * (Math.sin(Math.PI / 6.0)));
        MolGeom.mul(a, Math.cos(Math.PI / 6.0) * lpLength);
        MolGeom.plusVec(oC, a, lp1Crd);
        MolGeom.plusVec(oPoint, lp1Crd, lp1Crd);
        putAtomCoords(lp1Crd, lp1);
        MolGeom.mul(a, -1.0);
        MolGeom.plusVec(oC, a, lp2Crd);
        MolGeom.plusVec(oPoint, lp2Crd, lp2Crd);
        putAtomCoords(lp2Crd, lp2);
    }
}
