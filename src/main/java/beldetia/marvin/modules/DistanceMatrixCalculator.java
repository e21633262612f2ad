/*
 * Derives distance-geometry constraints for a SelectionMolecule. Per-atom hybridization codes,
 * parity flags and cis pairs feed distanceMatrix, which fills a packed triangular table of squared
 * interatomic distances, each tagged with a constraint type code. distanceMatrix works on an
 * aromatized clone held in the static workMolecule. It writes bond lengths first, then ring
 * angles, then the angles around each atom, then dihedral entries chosen by scoring rotations
 * about each bond, and finally copies the atom flags back. Most writes go through setMetridM,
 * which turns a length, angle or dihedral into a squared distance built from entries stored
 * earlier, so the order of these steps matters.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * Every method is static. The bounds argument is a pair of triangular tables: bounds[0] holds
 * squared distances and bounds[1] holds the constraint type code, both indexed [min][max-min-1]
 * for an atom pair; setMetridM treats a type of 0 or less as unset.
 */
public class DistanceMatrixCalculator {
    /**
     * Reference bond angles in radians; the code below uses equal literal values rather than these
     * names.
     */
    static final double LINEAR = Math.PI;
    static final double TRIGONAL = 2 * Math.PI / 3;
    /**
     * 1.9106119 rad is about 109.47 degrees, the same value getAngleFromHybridization returns for
     * state 4.
     */
    static final double TETRAHEDRAL = 1.9106119;
    static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI / 2;
    static final double TRIGONAL_BIPYRAMIDAL_2 = 2 * Math.PI / 3;
    static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI;
    static final double OCTAHEDRAL_1 = Math.PI / 2;
    static final double OCTAHEDRAL_2 = Math.PI;
    /**
     * Bond type codes compared with MolBond.getType(); the ring walk counts codes 4, 6 and 7 as
     * aromatic.
     */
    static final int AROMATIC = 4;
    static final int SINGLE_OR_AROMATIC = 6;
    static final int DOUBLE_OR_AROMATIC = 7;
    static final int SINGLE_OR_DOUBLE = 5;
    static final int SINGLE = 1;
    static final int DOUBLE = 2;
    static final int TRIPLE = 3;

    /**
     * CIS is the value of getStereo2 that getInitialCisPairs records.
     */
    static final int CIS = 128;
    static final int TRANS = 64;

    /**
     * Parity values live in the low three bits of an atom's flags and are selected with
     * PARITY_MASK; chkParity also returns PARITY_UNSPEC when it cannot decide.
     */
    static final int PARITY_EVEN = 2;
    static final int PARITY_ODD = 1;
    static final int PARITY_MASK = 7;
    static final int PARITY_UNSPEC = 4;

    /**
     * Constraint type codes stored in bounds[1]. A smaller code is the stronger constraint: a
     * CONDITIONAL write replaces only an entry with a larger code.
     */
    static final int BOND_TYPE = 1;
    static final int BOND_ANGLE_TYPE = 2;
    static final int PLANAR_DIHEDRAL_TYPE = 3;
    static final int DIHEDRAL_TYPE = 4;

    /**
     * Overwrite modes for setMetridM: CONDITIONAL needs a strictly larger stored type,
     * OVERWRITESAME accepts an equal or larger one, and UNCONDITIONAL always writes.
     */
    static final int CONDITIONAL = 1;
    static final int OVERWRITESAME = 2;
    static final int UNCONDITIONAL = 3;

    static final double PI = Math.PI;

    /**
     * Set by each distanceMatrix call and read by chkParity, so chkParity depends on a prior
     * distanceMatrix call. The field is shared by all callers, and each call replaces it.
     */
    static SelectionMolecule workMolecule = null;

    debugPrintout debug;

    public static double myToDegrees(double angle) {
        return angle * 180.0 / PI;
    }

    /**
     * Assigns hybridization codes used by the angle and period lookups: 2 for a triple bond or two
     * double bonds, 3 for an aromatic or other double bond, and 4 for everything else.
     */
    public static boolean assignHybridizationStates(SelectionMolecule molecule) {
        int bondCount = molecule.getBondCount();
        int atomCount = molecule.getAtomCount();
        int[][] ctab = molecule.getCtab();
        int i = 0;

        // A state is set only while it is still 0, so a state that was already non-zero is kept
        // and the first qualifying bond in bond order decides. For example, an atom whose aromatic
        // bond comes before its triple bond stays 3.
        for (i = 0; i < bondCount; ++i) {
            MolBond bond = molecule.getBond(i);
            MolAtom a1;
            MolAtom a2;
            if (bond.getType() == MolBond.AROMATIC) {
                a1 = bond.getAtom1();
                a2 = bond.getAtom2();
                if (a1.getHybridizationState() == 0) a1.setHybridizationState(3);
                if (a2.getHybridizationState() == 0) a2.setHybridizationState(3);
            }

            if (bond.getType() == MolBond.TRIPLE) {
                a1 = bond.getAtom1();
                a2 = bond.getAtom2();
                if (a1.getHybridizationState() == 0) a1.setHybridizationState(2);
                if (a2.getHybridizationState() == 0) a2.setHybridizationState(2);
            }

            if (bond.getType() == MolBond.DOUBLE) {
                a1 = bond.getAtom1();
                a2 = bond.getAtom2();
                if (a1.getHybridizationState() == 0) {
                    // An atom with exactly two double bonds gets 2, the code that maps to a 180
                    // degree angle.
                    if (has2doubleBond(a1)) a1.setHybridizationState(2);
                    else a1.setHybridizationState(3);
                }

                if (a2.getHybridizationState() == 0) {
                    if (has2doubleBond(a2)) a2.setHybridizationState(2);
                    else a2.setHybridizationState(3);
                }
            }
        }

        for (i = 0; i < atomCount; ++i) {
            MolAtom atom = molecule.getAtom(i);
            // A state-2 atom with more than two neighbours is reset to 4, and any atom still at 0
            // also becomes 4, so every atom leaves this loop with 2, 3 or 4.
            if (atom.getHybridizationState() == 2 && ctab[i].length > 2) atom.setHybridizationState(4);
            if (atom.getHybridizationState() == 0) atom.setHybridizationState(4);
        }

        // Returns true in every case; no input makes it report failure.
        return true;
    }

    /**
     * Counts double bonds only; one double bond, or three, gives false.
     */
    public static boolean has2doubleBond(MolAtom atom) {
        int doubleBondNum = 0;

        for (int i = 0; i < atom.getBondCount(); ++i) {
            if (atom.getBond(i).getType() == MolBond.DOUBLE) ++doubleBondNum;
        }

        return doubleBondNum == 2;
    }

