package beldetia.marvin.beans;

import beldetia.marvin.common.swing.MolPanel;

import java.awt.Color;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base of the JavaBeans panes of the applications (such as the sketcher pane): a pane around
 * a molecule panel, with the display properties common to the panes.
 */
public abstract class MarvinPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The resource bundle of the given base name in the default locale.
     * @throws MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name) throws MissingResourceException {
        // The bundle is looked up through this library's class loader rather than the caller's, in
        // the locale that is the default at call time.
        return ResourceBundle.getBundle(name, Locale.getDefault(), MarvinPane.class.getClassLoader());
    }

    /** The molecule panel this pane shows. */
    public abstract MolPanel getMolPanel();

    public Color getMolbg() {
        // The display properties delegate to getMolPanel, so a subclass must return a non-null
        // panel before any of them is used.
        return getMolPanel().getMolbg();
    }

    public void setMolbg(Color c) {
        getMolPanel().setMolbg(c);
    }

    public String getImplicitH() {
        return getMolPanel().getImplicitH();
    }

    public void setImplicitH(String s) {
        getMolPanel().setImplicitH(s);
    }

    public String getColorScheme() {
        return getMolPanel().getColorScheme();
    }

    public void setColorScheme(String s) {
        getMolPanel().setColorScheme(s);
    }

    public String getRendering() {
        return getMolPanel().getRendering();
    }

    public void setRendering(String s) {
        getMolPanel().setRendering(s);
    }
}
