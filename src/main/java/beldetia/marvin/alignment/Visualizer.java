/*
 * Turns an alignment run into a viewable record. init builds a display molecule from the list's
 * super molecule and marks each ring, internal and drawable external constraint as a bond of type
 * 0. It also adds one extra atom at the target point of each ExternalUserConstraint. showSteps
 * runs on each optimization step (TransRotArray calls it before each gradient evaluation) and
 * copies the current coordinates into a clone of that molecule. Depending on flags set before
 * init, the clone goes to an SDF stream or is serialized with volumetric grids of constraint
 * potentials. closeFile ends the outputs, so the order is flag setters, init, repeated showSteps,
 * then closeFile.
 */
package beldetia.marvin.alignment;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

class Visualizer<INT extends InternalLikeConstraint, EXT extends ExternalLikeConstraint> {

    /**
     * Display molecule: the super molecule plus any atoms added for user constraint targets;
     * showSteps clones it rather than changing it.
     */
    Molecule m2show;
    /**
     * Flat x,y,z copy of the display atoms, three slots per atom, so atom k sits at 3k to 3k+2.
     */
    double crdOneDim[];
    double crd[][];
    /**
     * Bond table of m2show: btab[a][b] holds the index of the bond between atoms a and b, or -1
     * when they are not bonded, as addInternalConstraint reads it.
     */
    int btab[][];
    MoleculeList ml;
    /**
     * When true, showSteps centers the coordinates before copying them; init sets it to false for
     * each user constraint.
     */
    boolean wantCenter = false;
    boolean writeMolStream = false;
    boolean calcVolume = false;
    boolean coloredVolume = false;
    MolExporter me;
    AssignedConstraintList<ExternalMolecularConstraint> extMol;
    Molecule mvol;
    Vector<TypedConstraints> typed;
    ObjectOutputStream oo;
    /**
     * Factor applied to every constraint value summed into a volume grid point.
     */
    double scale = 10.0;

    public Visualizer() {
        typed = new Vector<TypedConstraints>();
    }

    /**
     * Converts a (molID, atom index) pair into a super-molecule index by counting the atoms of
     * each molecule met before it in list order. For example, with molecules of 5 and 4 atoms,
     * atom 2 of the second gives 5 + 2 = 7. Returns -1 when no molecule has that ID or the index
     * is beyond its atom count.
     */
    private int getAtomSeq(int molID, int atomSeq, MoleculeList ml) {
        int k = 0;
        for (AlignmentMolecule mol : ml) {
            for (int i = 0; i < mol.getM().getAtomCount(); i++) {
                if (mol.getMolID() == molID && i == atomSeq) {
                    return k;
                } else {
                    k++;
                }
            }
        }
        return -1;
    }

    public void setWriteMolStream(boolean b) {
        writeMolStream = b;
    }

    public void setCalcVolume(boolean b) {
        calcVolume = b;
    }

    /**
     * Groups the Gaussian-type external molecular constraints into TypedConstraints so volData can
     * build one grid per group. With coloredVolume the key is a short type value looked up for the
     * constraint's assigned atom; otherwise everything shares one group.
     */
    private void setTypedConstraints(MoleculeList ml, AssignedConstraintList<EXT> usr) {
        if (coloredVolume) {
            for (ExternalLikeConstraint tmpc : usr) {
                if (tmpc instanceof ExternalMolecularConstraint) {
                    ExternalMolecularConstraint tmpE = (ExternalMolecularConstraint) tmpc;
                    if (tmpE.getPotentialType() == PotentialType.GAUSSIAN_D_POT ||
                            tmpE.getPotentialType() == PotentialType.GAUSSIAN_POT) {

                        short tmpa[] = null;
                        short atomTypes[] = null;
                        int atomSeq = tmpE.getAssignedAtomSeq(tmpE.getMolID());
                        int i = 0;
                        while (tmpa[i] != atomSeq) {
                            i++;
                        }
                        int j = 0;
                        boolean found = false;
                        // Linear search for a group with the same type. j is post-incremented, so
                        // after a match it points one past that group, which is why the add below
                        // steps back with --j.
                        while (j < typed.size() && !found) {
                            if (typed.elementAt(j++).type == atomTypes[i]) {
                                found = true;
                            }
                        }
                        if (!found) {
                            TypedConstraints tmpc1 = new TypedConstraints(atomTypes[i]);
                            tmpc1.add(tmpE);
                            typed.add(tmpc1);
                        } else {
                            typed.get(--j).add(tmpE);
                        }
                    }
                }
            }
        } else {
            // Without coloring, a single group labelled type 1 collects all Gaussian and
            // Gaussian-D constraints.
            typed.add(new TypedConstraints(1));
            for (ExternalLikeConstraint tmpc : usr) {
                if (tmpc instanceof ExternalMolecularConstraint) {
                    ExternalMolecularConstraint tmpE = (ExternalMolecularConstraint) tmpc;
                    if (tmpE.getPotentialType() == PotentialType.GAUSSIAN_D_POT ||
                            tmpE.getPotentialType() == PotentialType.GAUSSIAN_POT) {
                        typed.get(0).add(tmpE);
                    }
                }
            }
        }
        throw new UnsupportedOperationException("TODO");
    }

