package beldetia.descriptors;

import beldetia.struc.Molecule;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Base class of the molecular descriptors (fingerprints and other vectors
 * computed from a structure). A descriptor holds its value and its
 * {@link MDParameters}; it is generated from a molecule and compared with
 * another descriptor of the same kind by dissimilarity metrics.
 */
public abstract class MolecularDescriptor implements Cloneable {

    /** The parameters. */
    protected MDParameters params = null;

    public MolecularDescriptor() {
    }

    /**
     * @param params the parameters
     */
    public MolecularDescriptor(MDParameters params) {
        this.params = params;
    }

    /**
     * Makes a descriptor of the given class with its default parameters.
     * @param className the class name (a simple name is looked up in this
     * package)
     * @return the descriptor
     * @throws MDParametersException if there is no such descriptor
     */
    public static MolecularDescriptor newInstance(String className) {
        // A name without a dot is taken as a class of this package, so "Foo" loads
        // beldetia.descriptors.Foo. A dotted name is used as it is.
        String cn = className.indexOf('.') < 0 ? "beldetia.descriptors." + className : className;
        try {
            // The class needs an accessible no-argument constructor. A missing class, a missing or
            // inaccessible constructor, or an exception thrown by the constructor all end up as
            // ReflectiveOperationException.
            return (MolecularDescriptor) Class.forName(cn).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MDParametersException("Unknown molecular descriptor: " + className, e);
        } catch (ClassCastException e) {
            throw new MDParametersException("Not a molecular descriptor: " + className, e);
        }
    }

    /**
     * Makes a descriptor from its XML configuration: the root element
     * <code>NameConfiguration</code> names the descriptor class
     * <code>Name</code> of this package.
     * @param xml the configuration
     * @return the descriptor with these parameters
     */
    public static MolecularDescriptor newInstanceFromXML(String xml) {
        Document doc;
        try {
            doc = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new MDParametersException("Invalid descriptor configuration: " + e.getMessage(), e);
        }
        String root = doc.getRootElement().getName();
        // A root named just "Configuration" is rejected, since it would leave an empty class name.
        if (!root.endsWith("Configuration") || root.length() == "Configuration".length()) {
            throw new MDParametersException("Unknown descriptor configuration: " + root);
        }
        // Example: root "FooConfiguration" loses its last 13 characters and loads
        // beldetia.descriptors.Foo.
        MolecularDescriptor md = newInstance(root.substring(0, root.length() - "Configuration".length()));
        // The subclass receives the whole XML text and parses it again.
        md.setParameters(xml);
        return md;
    }

    public MDParameters getParameters() {
        return params;
    }

    /**
     * @param parameters the new parameters
     */
    public void setParameters(MDParameters parameters) throws MDParametersException {
        params = parameters;
    }

    /**
     * Sets the parameters from their XML text.
     * @param parameters the configuration
     */
    public abstract void setParameters(String parameters) throws MDParametersException;

    /** @return the name of the descriptor */
    public abstract String getName();

    /** @return the short name of the descriptor */
    public abstract String getShortName();

    /** @return the class name of the parameters */
    public abstract String getParametersClassName();

    /** Clears the value. */
    public abstract void clear();

    /**
     * Computes the value of the molecule.
     * @return texts of the result, if any
     */
    public abstract String[] generate(Molecule m) throws MDGeneratorException;

    /** @return the value as bytes */
    public abstract byte[] toData();

    /** @param data the value as given by {@link #toData()} */
    public abstract void fromData(byte[] data);

    /** @return the names of the dissimilarity metrics */
    public abstract String[] getDissimilarityMetrics();

    /** @return the default thresholds of the metrics */
    public abstract float[] getDefaultDissimilarityMetricThresholds();

    /** @return the index of the default metric */
    public abstract int getDefaultMetricIndex();

    /** @return the default threshold of a metric */
    public abstract float getDefaultThreshold(int metricIndex);

    /** @return the dissimilarity by the current metric of the parameters */
    public abstract float getDissimilarity(MolecularDescriptor other);

    /** @return the dissimilarity by the given parametrized metric */
    public abstract float getDissimilarity(MolecularDescriptor other, int metricIndex);

    @Override
    public MolecularDescriptor clone() {
        try {
            // This is a shallow copy, so the clone refers to the same params object.
            return (MolecularDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot be reached, because this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
