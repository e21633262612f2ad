/*
 * Checks the molecule preview accessory of a file chooser inside a real Swing tree. It selects a
 * three-record SDfile and waits for the "1/3" counter, then clicks the label after the counter to
 * step to record two. It then checks the molPosition events and that the view paints ink. Finally
 * it selects a non-molecule file and waits for the no-preview label. Labels are searched for by
 * polling, because the preview updates only after the selection.
 */
package beldetia.marvin.common.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.view.MDocStorageTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The molecule preview of a file chooser shows and steps through the records of the chosen file. */
class MoleculeViewAccessoryTest {

    @TempDir
    Path dir;

    @Test
    void previewShowsTheRecordsOfTheChosenFile() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Writes an SDfile with three records into the temporary directory.
        File sdf = MDocStorageTest.sdf(dir, 3);
        File txt = Files.writeString(dir.resolve("no.mol"), "not a molecule\n").toFile();
        // One-element arrays let the lambdas, which run on the event thread, hand objects back to
        // the test thread.
        JFileChooser[] fc = new JFileChooser[1];
        MoleculeViewAccessory[] acc = new MoleculeViewAccessory[1];
        List<Object> positions = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            fc[0] = new JFileChooser(dir.toFile());
            acc[0] = new MoleculeViewAccessory(fc[0]);
            // Collects each new molPosition value in the order the events arrive.
            acc[0].addPropertyChangeListener("molPosition", e -> positions.add(e.getNewValue()));
            fc[0].setAccessory(acc[0]);
            fc[0].setSelectedFile(sdf);
        });
        // The counter shows the record number (index + 1) over the record count.
        JLabel count = waitForLabel(acc[0], "1/3");
        SwingUtilities.invokeAndWait(() -> {
            // the "next" arrow is the label after the counter
            Container row = count.getParent();
            // This relies on the "next" label sitting in the same container as the counter,
            // directly after it.
            JLabel next = (JLabel) row.getComponent(indexOf(row, count) + 1);
            // A synthetic single click at (2, 2), dispatched straight to the label's mouse
            // listeners.
            next.dispatchEvent(new MouseEvent(next, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
        });
        waitForLabel(acc[0], "2/3");
        assertEquals(List.of(0, 1), positions); // -1 -> 0 on loading, then the step
        SwingUtilities.invokeAndWait(() -> {
            // The molecule view is the first child of the counter row's parent.
            JComponent view = (JComponent) count.getParent().getParent().getComponent(0);
            view.setSize(100, 100);
            BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            // Paints into an offscreen image and counts the pixels that are not pure white; more
            // than 10 such pixels shows that a molecule was drawn.
            view.paint(img.getGraphics());
            int ink = 0;
            for (int x = 0; x < 100; ++x) {
                for (int y = 0; y < 100; ++y) {
                    // The 0xffffff mask drops the alpha byte before the comparison with white.
                    ink += (img.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
                }
            }
            assertTrue(ink > 10, "ink " + ink);
            fc[0].setSelectedFile(txt);
        });
        // For a file that cannot be read as molecules, the counter is replaced by this HTML label.
        waitForLabel(acc[0], "<html>No preview<br>available");
    }

    /**
     * Returns the position of x among the direct children of c, or -1 if x is not among them.
     */
    private static int indexOf(Container c, Component x) {
        for (int i = 0; i < c.getComponentCount(); ++i) {
            if (c.getComponent(i) == x) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls up to 100 times with a 50 ms pause, about 5 seconds in all, running the search on the
     * event thread each time. The return after fail is never reached, because fail throws.
     */
    private static JLabel waitForLabel(Container root, String text) throws Exception {
        for (int t = 0; t < 100; ++t) {
            JLabel[] found = new JLabel[1];
            SwingUtilities.invokeAndWait(() -> found[0] = find(root, text));
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(50);
        }
        fail("no visible label " + text);
        return null;
    }

    /**
     * Depth-first search for a visible label with exactly this text. An invisible container is
     * skipped together with all its children.
     */
    private static JLabel find(Container c, String text) {
        for (Component x : c.getComponents()) {
            if (x instanceof JLabel && text.equals(((JLabel) x).getText()) && x.isVisible()) {
                return (JLabel) x;
            }
            if (x instanceof Container && x.isVisible()) {
                JLabel l = find((Container) x, text);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
