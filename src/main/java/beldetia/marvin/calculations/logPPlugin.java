/*
 * Calculates the octanol/water logP of one molecule as a calculator plugin. setInputMolecule
 * stores the molecule and clears the previous value and warning. run converts the molecule to a
 * CDK atom container and sums the JPlogP atom contributions, and getResult returns that single
 * number for either accepted type name. During conversion the molecule is copied and dearomatized,
 * and each atom and each single, double or triple bond is mapped. CDK then perceives atom types,
 * applies legacy aromaticity and makes hydrogens explicit before the descriptor runs. A
 * CDKException or IllegalArgumentException during the calculation becomes a warning and a false
 * return instead of propagating.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The octanol/water partition coefficient (logP) of the neutral molecule, by atom contributions
 * (the JPlogP atom typing and weights of the CDK). Result type "logP" (molecule); "logPNonionic"
 * is the same value. Product: the partitioning plugin group.
 */
public class logPPlugin extends CalculatorPlugin {
    /**
     * Both names map to the same stored value because getResult only checks that the name is
     * known. index matches them ignoring case.
     */
    private static final String[] TYPES = {"logP", "logPNonionic"};

    private Molecule mol = null;
    /**
     * Stays NaN until a run succeeds. setInputMolecule resets it, so a value from an earlier
     * molecule is never reported for a new one.
     */
    private double logP = Double.NaN;
    /**
     * Null means no selection was made, and getResultTypes then offers both TYPES.
     */
    private String[] userTypes = null;
    private String warning = null;

    public String getProductName() {
        return "Partitioning Plugin Group";
    }

    public Object[] getResultTypes() {
        // Returns a clone so callers cannot change the stored arrays.
        return userTypes != null ? userTypes.clone() : TYPES.clone();
    }

    /**
     * Sets the result types asked for, separated by commas (e.g. "logP").
     *
     * @throws PluginException if a type is unknown
     */
    public void setUserTypes(String types) throws PluginException {
        // For example, "logP, logpnonionic" becomes two trimmed entries, and both pass because
        // index ignores case. An empty string yields one empty entry, which is rejected. userTypes
        // is assigned only after every entry passes, so a rejected call leaves the previous
        // selection in place.
        String[] t = types.split(",");
        for (int i = 0; i < t.length; i++) {
            t[i] = t[i].trim();
            if (index(t[i]) < 0) {
                throw new PluginException("Unknown result type: " + t[i], PluginException.INPUT);
            }
        }
        userTypes = t;
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        // The warning is cleared together with the value, so getWarningMessage only reports a
        // failure for the current molecule.
        logP = Double.NaN;
        warning = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        try {
            logP = calculate(mol);
            return true;
        } catch (CDKException | IllegalArgumentException e) {
            warning = "logP cannot be calculated: " + e.getMessage();
            return false;
        }
    }

    /** The logP of the last run. */
    public double getlogPTrue() {
        return logP;
    }

    public Object getResult(String type, int index) throws PluginException {
        if (index(type) < 0) {
            throw new PluginException("Unknown result type: " + type, PluginException.INPUT);
        }
        // The index argument is not used. The value is returned even when it is NaN, i.e. before a
        // successful run or after a failed one.
        return Double.valueOf(logP);
    }

    public String getWarningMessage() {
        return warning;
    }

    /**
     * A linear, case-insensitive search that returns -1 for an unknown name. A null name never
     * matches, so it also gives -1.
     */
    private static int index(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sum of the atom contributions of m (its fragments together), hydrogens included.
     */
    static double calculate(Molecule m) throws CDKException {
        IAtomContainer ac = toCdk(m);
        // Atom types are perceived first because the legacy aromaticity model relies on them.
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
        Aromaticity.cdkLegacy().apply(ac);
        // Implicit hydrogens become real atoms here, so the descriptor assigns them contributions
        // of their own.
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        DescriptorValue v = new JPlogPDescriptor().calculate(ac);
        // The descriptor reports failure inside the returned value rather than by throwing. It is
        // rethrown as a CDKException so that run turns it into a warning.
        if (v.getException() != null) {
            throw new CDKException(v.getException().getMessage(), v.getException());
        }
        return ((DoubleResult) v.getValue()).doubleValue();
    }

    /** The graph of m as a CDK molecule: elements, charges, hydrogens and bond orders. */
    private static IAtomContainer toCdk(Molecule m) throws CDKException {
        // Works on a copy so that dearomatizing never alters the caller's molecule. Dearomatizing
        // leaves only bond types that the switch below maps to an order.
        Molecule k = m.cloneMolecule();
        k.dearomatize();
        IChemObjectBuilder bld = SilentChemObjectBuilder.getInstance();
        IAtomContainer ac = bld.newAtomContainer();
        // Atoms are added in the index order of k, so CDK atom i is atom i of k. The bond loop
        // depends on this when it adds bonds by k.indexOf.
        IAtom[] atoms = new IAtom[k.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = k.getAtom(i);
            // Atomic numbers outside 1..118 have no entry for Elements.ofNumber. They stop the
            // conversion with a CDKException, which run reports as a warning.
            if (a.getAtno() < 1 || a.getAtno() > 118) {
                throw new CDKException("Not an element: " + a.getSymbol());
            }
            atoms[i] = bld.newAtom();
            atoms[i].setAtomicNumber(a.getAtno());
            atoms[i].setSymbol(Elements.ofNumber(a.getAtno()).symbol());
            atoms[i].setFormalCharge(a.getCharge());
            // The implicit hydrogen count is carried over so that the hydrogens can be made
            // explicit later.
            atoms[i].setImplicitHydrogenCount(a.getImplicitHcount());
            ac.addAtom(atoms[i]);
        }
        for (int i = 0; i < k.getBondCount(); i++) {
            MolBond b = k.getBond(i);
            IBond.Order order;
            switch (b.getType()) {
            case MolBond.SINGLE:
                order = IBond.Order.SINGLE;
                break;
            case MolBond.DOUBLE:
                order = IBond.Order.DOUBLE;
                break;
            case MolBond.TRIPLE:
                order = IBond.Order.TRIPLE;
                break;
            default:
                // Any bond type other than single, double or triple aborts the conversion rather
                // than guessing an order.
                throw new CDKException("Bond type " + b.getType() + " has no single order");
            }
            // The atom positions in k serve directly as indices into ac; this is valid because
            // both hold the atoms in the same order.
            ac.addBond(k.indexOf(b.getAtom1()), k.indexOf(b.getAtom2()), order);
        }
        return ac;
    }
}
