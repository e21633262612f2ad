package beldetia.marvin.calculations;

import beldetia.enumeration.CombinationEnumerator;
import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Enumerates the specific structures of a generic (Markush) structure: R-groups, link nodes,
 * repeating units and position variation bonds (atom and bond lists too with the "lists"
 * parameter). {@link #run()} prepares the enumeration; the structures are then taken one by one
 * with {@link #getNextStructure()}, or as the "markush" result (the structures of the run, up to
 * the maximum count). Parameters: "max" (structure count, 0 = all), "random" ("true": random
 * enumeration), "lists" ("true": enumerate atom and bond lists), "homology".
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {
    /**
     * Atom and bond lists are not in the default set; run() adds them only when "lists" is true.
     */
    private static final int DEFAULT_FEATURES = EnumeratorFactory.RGROUPS
        | EnumeratorFactory.LINK_NODES | EnumeratorFactory.REPEATING_UNITS
        | EnumeratorFactory.POSITION_VARIATION;

    private Molecule mol = null;
    private MolEnumerator enumerator = null;
    private MolFilter filter = null;
    private boolean enumHomology = false;
    private boolean random = false;
    private boolean lists = false;
    private int maxCount = 0;
    private int given = 0;
    private String licenseEnvironment = "";

    public String getProductName() {
        return "Markush Enumeration Plugin";
    }

    public Object[] getResultTypes() {
        return new Object[] {"markush"};
    }

    /** Sets the licence environment, which the enumeration runs in as well. */
    public void setLicenseEnvironment(String env) {
        super.setLicenseEnvironment(env);
        licenseEnvironment = env;
    }

    /** Enumerate homology groups too. */
    public void setEnumerateHomology(boolean b) {
        enumHomology = b;
    }

    /** Keeps only the structures the filter accepts (null: all). */
    public void setFilter(MolFilter f) {
        filter = f;
    }

    /** Gives at most this many structures (0 or less: all). */
    public void setMaxStructureCount(int n) {
        maxCount = n;
    }

    /** Random enumeration (with a maximum count). */
    public void setRandomEnumeration(boolean b) {
        random = b;
    }

    public void setParameters(Properties params) throws PluginException {
        super.setParameters(params);
        try {
            String s = params.getProperty("max");
            if (s != null) {
                // A "max" value that is not an integer fails with an input error. An absent
                // "random", "lists" or "homology" keeps the current setting, and any value other
                // than "true" (in any case) gives false.
                maxCount = Integer.parseInt(s.trim());
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid maximum structure count: " + params.getProperty("max"),
                PluginException.INPUT);
        }
        random = Boolean.parseBoolean(params.getProperty("random", String.valueOf(random)));
        lists = Boolean.parseBoolean(params.getProperty("lists", String.valueOf(lists)));
        enumHomology = Boolean.parseBoolean(params.getProperty("homology", String.valueOf(enumHomology)));
    }

    protected void setInputMolecule(Molecule m) {
        mol = m;
        // Dropped so that getNextStructure fails until run() prepares an enumeration of the new
        // molecule.
        enumerator = null;
    }

    public boolean run() throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        int features = DEFAULT_FEATURES;
        if (lists) {
            features |= EnumeratorFactory.ATOM_LISTS | EnumeratorFactory.BOND_LISTS;
        }
        EnumeratorFactory f = new EnumeratorFactory(features);
        f.setRandom(random);
        // A new enumerator is made on every run, so the licence environment and homology setting
        // are passed to it here each time.
        enumerator = f.createEnumerator(mol.cloneMolecule());
        enumerator.setLicenseEnvironment(licenseEnvironment);
        enumerator.setEnumerateHomology(enumHomology);
        if (random) {
            // Random enumeration needs a count. With maxCount 0 or less ("all"), only one random
            // structure is asked for.
            enumerator.setNumberOfRandomEnumeratesToGenerate(maxCount > 0 ? maxCount : 1);
        }
        // A combination enumerator takes the filter itself. For other enumerators the filter is
        // applied in getNextStructure.
        if (filter != null && enumerator instanceof CombinationEnumerator) {
            ((CombinationEnumerator) enumerator).setFilter(filter);
        }
        // Counts the structures given since this run, so the maximum count applies per run.
        given = 0;
        return true;
    }

    /**
     * Gives the next structure, or null when there are no more (or the maximum count is reached).
     */
    public Molecule getNextStructure() throws PluginException {
        if (enumerator == null) {
            throw new PluginException("The enumeration was not run.", PluginException.INPUT);
        }
        // With maxCount 0 or less there is no limit. Null and rejected structures are skipped
        // without counting toward the limit.
        while ((maxCount <= 0 || given < maxCount) && enumerator.hasMoreElements()) {
            Molecule m = (Molecule) enumerator.nextElement();
            // The filter is tested here only when the enumerator did not take it in run().
            if (m != null && (filter == null || enumerator instanceof CombinationEnumerator
                    || filter.accept(m))) {
                given++;
                return m;
            }
        }
        return null;
    }

    /** The structures of the run (up to the maximum count), as the "markush" result. */
    public Object getResult(String type, int index) throws PluginException {
        if (!"markush".equalsIgnoreCase(type)) {
            return super.getResult(type, index);
        }
        // Starts a fresh enumeration, so structures already taken with getNextStructure do not
        // shorten this result.
        run();
        List<Molecule> l = new ArrayList<Molecule>();
        for (Molecule m = getNextStructure(); m != null; m = getNextStructure()) {
            l.add(m);
        }
        return l.toArray(new Molecule[l.size()]);
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }
}
