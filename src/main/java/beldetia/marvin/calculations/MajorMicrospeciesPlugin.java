package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The major microspecies of a molecule at a pH: each ionizable group is taken on its own with a
 * typical pKa of its kind, an acid giving up its proton above its pKa and a base taking one below
 * it. Acids: sulfonic (-1), phosphoric/phosphonic OH (2, one per phosphorus), carboxylic (4.2),
 * phenolic (10) and thiol SH (10.5). Bases: guanidine (13), amidine (12), aliphatic amines
 * (primary 10.6, secondary 11, tertiary 9.8), imidazole-type (7), pyridine-type ring N (5.2),
 * anilines (4.6). Groups already charged are left as they are. Result type "majorMicrospecies"
 * (the molecule); the default pH is 7.4. Product: the protonation plugin group.
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {
    /** pH used when none is set. */
    public static final double DEFAULT_PH = 7.4;

    private Molecule mol = null;
    private Molecule result = null;

    public MajorMicrospeciesPlugin() {
        pH = DEFAULT_PH;
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    public Object[] getResultTypes() {
        return new Object[] {"majorMicrospecies"};
    }

    /** Sets the pH of the microspecies (NaN: the default pH). */
    public void setpH(double ph) {
        // NaN resets the pH to DEFAULT_PH, so this setter never stores NaN.
        pH = Double.isNaN(ph) ? DEFAULT_PH : ph;
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        result = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        result = microspecies(mol, pH);
        return true;
    }

    /** The major microspecies of the last run. */
    public Molecule getMajorMicrospecies() {
        // Null before a run, unlike getResultMolecule, which throws.
        return result;
    }

    public Molecule getResultMolecule() throws PluginException {
        if (result == null) {
            throw new PluginException("No result: run the calculation first.", PluginException.INPUT);
        }
        return result;
    }

    /** A copy of m with its groups charged as they are at the pH. */
    static Molecule microspecies(Molecule m, double ph) {
        Molecule ms = m.cloneMolecule();
        // Hydrogens are made implicit so every H shows in getImplicitHcount, and the molecule is
        // aromatized so the AROMATIC bond tests below see rings.
        ms.implicitizeHydrogens(0);
        ms.aromatize();
        int n = ms.getAtomCount();
        double[] acid = new double[n];
        double[] base = new double[n];
        boolean[] phosphorusDone = new boolean[n];
        for (int i = 0; i < n; i++) {
            acid[i] = Double.NaN;
            base[i] = Double.NaN;
            MolAtom a = ms.getAtom(i);
            // Charged atoms keep NaN in both arrays and are not changed.
            if (a.getCharge() != 0) {
                continue;
            }
            int h = a.getImplicitHcount();
            int z = a.getAtno();
            if ((z == 8 || z == 16) && h > 0 && a.getBondCount() == 1) {
                MolAtom c = a.getLigand(0);
                int ci = ms.indexOf(c);
                // The branches are tried in order and the first match wins.
                if (z == 8 && c.getAtno() == 16 && doubleO(c) >= 2) {
                    acid[i] = -1;
                } else if (z == 8 && c.getAtno() == 15 && doubleO(c) >= 1 && !phosphorusDone[ci]) {
                    acid[i] = 2;
                    phosphorusDone[ci] = true;
                } else if (z == 8 && c.getAtno() == 6 && doubleO(c) >= 1) {
                    acid[i] = 4.2;
                } else if (z == 8 && c.getAtno() == 6 && aromatic(c)) {
                    acid[i] = 10;
                } else if (z == 16 && c.getAtno() == 6 && !aromatic(c) && doubleO(c) == 0) {
                    acid[i] = 10.5;
                }
            } else if (z == 7) {
                base[i] = basePKa(ms, a);
            }
        }
        // Charges are set in a second pass, so every pKa is judged on the neutral structure and
        // charging one group never changes another's class.
        for (int i = 0; i < n; i++) {
            MolAtom a = ms.getAtom(i);
            int h = a.getImplicitHcount();
            // Comparisons are strict: at a pH equal to the pKa the group stays neutral, e.g. a
            // carboxylic acid at pH 4.2.
            if (!Double.isNaN(acid[i]) && ph > acid[i]) {
                a.setCharge(-1);
                // Acids were picked only with h > 0, so the count never drops below zero.
                a.setImplicitHcount(h - 1);
            } else if (!Double.isNaN(base[i]) && ph < base[i]) {
                a.setCharge(1);
                a.setImplicitHcount(h + 1);
            }
        }
        return ms;
    }

    /** Typical pKa of the conjugate acid of a neutral nitrogen, NaN if it is not basic. */
    private static double basePKa(Molecule ms, MolAtom n) {
        int single = 0;
        int dbl = 0;
        int arom = 0;
        for (int k = 0; k < n.getBondCount(); k++) {
            int t = n.getBond(k).getType();
            if (t == MolBond.SINGLE) {
                single++;
            } else if (t == MolBond.DOUBLE) {
                dbl++;
            } else if (t == MolBond.AROMATIC) {
                arom++;
            } else {
                // Any bond other than single, double or aromatic, such as a triple bond, makes the
                // nitrogen non-basic.
                return Double.NaN;
            }
        }
        int h = n.getImplicitHcount();
        if (arom == 2 && single == 0 && h == 0) {
            // ring N without hydrogen: imidazole-type in five-membered rings beside an N-H
            for (int k = 0; k < n.getBondCount(); k++) {
                MolAtom c = n.getLigand(k);
                for (int l = 0; l < c.getBondCount(); l++) {
                    MolAtom o = c.getLigand(l);
                    // Any aromatic N with hydrogen two bonds away gives 7.
                    if (o != n && o.getAtno() == 7 && o.getImplicitHcount() > 0 && aromatic(o)) {
                        return 7;
                    }
                }
            }
            return 5.2;
        }
        // Other aromatic nitrogens, such as ones with a hydrogen or a single bond, are not basic.
        if (arom > 0) {
            return Double.NaN;
        }
        if (dbl == 1) {
            // imine N of an amidine or guanidine
            MolAtom c = null;
            for (int k = 0; k < n.getBondCount(); k++) {
                if (n.getBond(k).getType() == MolBond.DOUBLE) {
                    c = n.getLigand(k);
                }
            }
            if (c == null || c.getAtno() != 6) {
                return Double.NaN;
            }
            int amino = 0;
            for (int k = 0; k < c.getBondCount(); k++) {
                MolAtom o = c.getLigand(k);
                if (o != n && o.getAtno() == 7 && c.getBond(k).getType() == MolBond.SINGLE) {
                    amino++;
                }
            }
            // e.g. two singly bonded N on the carbon give 13, one gives 12, and none makes the
            // imine non-basic.
            return amino >= 2 ? 13 : amino == 1 ? 12 : Double.NaN;
        }
        if (dbl > 1) {
            return Double.NaN;
        }
        // sp3 amine: no neighbour bearing a double/aromatic bond or a hetero atom
        boolean anilino = false;
        for (int k = 0; k < n.getBondCount(); k++) {
            MolAtom c = n.getLigand(k);
            if (c.getAtno() != 6 && c.getAtno() != 1) {
                return Double.NaN;
            }
            if (aromatic(c)) {
                anilino = true;
                continue;
            }
            for (int l = 0; l < c.getBondCount(); l++) {
                int t = c.getBond(l).getType();
                // A multiple bond from a neighbouring carbon to another carbon, as in C=C, does
                // not stop basicity.
                if (t != MolBond.SINGLE) {
                    MolAtom o = c.getLigand(l);
                    // amides, carbamates, nitriles, imines: not basic here
                    if (o.getAtno() != 6 || t == MolBond.TRIPLE) {
                        return Double.NaN;
                    }
                }
            }
        }
        if (anilino) {
            return 4.6;
        }
        int heavy = n.getBondCount();
        // heavy counts explicit neighbours; e.g. 1 gives 10.6, 2 gives 11 and 3 gives 9.8. No
        // neighbours also gives 10.6.
        return heavy <= 1 ? 10.6 : heavy == 2 ? 11 : 9.8;
    }

    private static int doubleO(MolAtom a) {
        int k = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.DOUBLE && a.getLigand(i).getAtno() == 8) {
                k++;
            }
        }
        return k;
    }

    private static boolean aromatic(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }
}
