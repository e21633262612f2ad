package beldetia.marvin.modelling.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/**
 * Job: the molecule player settings window opens (needs a display, e.g. Xvfb, and the settings
 * bundle UserSettings.properties, without which UserSettings ends the JVM; skipped otherwise).
 */
class MViewPlayerTest {

    @Test
    void settingsWindowOpens() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        assumeTrue(getClass().getResource("/beldetia/marvin/common/UserSettings.properties") != null, "no settings bundle");
        MViewPlayer player = new MViewPlayer(null);
        MViewSettings settings = player.showSettings();
        assertTrue(settings.isVisible());
        assertEquals(1, player.sourceIteratorNames.size());
        player.setFps(12.5);
        assertEquals(12.5, player.getFps(), 0.0);
        assertFalse(player.next()); // no files: nothing to show
        settings.setVisible(false);
    }
}
