package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

/**
 * Base of the calculator plugins. A run goes: {@link #setParameters(Properties)},
 * {@link #checkMolecule(Molecule)}, {@link #setMolecule(Molecule)} (which checks the license of
 * {@link #getProductName()} before taking the input), {@link #run()}, then the results by type.
 */
public abstract class CalculatorPlugin implements Licensable {

    /** Result domain of molecule-wide results. */
    public static final int MOLECULE = 0;

    /** Result domain of per-atom results (bit 1). */
    public static final int ATOM = 1;

    /** The pH parameter ("ph"), NaN when the plugin is not pH dependent or none was set. */
    protected double pH = Double.NaN;

    private String licenseEnvironment = "";

    private MProgressMonitor progressMonitor;

    /**
     * Creates a plugin by class name. The class is loaded from the given JAR when a path is
     * given, otherwise from the class path.
     *
     * @param className fully qualified name of a CalculatorPlugin subclass
     * @param jarPath JAR file holding the class, or null/empty
     */
    public static CalculatorPlugin create(String className, String jarPath) throws PluginException {
        try {
            Class<?> cl;
            if (jarPath == null || jarPath.length() == 0) {
                cl = Class.forName(className);
            } else {
                // A relative path resolves against the working directory.
                URL url = new File(jarPath).toURI().toURL();
                ClassLoader parent = CalculatorPlugin.class.getClassLoader();
                // The parent loader makes CalculatorPlugin in the JAR resolve to this same class.
                // Without it, the isAssignableFrom check and the cast below would fail.
                cl = Class.forName(className, true, new URLClassLoader(new URL[] {url}, parent));
            }
            // Checked before instantiating, so a wrong class name gives a clear message and no
            // constructor of it runs.
            if (!CalculatorPlugin.class.isAssignableFrom(cl)) {
                throw new PluginException(className + " is not a calculator plugin.");
            }
            // Needs an accessible no-argument constructor. Otherwise the reflective exception is
            // wrapped below.
            return (CalculatorPlugin) cl.getDeclaredConstructor().newInstance();
        } catch (PluginException e) {
            // Rethrown unchanged so the catch below does not wrap its own message.
            throw e;
        } catch (Exception | LinkageError e) {
            throw new PluginException("Cannot create plugin " + className
                + (jarPath != null && jarPath.length() != 0 ? " from " + jarPath : "") + ": " + e, e);
        }
    }

    /**
     * Returns the license product name checked before a molecule is taken.
     */
    public abstract String getProductName();

    /**
     * Returns the result types; the first one is the default result.
     */
    public abstract Object[] getResultTypes();

    /**
     * Runs the calculation on the input molecule.
     *
     * @return false if the calculation failed with a warning (see {@link #getWarningMessage()})
     */
    public abstract boolean run() throws PluginException;

    /**
     * Takes the input molecule; called after the license check.
     */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    /**
     * Throws LicenseException unless the plugin's product is licensed for the caller or the
     * license environment.
     */
    protected void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    /**
     * Sets the input molecule, after checking the license.
     *
     * @throws beldetia.license.LicenseException if the plugin is not licensed
     */
    public void setMolecule(Molecule mol) throws PluginException {
        // The check comes first, so an unlicensed plugin never receives input. LicenseException is
        // unchecked and passes through without being wrapped in PluginException.
        checkLicense();
        setInputMolecule(mol);
    }

    /**
     * Brings the molecule to the form the calculations expect: aromatic rings with aromatic
     * bonds.
     */
    public void standardize(Molecule mol) {
        mol.aromatize();
    }

    /**
     * Refuses input the plugin cannot calculate: no molecule, or a reaction.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.", PluginException.INPUT);
        }
        if (mol.isReaction()) {
            throw new PluginException("Reactions are not supported by " + getProductName() + ".",
                PluginException.INPUT);
        }
    }

    /**
     * Sets the parameters. The base class reads the common "ph" parameter.
     */
    public void setParameters(Properties params) throws PluginException {
        // params must not be null. Without a "ph" key the previous pH stays, and "NaN" is parsed
        // and makes the plugin pH-independent again.
        String ph = params.getProperty("ph");
        if (ph != null) {
            try {
                pH = Double.parseDouble(ph);
            } catch (NumberFormatException e) {
                throw new PluginException("Invalid pH: " + ph, PluginException.INPUT);
            }
        }
    }

    /**
     * Returns the pH of the calculation, NaN if it does not depend on pH.
     */
    public double getpH() {
        return pH;
    }

    /**
     * Returns true if the plugin calculates a multi-fragment molecule as a whole; otherwise
     * per-atom results are calculated fragment by fragment.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * Returns the domain of the default (first) result type.
     */
    public int getResultDomain() {
        // getResultTypes must return at least one type, or this throws
        // ArrayIndexOutOfBoundsException.
        return getResultDomain(String.valueOf(getResultTypes()[0]));
    }

    /**
     * Returns the domain ({@link #MOLECULE} or {@link #ATOM}) of a result type. The base class
     * has molecule results only.
     */
    public int getResultDomain(String type) {
        return MOLECULE;
    }

    /**
     * Returns a result. The base class serves plugins whose results are the result molecule:
     * every known type gives {@link #getResultMolecule()}, whatever the index.
     */
    public Object getResult(String type, int index) throws PluginException {
        for (Object t : getResultTypes()) {
            if (t.toString().equalsIgnoreCase(type)) {
                // Type names match ignoring case. The index is not used.
                return getResultMolecule();
            }
        }
        throw new PluginException("Unknown result type: " + type, PluginException.INPUT);
    }

    /**
     * Returns a result for a textual argument. The base class takes a single atom index.
     */
    public Object getResult(String type, String arg) throws PluginException {
        try {
            // Surrounding whitespace is trimmed. A null arg throws NullPointerException, not
            // PluginException.
            return getResult(type, Integer.parseInt(arg.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid result argument for " + type + ": " + arg,
                PluginException.INPUT);
        }
    }

    /**
     * Returns the result molecule of the last run.
     */
    public Molecule getResultMolecule() throws PluginException {
        throw new PluginException(getProductName() + " has no result molecule.", PluginException.INPUT);
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Returns the progress monitor set for the runs, or null.
     */
    protected MProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    /**
     * Returns the warning of the last run, or null if there was none.
     */
    public String getWarningMessage() {
        return null;
    }
}
