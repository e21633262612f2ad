package beldetia.jchem.cartridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The cartridge server's configuration (conf/jcart.properties).
 * The file is the one named by the system property {@link #CONFIG_FILE_PROPERTY}
 * (Bootstrapper passes it to the server process), else conf/jcart.properties under the
 * working directory. A missing file gives an empty configuration.
 * <p>
 * Keys read by the server: {@code jcserver.host} (default localhost), {@code jcserver.rmi.port}
 * (RMI registry port, default 1099), {@code jcserver.port} (port the services are exported on,
 * default 0 = any), {@code jcserver.admin.password}, {@code jcserver.maxmem},
 * {@code idx.threads.per.call}, {@code jcsearch.threads.per.call}, {@code idx.queue.capacity},
 * {@code jdbc.url}, {@code jdbc.driver}.
 */
public class JccConfig extends Properties {
    private static final long serialVersionUID = 1L;

    public static final String CONFIG_FILE_PROPERTY = "beldetia.jchem.cartridge.config.file";

    /**
     * Created lazily by getInstance and cleared by reset, both synchronized on the class.
     */
    private static JccConfig instance;

    private final File file;

    public JccConfig(File file) throws IOException {
        this.file = file;
        // A missing file or a directory leaves the properties empty, so every getter returns its
        // default.
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                load(in);
            } finally {
                in.close();
            }
        }
    }

    public static synchronized JccConfig getInstance() throws IOException {
        if (instance == null) {
            instance = new JccConfig(getConfigFile());
        }
        return instance;
    }

    /**
     * Forgets the loaded configuration; the next getInstance reads the file again.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public static File getConfigFile() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        // An empty property value counts as unset and falls back to conf/jcart.properties under
        // user.dir.
        if (path != null && path.length() > 0) {
            return new File(path);
        }
        return new File(new File(System.getProperty("user.dir"), "conf"), "jcart.properties");
    }

    public File getFile() {
        return file;
    }

    public long getLong(String key, long def) {
        String v = getProperty(key);
        // Blank values count as unset; other values are trimmed, and anything that is not a number
        // throws NumberFormatException.
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        return Long.parseLong(v.trim());
    }

    public int getInt(String key, int def) {
        // The narrowing cast wraps values beyond the int range instead of failing; for example,
        // 4294967297 gives 1.
        return (int) getLong(key, def);
    }

    public String getHost() {
        return getProperty("jcserver.host", "localhost");
    }

    public int getRmiRegistryPort() {
        return getInt("jcserver.rmi.port", 1099);
    }

    public int getExportPort() {
        return getInt("jcserver.port", 0);
    }

    /**
     * Threads one index operation uses; default the number of processors.
     */
    public int getIndexingThreadsPerCall() {
        return getInt("idx.threads.per.call", Runtime.getRuntime().availableProcessors());
    }

    /**
     * Threads one structure search uses; default the number of processors.
     */
    public int getJcSearchThreadsPerCall() {
        return getInt("jcsearch.threads.per.call", Runtime.getRuntime().availableProcessors());
    }

    public int getIndexQueueCapacity() {
        return getInt("idx.queue.capacity", 1000);
    }
}
