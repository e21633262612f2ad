package beldetia.marvin.beans;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Base of the JavaBeans panes of the applications (such as the sketcher pane).
 */
public abstract class MarvinPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The resource bundle of the given base name in the default locale.
     * @throws MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name) throws MissingResourceException {
        return ResourceBundle.getBundle(name, Locale.getDefault(), MarvinPane.class.getClassLoader());
    }
}
