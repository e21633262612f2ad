/*
 * Opens and hides an MD settings panel built from default settings, checking visibility each way,
 * and is skipped when no display exists.
 */
package beldetia.marvin.modelling.newmd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/** The MD settings window opens (needs a display, e.g. Xvfb; skipped when headless). */
class MDSettingsPanelTest {

    @Test
    void settingsWindowOpensAndCloses() {
        // assumeFalse aborts the test as skipped instead of failing it.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        MDSettingsPanel panel = new MDSettingsPanel(new MDSettings());
        panel.setVisible(true);
        assertTrue(panel.isVisible());
        panel.setVisible(false);
        assertFalse(panel.isVisible());
    }
}
