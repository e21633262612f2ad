package beldetia.marvin.modelling.mm;

import beldetia.struc.Molecule;

/**
 * DREIDING atom typing. The numeric id of a type is its index in the DREIDING type list (H_ = 0,
 * H___HB = 1, ..., C_3 = 5, C_R = 6, ..., N_3 = 9, N_R = 10, N_2 = 11, N_1 = 12, O_3 = 13,
 * O_R = 14, O_2 = 15, ..., P_3 = 20, S_3 = 21, ...); atoms that fit no type get UNTYPED.
 * <p>
 * Typing reads the bonds as given (aromatic bonds make R types) and counts explicit hydrogens
 * only; with setAromatize(true) the molecule is aromatized first.
 */
public class Dreiding {

    /** Id of atoms without a DREIDING type. */
    public static final int UNTYPED = 999;

    /**
     * The position of each label is the type id. The named constants and the literal ids returned
     * by type() must follow this order, e.g. 17 is "F_" and 22 is "Cl".
     */
    private static final String[] LABELS = {
        "H_", "H___HB", "H___b", "B_3", "B_2", "C_3", "C_R", "C_2", "C_1", "N_3",
        "N_R", "N_2", "N_1", "O_3", "O_R", "O_2", "O_1", "F_", "Al3", "Si3",
        "P_3", "S_3", "Cl", "Ga3", "Ge3", "As3", "Se3", "Br", "In3", "Sn3",
        "Sb3", "Te3", "I_", "Na", "Ca", "Fe", "Zn", "Tc"
    };

    public static final int H_ = 0;
    public static final int H_HB = 1;
    public static final int H_B = 2;
    public static final int B_3 = 3;
    public static final int B_2 = 4;
    public static final int C_3 = 5;
    public static final int C_R = 6;
    public static final int C_2 = 7;
    public static final int C_1 = 8;
    public static final int N_3 = 9;
    public static final int N_R = 10;
    public static final int N_2 = 11;
    public static final int N_1 = 12;
    public static final int O_3 = 13;
    public static final int O_R = 14;
    public static final int O_2 = 15;
    public static final int O_1 = 16;

    /** Bond type code of aromatic bonds. */
    private static final int AROMATIC = 4;

    private boolean aromatize = false;
    /**
     * Until calculateAtomTypes has run, both arrays are empty, so the getters throw
     * ArrayIndexOutOfBoundsException for any index.
     */
    private int[] types = new int[0];
    private int[] lonePairs = new int[0];

    public Dreiding() {
    }

    public void setAromatize(boolean aromatize) {
        this.aromatize = aromatize;
    }

    /**
     * The label of a type id, e.g. 6 gives "C_R"; ids outside the list give "X" plus the id.
     */
    public static String getDreidingAtomTypeLabel(int id) {
        if (id >= 0 && id < LABELS.length) {
            return LABELS[id];
        }
        return "X" + id;
    }

    /**
     * Types every atom of m; the results stay until the next call.
     */
    public void calculateAtomTypes(Molecule m) {
        if (aromatize) {
            // This changes the bonds of the caller's molecule itself, not a copy.
            m.aromatize();
        }
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        int[][] btab = m.getBtab();
        types = new int[n];
        lonePairs = new int[n];
        for (int i = 0; i < n; i++) {
            int atno = m.getAtom(i).getAtno();
            int dbl = 0;
            int tpl = 0;
            int arom = 0;
            double order = 0;
            for (int k = 0; k < ctab[i].length; k++) {
                int bt = m.getBond(btab[i][ctab[i][k]]).getType();
                // The codes 2 and 3 are written as literals; every other bond type, including 1,
                // counts as order 1.
                if (bt == 2) {
                    dbl++;
                    order += 2;
                } else if (bt == 3) {
                    tpl++;
                    order += 3;
                } else if (bt == AROMATIC) {
                    arom++;
                    order += 1.5;
                } else {
                    order += 1;
                }
            }
            // Each implicit hydrogen adds 1 to the order, while explicit hydrogens were already
            // counted as bonds.
            order += m.getAtom(i).getImplicitHcount();
            types[i] = type(m, ctab, i, atno, dbl, tpl, arom);
            if (atno == 7 || atno == 8) {
                int valenceElectrons = atno == 7 ? 5 : 6;
                // For example, carbonyl O gives 6 - 2 - 0 = 4, so 2 pairs; pyridine N gives 5 - 3
                // = 2, so 1; pyrrole NH gives 5 - 4 = 1, which halves to 0; ammonium gives 5 - 4 -
                // 1 = 0. The 1e-9 keeps floor from dropping an exact integer that rounded just
                // below.
                int free = (int) Math.floor(valenceElectrons - order - m.getAtom(i).getCharge() + 1e-9);
                lonePairs[i] = Math.max(0, free / 2);
            }
        }
    }

    private static int type(Molecule m, int[][] ctab, int i, int atno, int dbl, int tpl, int arom) {
        switch (atno) {
            case 1: {
                int boron = 0;
                // The first N, O or F neighbour makes the hydrogen H_HB at once. Otherwise two or
                // more boron neighbours make it H_B.
                for (int j : ctab[i]) {
                    int a = m.getAtom(j).getAtno();
                    if (a == 7 || a == 8 || a == 9) {
                        return H_HB;
                    }
                    if (a == 5) {
                        boron++;
                    }
                }
                return boron >= 2 ? H_B : H_;
            }
            case 5:
                // Four or more neighbours, implicit hydrogens included, make B_3; anything less is
                // B_2.
                return ctab[i].length + m.getAtom(i).getImplicitHcount() >= 4 ? B_3 : B_2;
            case 6:
                if (arom > 0) {
                    return C_R;
                }
                // Two double bonds, as in an allene centre, count as linear, the same as a triple
                // bond.
                if (tpl > 0 || dbl >= 2) {
                    return C_1;
                }
                return dbl > 0 ? C_2 : C_3;
            case 7:
                if (arom > 0) {
                    return N_R;
                }
                if (tpl > 0) {
                    return N_1;
                }
                return dbl > 0 ? N_2 : N_3;
            case 8:
                if (arom > 0) {
                    return O_R;
                }
                if (tpl > 0) {
                    return O_1;
                }
                return dbl > 0 ? O_2 : O_3;
            // From here on the ids are LABELS indexes written as numbers, so they must move with
            // any change to that list.
            case 9: return 17;
            case 13: return 18;
            case 14: return 19;
            case 15: return 20;
            case 16: return 21;
            case 17: return 22;
            case 31: return 23;
            case 32: return 24;
            case 33: return 25;
            case 34: return 26;
            case 35: return 27;
            case 49: return 28;
            case 50: return 29;
            case 51: return 30;
            case 52: return 31;
            case 53: return 32;
            case 11: return 33;
            case 20: return 34;
            case 26: return 35;
            case 30: return 36;
            case 43: return 37;
            default: return UNTYPED;
        }
    }

    /**
     * Type id of atom i from the last calculateAtomTypes call.
     */
    public int getDreidingAtomTypeID(int i) {
        // i must be below the atom count of the molecule last typed.
        return types[i];
    }

    /**
     * Lone pairs of an O or N atom: half its non-bonding valence electrons (aromatic bonds count
     * 1.5, charge subtracted), e.g. 2 for a hydroxyl or carbonyl O, 1 for an amine, imine,
     * nitrile or pyridine N, 0 for a pyrrole NH or an ammonium N. Other elements give 0.
     */
    public int addableLonePairCountOnOxNi(int i) {
        return lonePairs[i];
    }
}
