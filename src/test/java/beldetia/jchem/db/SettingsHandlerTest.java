/*
 * Points user.home at a temporary directory, checks that settings start empty, then saves one
 * property through one handler and reads it back through a fresh one from a file under .beldetia.
 * The old user.home is restored in finally so later tests use the real one.
 */
package beldetia.jchem.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsHandlerTest {

    @Test
    void savedSettingsAreReadBackFromTheUsersSettingsFile(@TempDir Path home) throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertTrue(new SettingsHandler().getSettings().isEmpty());
            Properties p = new Properties();
            p.setProperty("connection.jdbcUrl", "jdbc:postgresql://localhost/x");
            new SettingsHandler().save(p);
            assertTrue(Files.exists(home.resolve(".beldetia").resolve(SettingsHandler.SETTINGS_FILE_NAME)));
            assertEquals(p, new SettingsHandler().getSettings());
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }
}