    /**
     * Call after setWriteMolStream and setCalcVolume, because those flags decide whether groups
     * are built here and which output is opened.
     */
    public void init(MoleculeList ml, AssignedConstraintList<INT> sysc, AssignedConstraintList<EXT> usr) {
        this.ml = ml;
        this.m2show = ml.getSuperMolecule();
        if (calcVolume) {
            setTypedConstraints(ml, usr);
        }
        // Both hold the atom count before any target atoms are added, marking where the added
        // atoms begin.
        int offset = m2show.getAtomCount();
        int oldAtoms = m2show.getAtomCount();
        // Fetched here and again after each added atom, because addInternalConstraint indexes btab
        // by atom and needs a table that covers the new atom.
        btab = m2show.getBtab();
        // Called with null here; showSteps later passes the returned array back in.
        crd = ml.getSuperCrd((double[][]) null);

        MolGeom.putCoordinates(m2show, crd);
        for (AlignmentMolecule mol : ml) {
            // Ring closures of flexible molecules are drawn as links between each ring
            // constraint's D and E atoms.
            if (!mol.isRigid()) {
                ConstraintList<RingConstraint> cl = ((FlexibleMolecule) mol).getRingConstraints();
                if (cl != null) {
                    for (RingConstraint rc : cl) {
                        addInternalConstraint(getAtomSeq(mol.getMolID(), rc.getAtomD(), ml),
                                getAtomSeq(mol.getMolID(), rc.getAtomE(), ml));
                    }
                }
            }
        }
        for (InternalLikeConstraint tmpc : sysc) {
            // Constraints flagged as disabled by a ring are not drawn.
            if (!tmpc.isDisabledByRing()) {
                addInternalConstraint(getAtomSeq(tmpc.getMolID(), tmpc.getAtomD(), ml),
                        getAtomSeq(tmpc.getMolID(), tmpc.getAtomE(), ml));
            }
        }

        for (ExternalLikeConstraint tmpc : usr) {
            if (!tmpc.isDisabledByRing()) {
                int tmpAtom = -1;
                int tmpAtom2 = -1;
                // A user constraint ties an assigned atom to the point getE(). That point is added
                // as a new atom, and tmpAtom2 becomes its index as the last atom.
                if (tmpc instanceof ExternalUserConstraint) {
                    wantCenter = false;
                    ExternalUserConstraint tmpE = (ExternalUserConstraint) tmpc;
                    tmpAtom = getAtomSeq(tmpc.getMolID(), tmpE.getAssignedAtomSeq(), ml);
                    MolAtom ma2show = new MolAtom(16);
                    ma2show.setX(tmpE.getE()[0]);
                    ma2show.setY(tmpE.getE()[1]);
                    ma2show.setZ(tmpE.getE()[2]);
                    m2show.add(ma2show);
                    btab = m2show.getBtab();
                    tmpAtom2 = m2show.getAtomCount() - 1;
                } else if (tmpc instanceof ExternalMolecularConstraint) {
                    ExternalMolecularConstraint tmpE = (ExternalMolecularConstraint) tmpc;
                    // A molecular constraint links an atom of molID to an atom of molID2, both
                    // mapped to display indices.
                    tmpAtom = getAtomSeq(tmpE.getMolID(), tmpE.getAssignedAtomSeq(tmpE.getMolID()), ml);
                    tmpAtom2 = getAtomSeq(tmpE.getMolID2(), tmpE.getAssignedAtomSeq(tmpE.getMolID2()), ml);
                }
                // Gaussian, Gaussian-D and exponential potentials get no link; only the other
                // potential types are drawn.
                if (tmpc.getPotentialType() != PotentialType.GAUSSIAN_POT &&
                        tmpc.getPotentialType() != PotentialType.GAUSSIAN_D_POT &&
                        tmpc.getPotentialType() != PotentialType.EXP_POT) {

                    addInternalConstraint(tmpAtom, tmpAtom2);

                }
            }
        }
        // Sized for every display atom: 10 molecule atoms plus 2 added targets give 36 slots. The
        // loop fills only the added atoms' slots, 30 to 35 in that case, from their fixed
        // positions; the leading slots are written by showSteps.
        crdOneDim = new double[m2show.getAtomCount() * 3];
        int i = offset * 3;
        for (int j = oldAtoms; j < m2show.getAtomCount(); j++) {

            crdOneDim[i++] = m2show.getAtom(j).getX();
            crdOneDim[i++] = m2show.getAtom(j).getY();
            crdOneDim[i++] = m2show.getAtom(j).getZ();

        }
        // Each output is opened only when the other flag is off; the SDF file is named after the
        // current time in milliseconds.
        if (writeMolStream && !calcVolume) {
            String tmp = "" + System.currentTimeMillis() + ".sdf";
            System.err.println("write stream to: " + tmp);
            try {
                me = new MolExporter(new FileOutputStream(tmp), "sdf");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (calcVolume && !writeMolStream) {
            // Serialized molecules go to this fixed file name in the working directory.
            String tmpa = "2strucSingleCol_2.ser";
            try {
                oo = new ObjectOutputStream(new FileOutputStream(tmpa));
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Marks atoms a1 and a2 as constrained. When btab shows no bond between them, a new bond of
     * type 0 is added; otherwise the existing bond is retyped to 0, so an already bonded pair
     * keeps a single bond.
     */
    private void addInternalConstraint(int a1, int a2) {
        if (btab[a1][a2] == -1) {
            MolAtom ma = m2show.getAtom(a1);
            MolAtom ma2 = m2show.getAtom(a2);
            MolBond bond = new MolBond(ma, ma2);
            bond.setType(0);
            m2show.add(bond);
        } else {
            m2show.getBond(btab[a1][a2]).setType(0);
        }
    }

    public void showSteps() {
        System.currentTimeMillis();

        int tmpi = 0;
        crd = ml.getSuperCrd(crd);
        if (wantCenter) {
            MolGeom.center(crd);
        }
        // Flattens the per-atom rows into crdOneDim, atom i at slots 3i to 3i+2.
        for (int i = 0; i < crd.length; i++) {

            crdOneDim[tmpi++] = crd[i][0];
            crdOneDim[tmpi++] = crd[i][1];
            crdOneDim[tmpi++] = crd[i][2];

        }
        if (writeMolStream || calcVolume) {
            // Works on a clone, so m2show keeps its coordinates and each written record is a
            // separate molecule object.
            mvol = m2show.cloneMolecule();
            MolGeom.putCoordinates(mvol, crd);
            if (calcVolume) {

                for (TypedConstraints tmpc : typed) {
                    VolumetricData vd = volData(tmpc);
                    // Each grid is stored under a key ending in its group's type, for example
                    // "VOLUMETRIC_DATA:1" for the single uncolored group.
                    mvol.properties().set("VOLUMETRIC_DATA:" + tmpc.type, vd);
                }
            }
            if (writeMolStream) {
                try {
                    me.write(mvol);

                } catch (MolExportException mee) {
                    mee.printStackTrace();
                    // A write failure prints the stack trace and ends the JVM with exit status 0.
                    System.exit(0);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    System.exit(0);
                }
            }
            if (calcVolume) {
                try {
                    oo.writeObject(mvol);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Call once after the last showSteps; closes whichever outputs the flags selected.
     */
    public void closeFile() {
        if (writeMolStream) {
            try {
                me.close();
            } catch (MolExportException mee) {
                mee.printStackTrace();
                System.exit(0);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(0);
            }
        }
        if (calcVolume) {
            try {
                oo.close();
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }
    }

    /**
     * Returns the smallest or largest coordinate on axis d over both endpoints, d and e, of every
     * constraint in the group. The first d value seeds the result, so an empty group returns
     * negative infinity. For example, endpoints at x = 1 and 4 and at x = -2 and 3 give -2 as the
     * minimum and 4 as the maximum.
     */
    private double getMinMax(int d, boolean wantMax, TypedConstraints c) {
        double out = Double.NEGATIVE_INFINITY;
        boolean first = true;
        for (ExternalMolecularConstraint tmpc : c.consts) {
            double tmpa = tmpc.d[d];
            if (first) {
                out = tmpa;
                first = false;
            }
            if (wantMax) {
                if (tmpa > out) {
                    out = tmpa;
                }
            } else {
                if (tmpa < out) {
                    out = tmpa;
                }
            }
            tmpa = tmpc.e[d];
            if (wantMax) {
                if (tmpa > out) {
                    out = tmpa;
                }
            } else {
                if (tmpa < out) {
                    out = tmpa;
                }
            }


        }
        return out;
    }

    /**
     * Sums scale times each constraint's value at point crd, so with scale 10, two constraints
     * worth 0.3 and 0.1 give 4.0.
     */
    private double getFunctionValue(double crd[], TypedConstraints c) {
        double tmpa = 0;
        for (ExternalMolecularConstraint emc : c.consts) {
            tmpa += scale * emc.getValue(crd);
        }
        return tmpa;
    }

    /**
     * Samples a group's summed potential on a grid of 0.25 spacing. The grid covers the box around
     * all constraint endpoints, padded by 1.5 on each side.
     */
    public VolumetricData volData(TypedConstraints c) {
        double size[] = new double[3];
        float margin = 1.5f;
        float resolution = 0.25f;
        double crd[] = new double[3];
        float[] spacing = {resolution, resolution, resolution};
        float[][] latticevectors = {{resolution, 0f, 0f}, {0f, resolution, 0f}, {0f, 0f, resolution}};
        float[] origo = new float[3];
        // Per axis, the lower corner is min - margin and the upper corner is max + margin; size
        // holds that upper corner, not an extent.
        origo[0] = (float) (getMinMax(0, false, c) - margin);
        size[0] = getMinMax(0, true, c) + margin;
        origo[1] = (float) (getMinMax(1, false, c) - margin);
        size[1] = getMinMax(1, true, c) + margin;
        origo[2] = (float) (getMinMax(2, false, c) - margin);
        size[2] = getMinMax(2, true, c) + margin;

        int[] gridDim = new int[3];
        // Points per axis are the padded extent divided by the spacing, truncated; endpoints from
        // 0 to 2 give (3.5 - (-1.5)) / 0.25 = 20 points.
        gridDim[0] = (int) ((size[0] - origo[0]) / resolution);
        gridDim[1] = (int) ((size[1] - origo[1]) / resolution);
        gridDim[2] = (int) ((size[2] - origo[2]) / resolution);
        int total = gridDim[2] * gridDim[1] * gridDim[0];
        int count = 0;
        System.err.println("total gridpoint : " + total);
        // The array is indexed [axis 2][axis 1][axis 0], while the loop counters z, x and y walk
        // axes 0, 1 and 2, so potential[y][x][z] stores each point in that order.
        float[][][] potential = new float[gridDim[2]][gridDim[1]][gridDim[0]];

        for (int z = 0; z < gridDim[0]; z++) {
            crd[0] = origo[0] + z * resolution;
            for (int x = 0; x < gridDim[1]; x++) {
                crd[1] = origo[1] + x * resolution;
                for (int y = 0; y < gridDim[2]; y++) {
                    crd[2] = origo[2] + y * resolution;
                    potential[y][x][z] = (float) getFunctionValue(crd, c);
                    count++;
                    // Progress prints only when the percentage comes out as an exact multiple of
                    // 10; for example, count 800 of 8000 gives 10.0.
                    double t = 100d * (count / (double) total);
                    if (t % 10.0 == 0) {
                        System.err.println(t + "%");
                    }
                }
            }
        }
        VolumetricData ret = null;
        ret = new VolumetricData(latticevectors, spacing, origo, potential);

        return ret;
    }

    /**
     * Holds constraints that share a type so volData can build one grid per group; the type also
     * names the stored property.
     */
    private static class TypedConstraints {

        int type;
        Vector<ExternalMolecularConstraint> consts;

        TypedConstraints(int type) {
            this.type = type;
            this.consts = new Vector<ExternalMolecularConstraint>();
        }

        public void add(ExternalMolecularConstraint c) {
            consts.add(c);
        }
    }
}
