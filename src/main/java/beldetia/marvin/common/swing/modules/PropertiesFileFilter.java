package beldetia.marvin.common.swing.modules;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of property files (journal styles): accepts directories and files
 * ending in ".properties".
 */
public class PropertiesFileFilter extends FileFilter {

    public boolean accept(File f) {
        // English locale lowercasing keeps the match independent of the default locale; under a
        // Turkish locale "PROPERTIES" would not lower to "properties".
        return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".properties");
    }

    public String getDescription() {
        return "Properties files (*.properties)";
    }
}
