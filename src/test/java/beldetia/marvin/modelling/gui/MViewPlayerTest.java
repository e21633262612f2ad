package beldetia.marvin.modelling.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/**
 * The molecule player settings window opens (needs a display, e.g. Xvfb, and the settings
 * bundle UserSettings.properties, without which UserSettings ends the JVM; skipped otherwise).
 */
class MViewPlayerTest {

    @Test
    void settingsWindowOpens() throws Exception {
        // The settings window is a Swing window and needs a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // Checked before any player is built, because UserSettings would end the JVM and the whole
        // test run with it.
        assumeTrue(getClass().getResource("/beldetia/marvin/common/UserSettings.properties") != null, "no settings bundle");
        MViewPlayer player = new MViewPlayer(null);
        MViewSettings settings = player.showSettings();
        assertTrue(settings.isVisible());
        assertEquals(1, player.sourceIteratorNames.size());
        player.setFps(12.5);
        // Compared exactly: the value set is the value read.
        assertEquals(12.5, player.getFps(), 0.0);
        assertFalse(player.next()); // no files: nothing to show
        settings.setVisible(false);
    }

    @Test
    void playsTheStructuresOfAMultiRecordFile(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        assumeTrue(getClass().getResource("/beldetia/marvin/common/UserSettings.properties") != null, "no settings bundle");
        String home = System.getProperty("user.home");
        // user.home is JVM-wide, so it is restored in finally.
        System.setProperty("user.home", dir.toString()); // the player saves its settings there on exit
        try {
            // The test expects three records, the last named "mol 2" with three atoms.
            String sdf = beldetia.marvin.view.MDocStorageTest.sdf(dir, 3).getPath();
            MViewPlayer player = new MViewPlayer(new String[] {sdf});
            // A short delay lets all three records play well within the wait below.
            player.setNextDelay(0.05);
            player.setAutoPlay(true);
            javax.swing.SwingUtilities.invokeAndWait(player::show); // shows the first, then plays on
            // Polls for at most 100 × 50 ms = 5 s.
            for (int t = 0; t < 100 && player.getShownCount() < 3; ++t) {
                Thread.sleep(50);
            }
            assertEquals(3, player.getShownCount());
            assertEquals("mol 2", player.getCurrentMolecule().getName());
            assertEquals(3, player.getCurrentMolecule().getAtomCount());
            assertFalse(player.next()); // the file is played to its end
            // Exit runs on the event thread and saves the settings into the temporary home folder.
            javax.swing.SwingUtilities.invokeAndWait(player::exit);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
