package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's stored settings of the database tools (connection.jdbcUrl,
 * connection.jdbcDriver, connection.login, connection.password and the
 * options of the command line tools), kept in a properties file in the
 * user's settings directory.
 */
public class SettingsHandler {

    /** The name of the settings file in the user's settings directory. */
    public static final String SETTINGS_FILE_NAME = "jchem.properties";

    private final File file;

    /**
     * Uses the settings file of the user.
     */
    public SettingsHandler() {
        this.file = DotfileUtil.getDotFile(SETTINGS_FILE_NAME);
    }

    /**
     * @return the settings; empty when nothing was saved yet
     * @throws IOException if the settings file cannot be read
     */
    public Properties getSettings() throws IOException {
        Properties settings = new Properties();
        // A missing file is not an error. The first run gets empty Properties, so callers need no
        // separate "never saved" case.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * Stores the settings, replacing the saved ones.
     *
     * @param settings the settings
     * @throws IOException if the settings file cannot be written
     */
    public void save(Properties settings) throws IOException {
        File parent = file.getParentFile();
        // FileOutputStream does not create missing directories, so the parent is made first. A
        // null parent means the path has no directory part, and nothing is created.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // FileOutputStream truncates the existing file, so keys missing from settings are dropped
        // rather than merged with the saved ones.
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, "Database settings");
        }
    }
}
