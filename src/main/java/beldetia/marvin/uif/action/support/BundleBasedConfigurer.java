package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.resource.IconRepository;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Configures action properties from a resource bundle. For action <i>id</i> in the default
 * context the keys are <code>id.name</code> (label, '&amp;' marks the mnemonic),
 * <code>id.namePattern</code>, <code>id.tooltip</code>, <code>id.description</code>,
 * <code>id.accelerator</code> (KeyStroke text, e.g. "ctrl O"), <code>id.icon</code>,
 * <code>id.largeIcon</code> (icon resource paths) and <code>id.helpID</code>; in an appearance
 * context (menu, popup, toolbar, toolpopup) the same keys with <code>id.context.</code>
 * prefix override them. Missing keys leave the properties untouched.
 */
public class BundleBasedConfigurer implements PropertiesConfigurer {

    private final ResourceBundle bundle;

    public BundleBasedConfigurer(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public void configure(String actionId, String context, ActionProperties p) {
        // Without a bundle or an ID nothing is configured.
        if (bundle == null || actionId == null) {
            return;
        }
        // For example, ID "open" in context "menu" reads "open.menu.name". A null context reads
        // "open.name".
        String prefix = (context == null) ? actionId + "." : actionId + "." + context + ".";
        String s;
        if ((s = get(prefix + "name")) != null) {
            PropertiesUtil.configure(p, s);
        }
        if ((s = get(prefix + "namePattern")) != null) {
            p.setNamePattern(s);
        }
        if ((s = get(prefix + "tooltip")) != null) {
            p.setShortDescription(s);
        }
        if ((s = get(prefix + "description")) != null) {
            p.setLongDescription(s);
        }
        if ((s = get(prefix + "accelerator")) != null) {
            // Text that KeyStroke cannot parse yields null and leaves the accelerator unchanged.
            KeyStroke k = KeyStroke.getKeyStroke(s);
            if (k != null) {
                p.setAccelerator(k);
            }
        }
        if ((s = get(prefix + "icon")) != null) {
            p.setSmallIcon(IconRepository.getIcon(s));
        }
        if ((s = get(prefix + "largeIcon")) != null) {
            p.setLargeIcon(IconRepository.getIcon(s));
        }
        if ((s = get(prefix + "helpID")) != null) {
            p.setHelpID(s);
        }
    }

    private String get(String key) {
        try {
            // Only a missing key counts as absent. A non-string value still throws
            // ClassCastException.
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}
