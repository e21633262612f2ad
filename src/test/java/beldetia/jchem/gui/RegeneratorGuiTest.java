/*
 * Drives the Regenerator GUI action from a background thread and answers its modal dialogs from
 * the test thread. It then checks both the messages shown and the database result. Each test sets
 * up its own tables through a ConnectionHandler and drops them again at the end. The action runs
 * on its own thread because it blocks on modal dialogs. The test thread polls Window.getWindows()
 * every 50 ms for up to 60 seconds and clicks the expected buttons on the event thread. The GUI
 * tests are skipped in a headless environment.
 */
package beldetia.jchem.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;
import beldetia.util.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The regenerate action of the database GUI: it lists the structure tables,
 * asks which to regenerate and regenerates it.
 */
class RegeneratorGuiTest {

    /**
     * Name of the property table; the tests also drop the table with the "_CR" suffix next to it.
     */
    private static final String PROPS = "jcp_gui_test";
    /**
     * Name of the structure table; the tests also drop the table with the "_UL" suffix next to it.
     */
    private static final String T = "gui_regen_t";

    /**
     * Searches the component tree depth first and returns the first JButton whose text matches
     * exactly. It returns null when there is no match, so callers can fall back to another label.
     */
    private static JButton findButton(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && text.equals(((JButton) k).getText())) {
                return (JButton) k;
            }
            if (k instanceof Container) {
                JButton b = findButton((Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same depth-first search as findButton and returns the first JOptionPane found, or
     * null.
     */
    private static JOptionPane findPane(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JOptionPane) {
                return (JOptionPane) k;
            }
            if (k instanceof Container) {
                JOptionPane p = findPane((Container) k);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Test
    void regenerateActionRegeneratesTheChosenTable() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        ConnectionHandler ch = TestDatabase.connect();
        ch.setPropertyTable(PROPS);
        try (Statement st = ch.getConnection().createStatement()) {
            // Leftover tables from an earlier run are dropped first, so the create calls below
            // start from an empty schema.
            for (String t : new String[] {PROPS, PROPS + "_CR", T, T + "_UL"}) {
                st.execute("DROP TABLE IF EXISTS " + t);
            }
            DatabaseProperties.createPropertyTable(ch);
            TableSettings settings = new TableSettings();
            settings.tableName = T;
            // The returned name is kept because the transfer dialog must preselect exactly this
            // table.
            String name = settings.createTable(ch);
            UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, T, "");
            uh.setStructure("c1ccccc1");
            uh.execute();
            uh.close();
            // The formula of the one benzene row is overwritten, so only a real regeneration can
            // bring back "C6H6".
            st.executeUpdate("UPDATE " + T + " SET cd_formula = 'x'");

            JFrame frame = new JFrame();
            frame.setJMenuBar(new JMenuBar());
            List<String> messages = new ArrayList<String>();
            // The Regenerator runs on its own thread because it blocks on modal dialogs. This
            // thread has to stay free to find and answer them.
            Thread action = new Thread(new Regenerator(frame, ch, new Properties()));
            action.start();
            long end = System.currentTimeMillis() + 60000;
            while (action.isAlive() && System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    // Only dialogs that are showing are handled, so the main frame and dialogs
                    // that are already hidden are skipped.
                    if (!(w instanceof JDialog) || !w.isShowing()) {
                        continue;
                    }
                    if (w instanceof TransferDialog) {
                        TransferDialog td = (TransferDialog) w;
                        // Swing components are read and clicked on the event thread. invokeAndWait
                        // makes this thread wait until the click has been handled.
                        SwingUtilities.invokeAndWait(() -> {
                            assertEquals(name, td.tableBox.getSelectedItem());
                            td.dataBox.setSelected(true);
                            td.ctBox.setSelected(true);
                            td.okButton.doClick();
                        });
                        continue;
                    }
                    JOptionPane pane = findPane((JDialog) w);
                    // "Yes" is tried first for the confirmation and "OK" as a fallback for the
                    // final information message.
                    JButton b = findButton((JDialog) w, "Yes");
                    if (b == null) {
                        b = findButton((JDialog) w, "OK");
                    }
                    // A dialog is counted only once both its pane and a button are found. A dialog
                    // still being built is picked up again on a later poll.
                    if (pane != null && b != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeAndWait(b::doClick);
                    }
                }
                Thread.sleep(50);
            }
            // If the action thread is still alive, the 60 second limit ran out while a dialog was
            // waiting.
            assertFalse(action.isAlive());
            // There are exactly two messages: the confirmation that lists what will be
            // regenerated, and the success notice.
            assertEquals(2, messages.size(), messages.toString());
            assertTrue(messages.get(0).contains("1. JChem table data\n2. Chemical Terms"), messages.get(0));
            assertEquals("JChem tables have been regenerated successfully", messages.get(1));
            try (ResultSet rs = st.executeQuery("SELECT cd_formula FROM " + T)) {
                rs.next();
                assertEquals("C6H6", rs.getString(1));
            }
            frame.dispose();
        } finally {
            // The same tables are dropped again in any case, so later runs and other tests see a
            // clean schema.
            try (Statement st = ch.getConnection().createStatement()) {
                for (String t : new String[] {PROPS, PROPS + "_CR", T, T + "_UL"}) {
                    st.execute("DROP TABLE IF EXISTS " + t);
                }
            }
            ch.close();
        }
    }

    @Test
    void failedChemicalTermsLookupClosesTheProgressAndFreesTheFrame() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // This test uses its own property table name, so it does not touch the tables of the first
        // test.
        String props = "gui_regen_bad_props";
        ConnectionHandler ch = TestDatabase.connect();
        ch.setPropertyTable(props);
        try (Statement st = ch.getConnection().createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + props);
            // readable, but without the property columns, so the column lookup fails
            st.execute("CREATE TABLE " + props + " (x INT)");

            JFrame frame = new JFrame();
            frame.setJMenuBar(new JMenuBar());
            List<String> messages = new ArrayList<String>();
            // regenerateCTColumns is called directly with a table name only. The property table it
            // reads has just the column x, so the column lookup fails.
            Thread action = new Thread(() -> Regenerator.regenerateCTColumns(new String[] {T}, ch, frame));
            action.start();
            long end = System.currentTimeMillis() + 60000;
            while (action.isAlive() && System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    // Only dialogs titled "Error" are answered here; any other window is left
                    // alone.
                    if (!(w instanceof JDialog) || !w.isShowing() || !"Error".equals(((JDialog) w).getTitle())) {
                        continue;
                    }
                    JOptionPane pane = findPane((JDialog) w);
                    JButton b = findButton((JDialog) w, "OK");
                    if (pane != null && b != null) {
                        messages.add(String.valueOf(pane.getMessage()));
                        SwingUtilities.invokeAndWait(b::doClick);
                    }
                }
                Thread.sleep(50);
            }
            assertFalse(action.isAlive());
            // Exactly one error message is expected for the failed lookup.
            assertEquals(1, messages.size(), messages.toString());
            boolean progressOpen = false;
            for (Window w : Window.getWindows()) {
                // Any progress dialog still showing is disposed before the assertion, so a failing
                // run leaves no window on screen.
                if (w instanceof JDialog && w.isShowing() && "Progress...".equals(((JDialog) w).getTitle())) {
                    progressOpen = true;
                    SwingUtilities.invokeAndWait(w::dispose);
                }
            }
            assertFalse(progressOpen);
            // The frame must be enabled again after the failure.
            assertTrue(frame.isEnabled());
            frame.dispose();
        } finally {
            try (Statement st = ch.getConnection().createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + props);
            }
            ch.close();
        }
    }

}
