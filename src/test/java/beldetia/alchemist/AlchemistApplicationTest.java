/*
 * Runs the Alchemist desktop shell in real Swing windows, and both tests are skipped when no
 * display is available. The first test starts the application through main and finds its frame by
 * title. It opens both menus so their items exist, then opens and closes the license manager,
 * checking that the application is disabled only while the manager is shown. The second test
 * closes the new-document prompt of a changed document and checks that the changed flag survives.
 */
package beldetia.alchemist;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.alchemist.utils.AlchemistApplicationLicenseHandlerInnerDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class AlchemistApplicationTest {

    /**
     * Returns the first item whose text matches, or null; getItem gives null for entries that are
     * not menu items, such as separators, so those are skipped before their text is read.
     */
    private static JMenuItem item(JMenu menu, String text) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    void shellOpensWithItsMenus() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        AlchemistApplication.main(new String[0]);
        JFrame frame = null;
        // Every visible JFrame whose title starts with Alchemist matches; when several do, the
        // last one in the array is kept.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame && f.getTitle().startsWith("Alchemist")) {
                frame = (JFrame) f;
            }
        }
        assertNotNull(frame);
        try {
            JMenuBar bar = frame.getJMenuBar();
            assertEquals("File", bar.getMenu(0).getText());
            assertEquals("Help", bar.getMenu(1).getText());
            // the menus fill their items when they are opened
            SwingUtilities.invokeAndWait(() -> {
                for (int i = 0; i < 2; i++) {
                    bar.getMenu(i).setSelected(true);
                    bar.getMenu(i).setSelected(false);
                }
            });
            assertNotNull(item(bar.getMenu(0), "Open..."));
            assertNotNull(item(bar.getMenu(0), "Exit"));
            // the license manager opens as an inner dialog of the application
            JMenuItem lic = item(bar.getMenu(1), "License Manager...");
            // The click runs on the event thread and finishes before the content pane is searched
            // for the dialog.
            SwingUtilities.invokeAndWait(lic::doClick);
            AlchemistApplicationLicenseHandlerInnerDialog dlg =
                    (AlchemistApplicationLicenseHandlerInnerDialog) find(frame.getContentPane());
            assertNotNull(dlg);
            AlchemistApplication app = dlg.getApplication();
            assertSame(frame, app.getApplicationFrame());
            assertTrue(app.isDisabled());
            // the default configurer handed the application to its actions
            assertSame(app, app.guiModule.getActions().getAction("openDocument")
                    .getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE));
            // its close action gives the content back
            SwingUtilities.invokeAndWait(() -> app.LICENSE_MANAGER_CLOSE_ACTION.actionPerformed(null));
            assertFalse(app.isDisabled());
        } finally {
            // Disposing in finally closes the frame even when an assertion above fails.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void closingTheSavePromptKeepsTheChangedDocument() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // A one-element array lets the lambda that runs on the event thread hand the application
        // back to this thread.
        AlchemistApplication[] app = new AlchemistApplication[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new AlchemistApplication("Prompt");
            app[0].setDocumentChanged(true);
        });
        AlchemistApplication.NewDocumentAction action = new AlchemistApplication.NewDocumentAction();
        action.putValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE, app[0]);
        // invokeLater returns at once, which leaves this thread free to poll for the prompt window
        // that the action opens.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        java.awt.Window prompt = null;
        // Polls at most 100 times with 100 ms sleeps, so the prompt has about ten seconds to
        // appear.
        for (int i = 0; i < 100 && prompt == null; i++) {
            Thread.sleep(100);
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isVisible() && w instanceof java.awt.Dialog
                        && "Create New Document".equals(((java.awt.Dialog) w).getTitle())) {
                    prompt = w;
                }
            }
        }
        assertNotNull(prompt);
        java.awt.Window p = prompt;
        // WINDOW_CLOSING imitates the window's close box rather than any of the prompt's buttons.
        SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new java.awt.event.WindowEvent(p, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(app[0].isDocumentChanged());
            app[0].getApplicationFrame().dispose();
        });
    }

    /**
     * Searches depth-first and returns the first license dialog met in component order, or null if
     * the tree holds none.
     */
    private static java.awt.Component find(java.awt.Container c) {
        for (java.awt.Component ch : c.getComponents()) {
            if (ch instanceof AlchemistApplicationLicenseHandlerInnerDialog) {
                return ch;
            }
            if (ch instanceof java.awt.Container) {
                java.awt.Component r = find((java.awt.Container) ch);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