    /**
     * Copies the molecule's stored parity into each atom's flags through PARITY_MASK so getParity
     * can read it back. Only EVEN and ODD are written; other values are only logged. myDP may be
     * null.
     */
    public static void parityToAtomFlags(SelectionMolecule molecule, debugPrintout myDP) {
        if (myDP != null) myDP.incLevel("Set parity infos.");

        for (int i = 0; i < molecule.getAtomCount(); ++i) {
            if (molecule.getParity(i) == PARITY_EVEN) {
                molecule.getAtom(i).setFlags(PARITY_EVEN, PARITY_MASK);
                if (myDP != null) myDP.println("Parity info: " + i + " EVEN");
            } else if (molecule.getParity(i) == PARITY_ODD) {
                if (myDP != null) myDP.println("Parity info: " + i + " ODD");

                molecule.getAtom(i).setFlags(PARITY_ODD, PARITY_MASK);
            } else if (myDP != null) myDP.println("Parity info: " + i + " " + molecule.getParity(i));
        }

    }

    /**
     * Returns one BitSet per atom; bit d of entry c is set when the pair c, d is cis across a
     * non-single bond. Unlike parityToAtomFlags, myDP must be non-null here.
     */
    public static BitSet[] getInitialCisPairs(SelectionMolecule molecule, debugPrintout myDP) {
        myDP.incLevel("Get C/T info");
        int atoms = molecule.getAtomCount();
        int btab = molecule.getBondCount();
        int[][] ctab = molecule.getCtab();
        myDP.println("Initialize BitSet array");
        BitSet[] ret = new BitSet[atoms];

        for (int bond = 0; bond < atoms; ++bond) {
            ret[bond] = new BitSet(atoms);
        }

        myDP.println("Walk through bonds");

        // Atom indices come from indexOf on the same molecule, so the BitSet indices match its
        // atom order.
        for (int bondIndex = 0; bondIndex < btab; ++bondIndex) {
            int a = molecule.indexOf(molecule.getBond(bondIndex).getAtom1());
            int b = molecule.indexOf(molecule.getBond(bondIndex).getAtom2());
            // Single bonds are skipped, since only multiple bonds carry cis/trans information
            // here.
            if (molecule.getBond(bondIndex).getType() != SINGLE) {
                for (int a1i = 0; a1i < ctab[a].length; ++a1i) {
                    int c = ctab[a][a1i];

                    for (int b1i = 0; b1i < ctab[b].length; ++b1i) {
                        int d = ctab[b][b1i];
                        // Excludes the bond partner itself, so c and d are true substituents of a
                        // and b.
                        if (c != b && d != a) {
                            int stereo = molecule.getStereo2(c, a, b, d);
                            if (stereo == CIS) {
                                myDP.println(c + "-" + a + "-" + b + "-" + d + ": CIS");
                                // Both directions are set so a lookup from either atom finds the
                                // pair.
                                ret[c].set(d);
                                ret[d].set(c);
                            }
                        }
                    }
                }
            }
        }

        myDP.decLevel();
        return ret;
    }

