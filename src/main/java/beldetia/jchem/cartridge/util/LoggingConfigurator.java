package beldetia.jchem.cartridge.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.LogManager;

/**
 * java.util.logging configuration class of the cartridge server
 * (-Djava.util.logging.config.class). Reads logging.properties from the directory of the
 * server configuration file when there is one; otherwise the JDK defaults stay.
 */
public class LoggingConfigurator {

    public LoggingConfigurator() throws IOException {
        // Uses the same lookup as JccConfig, so logging.properties sits next to jcart.properties.
        File dir = JccConfig.getConfigFile().getAbsoluteFile().getParentFile();
        File f = dir == null ? null : new File(dir, "logging.properties");
        if (f != null && f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                // readConfiguration replaces the whole current logging configuration, not only the
                // keys in the file.
                LogManager.getLogManager().readConfiguration(in);
            } finally {
                in.close();
            }
        }
    }
}
