package beldetia.marvin.plugin;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.Locale;

/**
 * Shows the results of a calculator plugin: in MarvinSpace (3D) when
 * {@link #displayInMarvinSpace} is set and the subclass can make such a panel, else in a view
 * panel.
 */
public abstract class CalculatorPluginDisplay {

    /**
     * Whether results are shown in MarvinSpace; a subclass clears it when MarvinSpace is not
     * available.
     */
    protected boolean displayInMarvinSpace = false;

    /** The component the result display belongs to. */
    protected Component parent;

    private CalculatorPlugin plugin;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    /**
     * Returns the progress monitor for runs started from the given component.
     */
    public abstract MProgressMonitor getProgressMonitor(Component current);

    /**
     * Creates the MarvinSpace panel for the result molecules, or null.
     */
    protected abstract Component createSpacePanel(Molecule[] mols) throws PluginException;

    /**
     * Creates the view panel for the result molecules, or null if there are none.
     */
    protected abstract Component createViewPanel(Molecule[] mols) throws PluginException;

    /**
     * Creates a view panel showing the molecules in a grid of the given visible rows and columns,
     * cells of the given size, with labels placed by showName (0: none, 1: left, 2: top, 3: top,
     * superscripted).
     */
    protected abstract Component createViewPanel(Molecule[] mols, int rows, int cols, int size,
                                                 int showName);

    /**
     * Returns the component showing the result molecules: the MarvinSpace panel if
     * {@link #displayInMarvinSpace} is set and one can be made, else the view panel.
     */
    public Component getResultComponent(Molecule[] mols) throws PluginException {
        if (displayInMarvinSpace) {
            Component c = createSpacePanel(mols);
            // createSpacePanel clears the flag when it could only return an error pane
            if (c != null && displayInMarvinSpace) {
                return c;
            }
        }
        // Reached when the flag is off, when no space panel was made, or when making it cleared
        // the flag.
        return createViewPanel(mols);
    }

    /**
     * Returns the label text of a result molecule: its name and its properties as
     * "key: value" lines, or null if it has neither.
     */
    protected String getPropertyText(Molecule mol) {
        StringBuilder sb = new StringBuilder();
        String name = mol.getName();
        if (name != null && name.length() != 0) {
            sb.append(name);
        }
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            String value = mol.getProperty(key);
            // Keys without a value are left out of the text.
            if (value != null) {
                // Lines are separated by newlines, with none at the start or end.
                if (sb.length() != 0) {
                    sb.append('\n');
                }
                sb.append(key).append(": ").append(value);
            }
        }
        // Returns null rather than an empty string, so callers can tell that there is no label.
        return sb.length() != 0 ? sb.toString() : null;
    }

    /**
     * Appends the pH of the plugin to the label text if the calculation depends on pH; text may
     * be null.
     */
    protected String appendpHText(String text) {
        // With no plugin set, the text is treated as pH-independent and returned unchanged.
        double pH = plugin != null ? plugin.getpH() : Double.NaN;
        if (Double.isNaN(pH)) {
            return text;
        }
        // Locale.ENGLISH keeps the decimal point whatever the default locale is. For example, 7.4
        // gives "pH: 7.40".
        String phText = String.format(Locale.ENGLISH, "pH: %.2f", pH);
        // Null or empty text gives the pH line alone, with no leading newline.
        return text == null || text.length() == 0 ? phText : text + "\n" + phText;
    }
}