    /**
     * Fills bounds, and rBonds with one BitSet per atom, from a clone of molecule. The cis array
     * must have an entry for every atom index that appears as a substituent of a non-single bond.
     * myDP is used without a null check.
     */
    public static void distanceMatrix(double[][][] bounds, BitSet[] cis, BitSet[] rBonds, SelectionMolecule molecule, debugPrintout myDP) {
        debugPrintout myDPMatrix = myDP;
        // Aromatizing the clone lets the ring walk recognise aromatic rings by bond type without
        // altering the caller's molecule bonds.
        workMolecule = (SelectionMolecule) molecule.clone();
        workMolecule.aromatize(true);

        int atoms = workMolecule.getAtomCount();
        int btab = workMolecule.getBondCount();
        int[][] ba = new int[atoms][];
        int[][] ctab = workMolecule.getCtab();
        int[][] etab = new int[atoms][];
        workMolecule.getBtab();
        myDPMatrix.println("<CENTER><B>Bond lengths</B></CENTER>");
        BitSet isBondRestrained = new BitSet(btab);

        for (int bond = 0; bond < btab; ++bond) {
            // Bond lengths are stored as squares by setMetridM; CONDITIONAL keeps any stronger
            // entry already present.
            double length = workMolecule.getDesiredLength(workMolecule.getBond(bond));
            int[] a = new int[]{workMolecule.indexOf(workMolecule.getBond(bond).getAtom1()), workMolecule.indexOf(workMolecule.getBond(bond).getAtom2())};
            myDPMatrix.println(a[0] + "-" + a[1] + " (" + workMolecule.getBond(bond).getType() + "): " + length);
            setMetridM(bounds, a, length, BOND_TYPE, CONDITIONAL, myDPMatrix);
            // A bond is restrained if it is not single or if both ends have state 3, for example a
            // single bond between two double-bonded carbons; restrained bonds later get planar
            // rather than free dihedrals.
            boolean lp3 = workMolecule.getAtom(a[0]).getHybridizationState() == 3 && workMolecule.getAtom(a[1]).getHybridizationState() == 3;
            if (workMolecule.getBond(bond).getType() != SINGLE || lp3) {
                isBondRestrained.set(bond);
            }
        }

        myDPMatrix.println("<CENTER><B>Walk through the rings</B></CENTER>");
        // atom pairs three bonds apart in rings of 4..8 atoms (later also cis pairs)
        BitSet[] closePairs = new BitSet[atoms];

        int ring;
        for (ring = 0; ring < atoms; ++ring) {
            closePairs[ring] = new BitSet(atoms);
        }

        // atom pairs three bonds apart in rings of at least 9 atoms
        BitSet[] farRingPairs = new BitSet[atoms];

        for (ring = 0; ring < atoms; ++ring) {
            farRingPairs[ring] = new BitSet(atoms);
        }

        BitSet isRingBond = new BitSet(btab);
        int[][] sssr = workMolecule.getSSSR();
        // An atom-by-atom lookup from each bonded pair to its bond, filled in both orders so ring
        // atoms can be joined in either direction.
        MolBond[][] ringBonds = new MolBond[workMolecule.getAtomCount()][workMolecule.getAtomCount()];

        for (ring = 0; ring < workMolecule.getBondCount(); ++ring) {
            MolBond atomBond = workMolecule.getBond(ring);
            ringBonds[workMolecule.indexOf(atomBond.getAtom1())][workMolecule.indexOf(atomBond.getAtom2())] = atomBond;
            ringBonds[workMolecule.indexOf(atomBond.getAtom2())][workMolecule.indexOf(atomBond.getAtom1())] = atomBond;
        }

        MolBond[][] ringBondArr = new MolBond[sssr.length][0];

        for (ring = 0; ring < ringBondArr.length; ++ring) {
            ringBondArr[ring] = new MolBond[sssr[ring].length];

            for (int i = 0; i < ringBondArr[ring].length; ++i) {
                // The modulo closes the ring: in a ring of 6, position 5 pairs with position 0.
                ringBondArr[ring][i] = ringBonds[sssr[ring][i]][sssr[ring][(i + 1) % ringBondArr[ring].length]];
            }
        }

        for (ring = 0; ring < sssr.length; ++ring) {
            int ringSize = sssr[ring].length;
            boolean isAromatic = true;

            for (int phi = 0; phi < ringSize; ++phi) {
                // A ring counts as aromatic only if all of its bonds have an aromatic code; a
                // single plain bond makes it non-aromatic.
                isAromatic = isAromatic && (ringBondArr[ring][phi].getType() == AROMATIC || ringBondArr[ring][phi].getType() == SINGLE_OR_AROMATIC || ringBondArr[ring][phi].getType() == DOUBLE_OR_AROMATIC);
                int a1;
                int a2;
                // Positions three apart along a ring of 4 to 8 atoms: in a ring of 6 that is the
                // opposite atom, and in a ring of 4 it is a neighbour.
                if (ringSize > 3 && ringSize < 9) {
                    a1 = sssr[ring][phi];
                    a2 = sssr[ring][(phi + 3) % ringSize];
                    closePairs[a1].set(a2);
                    closePairs[a2].set(a1);
                }

                // Rings of 9 or more atoms are tracked separately; the dihedral step constrains
                // both sets as planar.
                if (ringSize >= 9) {
                    a1 = sssr[ring][phi];
                    a2 = sssr[ring][(phi + 3) % ringSize];
                    farRingPairs[a1].set(a2);
                    farRingPairs[a2].set(a1);
                }
            }

            if (isAromatic || ringSize < 5) {
                // Interior angle of a regular polygon, pi minus 2pi/n: n = 6 gives 120 degrees, n
                // = 4 gives 90 and n = 3 gives 60.
                double ringAngle = 3.141592653589793D - 6.283185307179586D / ringSize;

                int[] angleAtoms;
                for (int phi = 0; phi < ringSize; ++phi) {
                    // Every bond of such a ring is restrained, so its dihedrals become planar
                    // later.
                    isBondRestrained.set(workMolecule.indexOf(ringBondArr[ring][phi]));
                    if (isAromatic || ringSize < 5) {
                        angleAtoms = new int[]{sssr[ring][(phi + ringSize - 1) % ringSize], sssr[ring][phi], sssr[ring][(phi + 1) % ringSize]};
                        myDPMatrix.println(angleAtoms[0] + "-" + angleAtoms[1] + "-" + angleAtoms[2] + ": " + myToDegrees(ringAngle));
                        // OVERWRITESAME lets a ring angle replace an earlier angle of the same
                        // type, so for an atom in two fused rings the last ring visited sets the
                        // shared angle.
                        setMetridM(bounds, angleAtoms, ringAngle, BOND_ANGLE_TYPE, OVERWRITESAME, myDPMatrix);
                    }
                }
            }

            String line;
            if (isAromatic) {
                line = ring + " Ar ";
            } else {
                line = ring + "    ";
            }

            for (int phi = 0; phi < ringSize; ++phi) {
                line = line + " - " + sssr[ring][phi] + " (" + ringBondArr[ring][phi].getType() + ")";
            }

            myDPMatrix.println(line);

            for (int phi = 0; phi < ringSize; ++phi) {
                // Marks SSSR bonds; the dihedral step handles ring bonds differently from chain
                // bonds.
                isRingBond.set(workMolecule.indexOf(ringBondArr[ring][phi]));
            }
        }

        myDPMatrix.println("<CENTER><B>Walk through atoms to assign angles</B></CENTER>");

        // Sets the angle between each pair of neighbours of every atom, starting from the
        // hybridization angle.
        for (int center = 0; center < atoms; ++center) {
            myDPMatrix.println("<B>Atom: " + center + "</B>");
            int[] angleAtoms = new int[]{0, center, 0};
            double angle = getAngleFromHybridization(workMolecule.getAtom(center).getHybridizationState());
            // States other than 2, 3 and 4 give 0 here, and 90 degrees is used instead.
            if (angle == 0.0D) {
                myDPMatrix.println("Default angle not found for center " + center);
                angle = 1.5707963267948966D;
            }

            // Five or six neighbours start from 90 degrees; the branches below refine this per
            // pair.
            if (ctab[center].length == 5 || ctab[center].length == 6) {
                angle = 1.5707963267948966D;
            }

            // trigonal center: share the remaining angle among the angles not yet fixed
            if (workMolecule.getAtom(center).getHybridizationState() == 3 && ctab[center].length == 3) {
                double remaining = 6.283185307179586D;
                int free = 3;

                for (int phi = 0; phi < ctab[center].length; ++phi) {
                    angleAtoms[0] = ctab[center][phi];

                    for (int j = 0; j < phi; ++j) {
                        angleAtoms[2] = ctab[center][j];
                        // Any stored entry for the two neighbours counts as fixed, including a
                        // ring angle or a bond between them, and its angle is recomputed from the
                        // stored distances.
                        if (getTypeM(bounds, angleAtoms[0], angleAtoms[2]) > 0.0D) {
                            double theta = getValueFromMetrids(bounds, angleAtoms, 3, 2);
                            --free;
                            remaining -= theta;
                        }
                    }
                }

                // For a centre in a five-membered aromatic ring with 108 degrees fixed, 360 - 108
                // = 252 is split over 2 free angles, giving 126 degrees each. Angles already
                // stored are not replaced by the CONDITIONAL writes below.
                angle = remaining / free;
            }

            // With up to four neighbours every pair gets the same angle; CONDITIONAL keeps angles
            // already set, such as ring angles and bonds.
            if (ctab[center].length <= 4) {
                for (int phi = 0; phi < ctab[center].length; ++phi) {
                    angleAtoms[0] = ctab[center][phi];

                    for (int j = 0; j < phi; ++j) {
                        angleAtoms[2] = ctab[center][j];
                        myDPMatrix.println(angleAtoms[0] + "-" + angleAtoms[1] + "-" + angleAtoms[2] + ": " + workMolecule.getAtom(center).getHybridizationState() + " " + myToDegrees(angle));
                        setMetridM(bounds, angleAtoms, angle, BOND_ANGLE_TYPE, CONDITIONAL, myDPMatrix);
                    }
                }
            } else {
                for (int phi = 0; phi < ctab[center].length; ++phi) {
                    angleAtoms[0] = ctab[center][phi];

                    for (int j = 0; j < phi; ++j) {
                        boolean ignored = false;
                        // Octahedral layout: pairs (0,3), (1,4) and (2,5) are treated as opposite
                        // and get no entry, and all other pairs get 90 degrees.
                        if (ctab[center].length == 6) {
                            ignored = j + 3 == phi;
                            angle = 1.5707963267948966D;
                        }

                        // Trigonal bipyramid: neighbours 0 and 1 are axial and 180 degrees apart,
                        // an axial and an equatorial neighbour are 90 degrees apart, and two
                        // equatorial neighbours are 120 degrees apart.
                        if (ctab[center].length == 5) {
                            if (j + phi == 1) {
                                angle = 3.141592653589793D;
                            } else if (j <= 1) {
                                angle = 1.5707963267948966D;
                            } else {
                                angle = 2.0943951023931953D;
                            }
                        }

                        // more than six neighbours: zigzag arrangement around the equator
                        if (ctab[center].length > 6) {
                            int neighbours = ctab[center].length;
                            // Each neighbour gets a unit vector at azimuth 2pi*index/n, tilted 30
                            // degrees above the plane for even indices and below for odd ones.
                            double tilt = 0.5235987755982988D;
                            double theta = (double) phi / neighbours * 2.0D * 3.141592653589793D;
                            double x1 = Math.sin(theta) * Math.cos(tilt);
                            double y1 = Math.cos(theta) * Math.cos(tilt);
                            double z1 = (phi % 2 == 0 ? 1 : -1) * Math.sin(tilt);
                            double theta2 = (double) j / neighbours * 2.0D * 3.141592653589793D;
                            double x2 = Math.sin(theta2) * Math.cos(tilt);
                            double y2 = Math.cos(theta2) * Math.cos(tilt);
                            // For n = 8, phi = 1 and j = 0: 0.75 * cos 45 degrees - 0.25 is about
                            // 0.280, which gives an angle of about 73.7 degrees.
                            double cosAngle = x1 * x2 + z1 * ((j % 2 == 0 ? 1 : -1) * Math.sin(tilt)) + y1 * y2;
                            // Clamping keeps rounding error from pushing the dot product outside
                            // the domain of Math.acos.
                            if (cosAngle > 1.0D) {
                                cosAngle = 1.0D;
                            }

                            if (cosAngle < -1.0D) {
                                cosAngle = -1.0D;
                            }

                            angle = Math.acos(cosAngle);
                        }

                        if (!ignored) {
                            angleAtoms[2] = ctab[center][j];
                            myDPMatrix.println(angleAtoms[0] + "-" + angleAtoms[1] + "-" + angleAtoms[2] + ": " + workMolecule.getAtom(center).getHybridizationState() + " " + myToDegrees(angle));
                            setMetridM(bounds, angleAtoms, angle, BOND_ANGLE_TYPE, CONDITIONAL, myDPMatrix);
                        } else {
                            myDPMatrix.println(phi + " " + j + " ignored ");
                        }
                    }
                }
            }
        }

        myDPMatrix.println("<CENTER><B>Walk through the bonds (dihedrals)</B></CENTER>");

        // For each bond, picks dihedrals for the substituents on its two ends by trying orderings
        // and rotations and scoring the resulting 1-4 distances.
        for (int bond = 0; bond < btab; ++bond) {
            myDPMatrix.println("<B>Bond " + bond + "</B>");
            int[] dihedAtoms = new int[]{0, workMolecule.indexOf(workMolecule.getBond(bond).getAtom1()), workMolecule.indexOf(workMolecule.getBond(bond).getAtom2()), 0};
            // The period is the number of substituent slots: an atom with state 4 and four
            // neighbours gives max(3, 3) = 3, and an atom with state 3 and three neighbours gives
            // 2.
            int periodA = Math.max(getPeriodFromHybridization(workMolecule.getAtom(dihedAtoms[1]).getHybridizationState()), ctab[dihedAtoms[1]].length - 1);
            int periodB = Math.max(getPeriodFromHybridization(workMolecule.getAtom(dihedAtoms[2]).getHybridizationState()), ctab[dihedAtoms[2]].length - 1);
            // Skips bonds where either end has no other neighbour or more than three slots; a
            // terminal atom makes the product 0.
            if (periodA * periodB * (ctab[dihedAtoms[1]].length - 1) * (ctab[dihedAtoms[2]].length - 1) > 0 && periodA < 4 && periodB < 4) {
                myDPMatrix.println("Dihedrals are processed for bond:" + dihedAtoms[1] + "(" + periodA + "," + (ctab[dihedAtoms[1]].length - 1) + ")-" + dihedAtoms[2] + "(" + periodB + "," + (ctab[dihedAtoms[2]].length - 1) + ")");
                int[] neighA = new int[periodA];
                int[] neighB = new int[periodB];
                int count = 0;

                // Collects the neighbours other than the bond partner, then pads the rest with -1.
                // A state-4 atom with two neighbours gives [x, -1, -1].
                for (int k = 0; k < ctab[dihedAtoms[1]].length; ++k) {
                    if (ctab[dihedAtoms[1]][k] != dihedAtoms[2]) {
                        neighA[count] = ctab[dihedAtoms[1]][k];
                        ++count;
                    }
                }

                for (int k = ctab[dihedAtoms[1]].length - 1; k < periodA; ++k) {
                    neighA[k] = -1;
                }

                count = 0;

                for (int k = 0; k < ctab[dihedAtoms[2]].length; ++k) {
                    if (ctab[dihedAtoms[2]][k] != dihedAtoms[1]) {
                        neighB[count] = ctab[dihedAtoms[2]][k];
                        ++count;
                    }
                }

                for (int k = ctab[dihedAtoms[2]].length - 1; k < periodB; ++k) {
                    neighB[k] = -1;
                }

                // On a multiple bond, every cis substituent pair restrains the bond and is added
                // to closePairs, so the scoring below pulls that pair together.
                if (workMolecule.getBond(bond).getType() != SINGLE) {
                    for (int k = 0; k < ctab[dihedAtoms[1]].length - 1; ++k) {
                        for (int q = 0; q < ctab[dihedAtoms[2]].length - 1; ++q) {
                            if (cis[neighA[k]].get(neighB[q])) {
                                isBondRestrained.set(bond);
                                myDPMatrix.println(neighA[k] + "-" + dihedAtoms[1] + "-" + dihedAtoms[2] + "-" + neighB[q] + ": CIS");
                                closePairs[neighA[k]].set(neighB[q]);
                                closePairs[neighB[q]].set(neighA[k]);
                            }
                        }
                    }

                    myDPMatrix.println("Higher order bond:" + dihedAtoms[1] + "(" + periodA + "," + (ctab[dihedAtoms[1]].length - 1) + ")-" + dihedAtoms[2] + "(" + periodB + "," + (ctab[dihedAtoms[2]].length - 1) + ")");
                }

                // By default 12 rotation steps of 30 degrees are tried and planar dihedral entries
                // are written.
                int rotations = 12;
                double offset = 0.0D;
                int dihedType = PLANAR_DIHEDRAL_TYPE;
                double stepA = 6.283185307179586D / periodA;
                double[] anglesA = new double[periodA];

                for (int k = 0; k < periodA; ++k) {
                    anglesA[k] = k * stepA;
                }

                double stepB = 6.283185307179586D / periodB;
                // With equal periods only whole-period rotations are tried. An unrestrained bond
                // between two state-4 atoms gets A at 0, 120 and 240 degrees and B offset to 60,
                // 180 and 300, which is a staggered arrangement.
                if (periodA == periodB) {
                    rotations = periodB;
                    if (!isBondRestrained.get(bond)) {
                        offset = stepB / 2.0D;
                    }
                }

                // Only unrestrained bonds get the free DIHEDRAL_TYPE; all others stay planar.
                if (!isBondRestrained.get(bond)) {
                    dihedType = DIHEDRAL_TYPE;
                }

                double[] anglesB = new double[periodB];

                for (int k = 0; k < periodB; ++k) {
                    anglesB[k] = offset + k * stepB;
                }

                // enumerate the orderings of the substituents on both ends of the bond
                int[] permA = new int[periodA];
                // permA holds indices into neighA for each slot, and countA counts the tries made
                // at each slot, which bounds how far each slot can advance.
                int[] countA = new int[periodA];
                int levelA = 0;
                boolean first = true;
                // Parity is read before the walk. It counts as known if it came from the input or
                // was inferred while an earlier bond through the same atom was processed.
                boolean parityKnownA = getParity(workMolecule.getAtom(dihedAtoms[1])) == PARITY_EVEN || getParity(workMolecule.getAtom(dihedAtoms[1])) == PARITY_ODD;
                int newParityA = PARITY_UNSPEC;
                boolean parityKnownB = getParity(workMolecule.getAtom(dihedAtoms[2])) == PARITY_EVEN || getParity(workMolecule.getAtom(dihedAtoms[2])) == PARITY_ODD;
                int newParityB = PARITY_UNSPEC;
                // best and first span all orderings of both ends, so only an ordering and rotation
                // that beats every earlier one rewrites the constraints.
                double best = 0.0D;

                // Runs while the first slot still has tries left and points at a real neighbour;
                // an ordering that would start with a padding slot ends the walk.
                while (countA[0] <= periodA && neighA[permA[0]] >= 0) {
                    // Advances the current slot past any index already used at a lower slot;
                    // setting k to -1 restarts the scan after each bump so the new value is
                    // checked against every lower slot.
                    for (int k = 0; k < levelA; ++k) {
                        if (permA[k] == permA[levelA]) {
                            permA[levelA]++;
                            k = -1;
                        }
                    }

                    countA[levelA]++;
                    // Once every A slot is filled, B orderings are walked the same way inside it.
                    if (++levelA == periodA) {
                        int[] permB = new int[periodB];
                        int[] countB = new int[periodB];
                        int levelB = 0;

                        while (countB[0] <= periodB && neighB[permB[0]] >= 0) {
                            for (int k = 0; k < levelB; ++k) {
                                if (permB[k] == permB[levelB]) {
                                    permB[levelB]++;
                                    k = -1;
                                }
                            }

                            countB[levelB]++;
                            if (++levelB == periodB) {
                                myDPMatrix.startPrint();
                                for (int k = 0; k < periodA; ++k) {
                                    myDPMatrix.print(" " + neighA[permA[k]]);
                                }

                                myDPMatrix.print(" -");
                                for (int k = 0; k < periodB; ++k) {
                                    myDPMatrix.print(" " + neighB[permB[k]]);
                                }

                                myDPMatrix.println();
                                boolean parityOk = true;
                                // Only three-slot ends carry parity. When an end's parity is
                                // known, an ordering is scored only if chkParity gives the same
                                // value for it; the B end passes the opposite starting sense.
                                if (periodA == 3) {
                                    parityOk = !parityKnownA || getParity(workMolecule.getAtom(dihedAtoms[1])) == chkParity(false, dihedAtoms[2], permA, neighA);
                                }

                                if (parityOk && periodB == 3) {
                                    parityOk = !parityKnownB || getParity(workMolecule.getAtom(dihedAtoms[2])) == chkParity(true, dihedAtoms[1], permB, neighB);
                                }

                                myDPMatrix.print(" Parity check: " + dihedAtoms[1] + ":" + getParity(workMolecule.getAtom(dihedAtoms[1])) + "-" + chkParity(false, dihedAtoms[2], permA, neighA));
                                myDPMatrix.println(" | " + dihedAtoms[2] + ":" + getParity(workMolecule.getAtom(dihedAtoms[2])) + "-" + chkParity(true, dihedAtoms[1], permB, neighB));
                                if (parityOk) {
                                    double rotStep = 6.283185307179586D / rotations;
                                    double bestRot = 0.0D;

                                    for (int r = 0; r < rotations; ++r) {
                                        double score = 0.0D;

                                        for (int k = 0; k < periodA; ++k) {
                                            int aI = neighA[permA[k]];

                                            for (int q = 0; q < periodB; ++q) {
                                                int bI = neighB[permB[q]];
                                                // Pairs that involve a padding slot add nothing to
                                                // the score.
                                                if (aI >= 0 && bI >= 0) {
                                                    dihedAtoms[0] = aI;
                                                    dihedAtoms[3] = bI;
                                                    double metrid;
                                                    if (isRingBond.get(bond)) {
                                                        metrid = getDihedralMetrid(bounds, dihedAtoms, anglesA[k] - (anglesB[q] + r * rotStep));
                                                    } else {
                                                        metrid = getDihedralMetrid(bounds, dihedAtoms, anglesA[k] - (anglesB[q] + r * rotStep));
                                                    }

                                                    // Ordinary pairs subtract their squared 1-4
                                                    // distance, so they are pushed apart. Close pairs,
                                                    // and a substituent shared by both ends, add ten
                                                    // times the distance, so they are pulled together.
                                                    if (!closePairs[aI].get(bI) && dihedAtoms[0] != dihedAtoms[3]) {
                                                        score -= metrid;
                                                    } else {
                                                        score += 10.0D * metrid;
                                                    }
                                                }
                                            }
                                        }

                                        // A strictly lower score is required, so on a tie the
                                        // earlier ordering and rotation are kept.
                                        if (first || score < best) {
                                            first = false;
                                            best = score;
                                            bestRot = r * rotStep;
                                            // Records the parity this ordering implies, so it can
                                            // be stored on atoms whose parity was unknown.
                                            if (periodA == 3) {
                                                newParityA = chkParity(false, dihedAtoms[2], permA, neighA);
                                            }

                                            if (periodB == 3) {
                                                newParityB = chkParity(true, dihedAtoms[1], permB, neighB);
                                            }

                                            // On a chain bond only the first real substituent pair
                                            // of the winning arrangement gets an entry. On a ring
                                            // bond every pair is visited, but only close or far
                                            // ring pairs are written, and they are written as
                                            // planar.
                                            boolean done = false;

                                            for (int k = 0; k < periodA; ++k) {
                                                int aI = neighA[permA[k]];

                                                for (int q = 0; q < periodB; ++q) {
                                                    int bI = neighB[permB[q]];
                                                    if (aI >= 0 && bI >= 0) {
                                                        dihedAtoms[0] = aI;
                                                        dihedAtoms[3] = bI;
                                                        double dihed = defDihed(isRingBond.get(bond), anglesA, anglesB, k, q, r * rotStep);
                                                        if (isRingBond.get(bond)) {
                                                            myDPMatrix.println("R " + myToDegrees(dihed));
                                                        } else {
                                                            myDPMatrix.println("  " + myToDegrees(dihed));
                                                        }

                                                        if (!done) {
                                                            if (!closePairs[aI].get(bI) && !farRingPairs[aI].get(bI)) {
                                                                if (!isRingBond.get(bond)) {
                                                                    // OVERWRITESAME lets a later and better rotation
                                                                    // replace the entry written for an earlier best,
                                                                    // unless a stronger type already holds that pair.
                                                                    setMetridM(bounds, dihedAtoms, dihed, dihedType, OVERWRITESAME, myDPMatrix);
                                                                }
                                                            } else {
                                                                setMetridM(bounds, dihedAtoms, dihed, PLANAR_DIHEDRAL_TYPE, OVERWRITESAME, myDPMatrix);
                                                            }
                                                        }

                                                        if (!isRingBond.get(bond)) {
                                                            done = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (isRingBond.get(bond)) {
                                        myDPMatrix.println("R +/-" + Math.abs(myToDegrees(bestRot + anglesB[0])) + " " + best);
                                    } else {
                                        myDPMatrix.println("     " + myToDegrees(bestRot + anglesB[0]) + " " + best);
                                    }
                                }

                                // Backtracks: steps down from the full slot, clearing each slot
                                // whose tries are used up or which points at padding, then
                                // advances the lowest slot that still has tries.
                                levelB--;
                                for (; (countB[levelB] == periodB - levelB || neighB[permB[levelB]] < 0) && levelB > 0; levelB--) {
                                    countB[levelB] = 0;
                                    permB[levelB] = 0;
                                }

                                if (countB[levelB] < periodB - levelB) {
                                    permB[levelB]++;
                                }
                            }
                        }

                        levelA--;
                        for (; (countA[levelA] == periodA - levelA || neighA[permA[levelA]] < 0) && levelA > 0; levelA--) {
                            countA[levelA] = 0;
                            permA[levelA] = 0;
                        }

                        if (countA[levelA] < periodA - levelA) {
                            permA[levelA]++;
                        }
                    }
                }

                // An inferred parity is stored only when it was unknown on entry and some scored
                // ordering produced EVEN or ODD.
                if (!parityKnownA && periodA == 3 && newParityA != PARITY_UNSPEC) {
                    workMolecule.getAtom(dihedAtoms[1]).setFlags(newParityA, PARITY_MASK);
                    myDPMatrix.println("Set parity: " + dihedAtoms[1] + " " + getParity(workMolecule.getAtom(dihedAtoms[1])));
                }

                if (!parityKnownB && periodB == 3 && newParityB != PARITY_UNSPEC) {
                    workMolecule.getAtom(dihedAtoms[2]).setFlags(newParityB, PARITY_MASK);
                    myDPMatrix.println("Set parity: " + dihedAtoms[2] + " " + getParity(workMolecule.getAtom(dihedAtoms[2])));
                }
            }
        }

        // rBonds[i] ends up holding i itself and every atom with any stored entry against i;
        // rBonds needs at least one slot per atom.
        for (ring = 0; ring < atoms; ++ring) {
            rBonds[ring] = new BitSet(atoms);
            rBonds[ring].set(ring);

            for (int l = 0; l < atoms; ++l) {
                if (getTypeM(bounds, ring, l) > 0.0D) {
                    rBonds[ring].set(l);
                }
            }
        }

        for (ring = 0; ring < atoms; ++ring) {
            // Copies whole flag words by index, so parities inferred on the clone reach atom i of
            // the caller's molecule.
            molecule.getAtom(ring).setFlags(workMolecule.getAtom(ring).getFlags());
        }
    }

    /**
     * Returns the dihedral between slot aI of one end and slot bI of the other, rotated by
     * increase. When onlyMaxs is true the result is wrapped into [-pi, pi].
     */
    public static double defDihed(boolean onlyMaxs, double[] anglesA, double[] anglesB, int aI, int bI, double increase) {
        double defDihed = 0.0D;
        if (onlyMaxs) {
            // For example, 0 - (60 + 240) degrees gives -300, which wraps to 60; without onlyMaxs
            // the raw -300 is returned.
            defDihed = anglesA[aI] - (anglesB[bI] + increase);

            while (defDihed > 3.141592653589793D) {
                defDihed -= 6.283185307179586D;
            }

            while (defDihed < -3.141592653589793D) {
                defDihed += 6.283185307179586D;
            }

            double defDihedReversed = anglesA[aI] - (anglesB[bI] + increase - 2.0D * anglesB[0]);

            while (defDihedReversed > 3.141592653589793D) {
                defDihedReversed -= 6.283185307179586D;
            }

            while (defDihedReversed < -3.141592653589793D) {
                defDihedReversed += 6.283185307179586D;
            }
        } else {
            defDihed = anglesA[aI] - (anglesB[bI] + increase);
        }
        return defDihed;
    }

    public static int getParity(MolAtom atom) {
        // Reads back the low three flag bits written by parityToAtomFlags or by distanceMatrix.
        return atom.getFlags() & PARITY_MASK;
    }

    /**
     * Computes a parity from three substituent slots, mapped through local into btb, plus
     * thirdAtom as the fourth. It returns 2 or 1, or 4 when there are not three slots or when two
     * entries tie.
     */
    public static int chkParity(boolean isEven, int thirdAtom, int[] local, int[] btb) {
        int ret = -1;
        int unspecified = 4;
        if (local.length == 3 && btb.length == 3) {
            // The bond partner is ranked as the fourth ligand alongside the three substituents.
            int[] atoms = new int[]{btb[local[0]], btb[local[1]], btb[local[2]], thirdAtom};

            // missing neighbours and implicit-like hydrogens rank highest
            for (int i = 0; i < 4; ++i) {
                if (atoms[i] == -1) {
                    atoms[i] = Integer.MAX_VALUE;
                } else if (workMolecule.getAtom(atoms[i]).getAtno() == 1 && workMolecule.getAtom(atoms[i]).getMassno() == 0) {
                    atoms[i] = Integer.MAX_VALUE;
                }
            }

            // Each rank counts how many of the other entries are smaller, so the ranks form a
            // permutation of 0 to 3.
            int[] rank = new int[]{0, 0, 0, 0};
            int len = 4;

            for (int i = 0; i < len; ++i) {
                for (int j = 0; j < len; ++j) {
                    if (i != j) {
                        // Two padding slots, or two hydrogens with mass number 0, both become
                        // Integer.MAX_VALUE and make the parity unspecified.
                        if (atoms[i] == atoms[j]) {
                            return unspecified;
                        }

                        if (atoms[i] > atoms[j]) {
                            rank[i]++;
                        }
                    }
                }
            }

            // sort the ranks, flipping the parity on each swap
            for (int i = 0; i < len - 1; ++i) {
                // Each swap flips the sense. Entries 5, 3, 9, 7 give ranks 1, 0, 3, 2, which need
                // two swaps, so isEven is left unchanged.
                if (rank[i] != i) {
                    for (int j = i + 1; j < len; ++j) {
                        if (rank[j] == i) {
                            isEven = !isEven;
                            int swap = rank[i];
                            rank[i] = rank[j];
                            rank[j] = swap;
                        }
                    }
                }
            }

            int parity;
            if (isEven) {
                parity = 2;
            } else {
                parity = 1;
            }

            return parity;
        }
        // Reached when local or btb does not have exactly three entries.
        return unspecified;
    }

    /**
     * Fills the squared distances from aI to its neighbours and to their neighbours, writing
     * through setDistM, which bypasses the overwrite rules. btb maps an atom pair to its bond
     * index.
     */
    public static void getAtomsAtBondDist(double[][][] bounds, int aI, BitSet rBonds, SelectionMolecule molecule, int[][] ctab, int[][] btb, debugPrintout myDP) {
        rBonds.set(aI);

        for (int bI = 0; bI < ctab[aI].length; ++bI) {
            int rI = ctab[aI][bI];
            if (rI != aI) {
                MolAtom ctabAtom = molecule.getAtom(rI);
                MolBond rBond = molecule.getBond(btb[aI][rI]);
                double dist = molecule.getDesiredLength(rBond);
                // An existing bond entry between aI and rI is left as it is; any other entry is
                // overwritten with the bond length.
                if (getTypeM(bounds, rI, aI) != 1.0D) {
                    setDistM(bounds, aI, rI, dist * dist, BOND_TYPE);
                    rBonds.set(rI);
                    myDP.println(aI + "-" + rI);
                }

                for (int rJ = 0; rJ < ctab[rI].length; ++rJ) {
                    int rK = ctab[rI][rJ];
                    molecule.getAtom(rK);
                    MolBond rBondNext = molecule.getBond(btb[rI][rK]);
                    double nextBond = getAngleFromHybridization(ctabAtom.getHybridizationState());
                    double nextDist = molecule.getDesiredLength(rBondNext);
                    // ctab[rI] includes aI itself, but getTypeM returns -1 for the same atom, so
                    // that pair is skipped. Only unset pairs, or pairs holding a dihedral type,
                    // are filled.
                    if (getTypeM(bounds, rK, aI) == 0.0D || getTypeM(bounds, rK, aI) > 2.0D) {
                        myDP.println(aI + "-" + rI + "-" + rK);
                        double tmp1 = nextDist * Math.sin(nextBond);
                        double tmp2 = nextDist * Math.cos(nextBond);
                        // Law of cosines with the angle at rI. Two bonds of 1.5 at 120 degrees
                        // give 2.25 + 2.25 + 2.25 = 6.75, a distance of about 2.6.
                        double val = tmp1 * tmp1 + (dist - tmp2) * (dist - tmp2);
                        setDistM(bounds, aI, rK, val, BOND_ANGLE_TYPE);
                        rBonds.set(rK);
                    }
                }
            }
        }

    }

    /**
     * Maps hybridization codes to radians: 2 gives 180 degrees, 3 gives 120 and 4 gives about
     * 109.47. Any other code gives 0, which callers treat as unknown.
     */
    static double getAngleFromHybridization(int hybridization) {
        double angle = 0.0D;
        if (hybridization == 2) {
            angle = 3.141592653589793D;
        } else if (hybridization == 3) {
            angle = 2.0943951023931953D;
        } else if (hybridization == 4) {
            angle = 1.9106119D;
        }

        return angle;
    }

    /**
     * Number of substituent slots around a bond end: 1, 2 or 3 for codes 2, 3 and 4, and 0
     * otherwise.
     */
    public static int getPeriodFromHybridization(int hybridization) {
        int period = 0;
        if (hybridization == 2) {
            period = 1;
        } else if (hybridization == 3) {
            period = 2;
        } else if (hybridization == 4) {
            period = 3;
        }

        return period;
    }

    /**
     * Only an angle (3 atoms, type 2) is supported, read from stored squared distances; any other
     * combination returns 0.
     */
    public static double getValueFromMetrids(double[][][] bounds, int[] atoms, int bondType, int angleType) {
        double ret = 0.0D;
        if (bondType == 3 && angleType == 2) {
            double v1 = getDistM(bounds, atoms[0], atoms[1]);
            double v2 = getDistM(bounds, atoms[1], atoms[2]);
            // Inverse law of cosines on squared distances. Inputs 1, 1 and 3 give d = -0.5, which
            // is 120 degrees. If d drifts outside [-1, 1], it is clamped back for Math.acos.
            double d = (v1 + v2 - getDistM(bounds, atoms[0], atoms[2])) / (2.0D * Math.sqrt(v1 * v2));
            if (Math.abs(d) > 1.0D) {
                d = d > 0.0D ? 1.0D : -1.0D;
            }

            ret = Math.acos(d);
        }

        return ret;
    }

    /**
     * Squared distance between the end atoms of a four-atom chain. lenTB is the central bond,
     * angleA and angleC are the angles at its two atoms, and a dihedral of 0 puts the ends on the
     * same side. With all lengths 1 and angles of 90 degrees, dihedral 0 gives 1 and pi gives 5.
     */
    public static double getDihedralDistance(double lenTA, double lenTB, double lenBC, double angleA, double angleC, double dihedral) {
        double r = lenTB - lenTA * Math.cos(angleA) - lenBC * Math.cos(angleC);
        double u = lenBC * Math.sin(angleC) * Math.cos(dihedral) - lenTA * Math.sin(angleA);
        double v = lenBC * Math.sin(angleC) * Math.sin(dihedral);
        return r * r + u * u + v * v;
    }

    /**
     * Same formula as getDihedralDistance; setMetridM and the scoring use this name.
     */
    public static double getDihedralMetrid(double lenTA, double lenTB, double lenBC, double angleA, double angleC, double dihedral) {
        double r = lenTB - lenTA * Math.cos(angleA) - lenBC * Math.cos(angleC);
        double u = lenBC * Math.sin(angleC) * Math.cos(dihedral) - lenTA * Math.sin(angleA);
        double v = lenBC * Math.sin(angleC) * Math.sin(dihedral);
        return r * r + u * u + v * v;
    }

    /**
     * Takes the three lengths and both angles from bounds. The 0-2 and 1-3 entries must already be
     * stored for the angles to be meaningful.
     */
    public static double getDihedralMetrid(double[][][] bounds, int[] atoms, double dihedral) {
        double l1 = Math.sqrt(getDistM(bounds, atoms[0], atoms[1]));
        double l2 = Math.sqrt(getDistM(bounds, atoms[1], atoms[2]));
        double l3 = Math.sqrt(getDistM(bounds, atoms[2], atoms[3]));
        double a2 = getValueFromMetrids(bounds, new int[]{atoms[0], atoms[1], atoms[2]}, 3, 2);
        double a1 = getValueFromMetrids(bounds, new int[]{atoms[1], atoms[2], atoms[3]}, 3, 2);
        return getDihedralMetrid(l1, l2, l3, a2, a1, dihedral);
    }

    /**
     * Returns the neighbour of rI other than bI when rI has exactly two neighbours, and -1
     * otherwise.
     */
    public static int locateDihedralAtom(int aI, int bI, int rI, int[][] ctab) {
        int ret = -1;
        if (ctab[rI].length == 2) {
            ret = ctab[rI][0] == bI ? ctab[rI][1] : ctab[rI][0];
        }

        return ret;
    }

    /**
     * Writes the value and type directly, with no precedence check and no check for equal atoms.
     */
    public static void setDistM(double[][][] bounds, int a1, int a2, double dist, int type) {
        int min = Math.min(a1, a2);
        int max = Math.max(a1, a2);
        // The pair 2, 5 is stored at [2][2]; a1 and a2 may be given in either order.
        bounds[0][min][max - min - 1] = dist;
        bounds[1][min][max - min - 1] = (double) type;
    }

    /**
     * Converts a bond length, angle or dihedral into the squared distance between the first and
     * last atoms, reusing stored entries for the inner distances. It then stores that value if the
     * overwrite rule allows.
     */
    public static void setMetridM(double[][][] bounds, int[] atoms, double value, int type, int overwrite, debugPrintout myDP) {
        int coef = 2;
        double metridVal = 0.0D;
        if (type == BOND_TYPE) {
            metridVal = value * value;
        }

        if (type == BOND_ANGLE_TYPE) {
            coef = 3;
            double bval = getDistM(bounds, atoms[0], atoms[1]);
            double cval = getDistM(bounds, atoms[1], atoms[2]);
            // For an angle of 90 degrees between bonds with squares 1 and 1, the result is 1 + 1 -
            // 0 = 2.
            metridVal = bval + cval - 2.0D * Math.sqrt(bval * cval) * Math.cos(value);
        }

        if (type == DIHEDRAL_TYPE || type == PLANAR_DIHEDRAL_TYPE) {
            coef = 4;
            double l1 = Math.sqrt(getDistM(bounds, atoms[0], atoms[1]));
            double l2 = Math.sqrt(getDistM(bounds, atoms[1], atoms[2]));
            double l3 = Math.sqrt(getDistM(bounds, atoms[2], atoms[3]));
            double a2 = getValueFromMetrids(bounds, new int[]{atoms[0], atoms[1], atoms[2]}, 3, 2);
            double a1 = getValueFromMetrids(bounds, new int[]{atoms[1], atoms[2], atoms[3]}, 3, 2);
            metridVal = getDihedralMetrid(l1, l2, l3, a2, a1, value);
        }

        // Any repeated atom among the used positions cancels the write; this happens when a
        // substituent is shared by both ends of a bond.
        for (int i = 0; i < coef; ++i) {
            for (int j = 0; j < i; ++j) {
                if (atoms[i] == atoms[j]) {
                    return;
                }
            }
        }

        int min = Math.min(atoms[0], atoms[coef - 1]);
        int max = Math.max(atoms[0], atoms[coef - 1]);
        myDP.println("setMetridM: " + min + " " + max + " " + type + " " + metridVal);
        double actType = getTypeM(bounds, min, max);
        // An existing dihedral of type 4 is replaced by a CONDITIONAL angle of type 2. An existing
        // angle of type 2 blocks an OVERWRITESAME dihedral of type 4.
        if (actType <= 0.0D || overwrite == UNCONDITIONAL || overwrite == CONDITIONAL && actType > (double) type || overwrite == OVERWRITESAME && actType >= (double) type) {
            double v1 = getValueFromMetrids(bounds, atoms, coef, type);
            bounds[0][min][max - min - 1] = metridVal;
            bounds[1][min][max - min - 1] = (double) type;
        } else {
            // A refused write is logged only when it would have changed the stored value or type.
            if (getDistM(bounds, min, max) != metridVal || (double) type != actType) {
                myDP.println("Setting the desired metrid was unsuccessful.");
            }
        }

    }

    /**
     * Returns the stored squared distance for either order of the pair, and 0 for an atom with
     * itself.
     */
    public static double getDistM(double[][][] bounds, int a1, int a2) {
        if (a1 == a2) {
            return 0.0D;
        } else {
            return a1 < a2 ? bounds[0][a1][a2 - a1 - 1] : bounds[0][a2][a1 - a2 - 1];
        }
    }

    /**
     * Returns -1 for an atom with itself, so callers checking for 0 or a positive type never treat
     * that pair as unset or constrained.
     */
    public static double getTypeM(double[][][] bounds, int a1, int a2) {
        if (a1 == a2) {
            return -1.0D;
        } else {
            return a1 < a2 ? bounds[1][a1][a2 - a1 - 1] : bounds[1][a2][a1 - a2 - 1];
        }
    }


}
