package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Tautomers of a molecule. This plugin makes the generic tautomer (the form all tautomers of
 * a molecule share): the tautomeric regions are the conjugated paths along which a hydrogen can
 * move from a donor hetero atom (N, O, S, Se with hydrogen) to an acceptor hetero atom (bound by
 * a double or aromatic bond), by 1,3 or longer (1,5, 1,7, ...) shifts. In the generic tautomer
 * the bonds of these paths are "single or double" and the region's hetero atoms carry no
 * hydrogens; the number of mobile hydrogens is kept in the "MOBILE_H" property. Without the
 * generic tautomer setting the result is the input molecule. Product: the isomers plugin group.
 */
public class TautomerizationPlugin extends CalculatorPlugin {
    /** Longest shift path (bonds). */
    private static final int MAX_PATH = 9;

    private Molecule mol = null;
    private Molecule result = null;
    private boolean generic = false;
    private boolean protectStereo = false;

    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public Object[] getResultTypes() {
        return new Object[] {"tautomer"};
    }

    /** Makes the generic tautomer. */
    public void setTakeGenericTautomer(boolean b) {
        generic = b;
    }

    /** Reads "generic" (true: make the generic tautomer) besides the pH. */
    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        generic = Boolean.parseBoolean(params.getProperty("generic", String.valueOf(generic)));
    }

    /** Keeps tetrahedral stereo centers out of the tautomeric regions. */
    public void setProtectAllTetrahedralStereoCenters(boolean b) {
        protectStereo = b;
    }

    /** Sets the pH (no effect on the generic tautomer). */
    public void setpH(double ph) {
        // pH is a superclass field; makeGeneric does not read it.
        pH = ph;
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        result = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        Molecule m = mol.cloneMolecule();
        if (generic) {
            makeGeneric(m);
        }
        result = m;
        return true;
    }

    /** Number of structures of the last run. */
    public int getStructureCount() {
        // There is at most one structure: the generic tautomer, or a clone of the input.
        return result == null ? 0 : 1;
    }

    /**
     * Gives a structure of the last run.
     * @throws PluginException if there is no such structure
     */
    public Molecule getStructure(int i) throws PluginException {
        if (result == null || i != 0) {
            throw new PluginException("No tautomer " + i + ".", PluginException.INPUT);
        }
        return result;
    }

    public Molecule getResultMolecule() throws PluginException {
        return getStructure(0);
    }

    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 16 || z == 34;
    }

    private static int hCount(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int i = 0; i < a.getBondCount(); i++) {
            // Explicit H atoms are counted along with implicit ones.
            if (a.getBond(i).getOtherAtom(a).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    private boolean isDonor(MolAtom a) {
        return isHetero(a) && hCount(a) > 0;
    }

    private boolean isAcceptor(MolAtom a) {
        if (!isHetero(a)) {
            return false;
        }
        for (int i = 0; i < a.getBondCount(); i++) {
            int t = a.getBond(i).getType();
            // An aromatic bond counts as a possible acceptor double bond.
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private boolean isProtected(Molecule m, MolAtom a) {
        // Any nonzero parity protects the atom, including the "either" parity.
        return protectStereo && m.getParity(m.indexOf(a)) != 0;
    }

    /** Marks the bonds on donor-acceptor shift paths and neutralizes their hydrogens. */
    private void makeGeneric(Molecule m) {
        Set<MolBond> regionBonds = new HashSet<MolBond>();
        Set<MolAtom> regionHetero = new HashSet<MolAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom d = m.getAtom(i);
            if (!isDonor(d)) {
                continue;
            }
            List<MolBond> path = new ArrayList<MolBond>();
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            atoms.add(d);
            // The first step from a donor must be a single or aromatic bond.
            search(m, d, true, path, atoms, regionBonds, regionHetero);
        }
        int mobile = 0;
        // Counts the H of every region hetero atom, donors and acceptors alike. For example, an O
        // with 1 H and an N with none give MOBILE_H 1.
        for (MolAtom a : regionHetero) {
            int h = hCount(a);
            mobile += h;
            // Runs from the last bond down, so removing an H does not shift the indices still to
            // be visited.
            for (int j = a.getBondCount() - 1; j >= 0; j--) {
                MolAtom o = a.getBond(j).getOtherAtom(a);
                if (o.getAtno() == 1) {
                    m.removeAtom(o);
                }
            }
            a.setImplicitHcount(0);
        }
        // Bond types are changed only after all searches, so every search saw the original
        // single/double pattern.
        for (MolBond b : regionBonds) {
            b.setType(MolBond.SINGLE_OR_DOUBLE);
        }
        // The property is set only when a region was found; an unchanged molecule does not get it.
        if (!regionBonds.isEmpty()) {
            m.setProperty("MOBILE_H", Integer.toString(mobile));
        }
    }

    /**
     * Follows alternating single (needSingle) and double bonds from the path end; a path reaching
     * an acceptor through a double bond is a shift path.
     */
    private void search(Molecule m, MolAtom end, boolean needSingle, List<MolBond> path,
            List<MolAtom> atoms, Set<MolBond> regionBonds, Set<MolAtom> regionHetero) {
        // Paths stop at MAX_PATH bonds, which limits the longest shift and the search depth.
        if (path.size() >= MAX_PATH) {
            return;
        }
        for (int i = 0; i < end.getBondCount(); i++) {
            MolBond b = end.getBond(i);
            MolAtom next = b.getOtherAtom(end);
            int t = b.getType();
            boolean fits = t == MolBond.AROMATIC || (needSingle ? t == MolBond.SINGLE : t == MolBond.DOUBLE);
            // Skips H atoms, atoms already on the path (no cycles) and protected stereo centers.
            if (!fits || next.getAtno() == 1 || atoms.contains(next) || isProtected(m, next)) {
                continue;
            }
            path.add(b);
            atoms.add(next);
            // The path must reach an acceptor by a double step and have at least 2 bonds (e.g.
            // 1,3: O-C=O). Only the donor and this acceptor are marked; hetero atoms inside the
            // path are not.
            if (!needSingle && isAcceptor(next) && path.size() >= 2) {
                regionBonds.addAll(path);
                regionHetero.add(atoms.get(0));
                regionHetero.add(next);
            }
            // The search goes on past an acceptor, so longer 1,5 and 1,7 shifts are found too.
            search(m, next, !needSingle, path, atoms, regionBonds, regionHetero);
            // Backtracks so that the next bond starts from the same path.
            path.remove(path.size() - 1);
            atoms.remove(atoms.size() - 1);
        }
    }
}
