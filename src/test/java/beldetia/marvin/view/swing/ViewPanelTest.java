/*
 * Drives a ViewPanel on the Swing event thread through loading, display, saving, pasting, group
 * expansion, bond regeneration, animation and conformer selection, and skips every test when no
 * display is available. Most tests build their panel with panel(rows, cols), whose properties set
 * the grid shape, and check results through the panel's view handler and canvases. Work that
 * touches Swing goes through edt, which blocks until the event thread has run it, so state read
 * afterwards on the test thread is settled. Records filled in by a background fetch are waited for
 * with waitForCells or a similar polling loop, each bounded at about five seconds.
 */
package beldetia.marvin.view.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolImporter;
import beldetia.marvin.view.MDocStorageTest;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewPanelTest {

    @TempDir
    Path dir;

    @BeforeEach
    void display() {
        // An assumption rather than an assertion, so on a headless JVM each test is reported as
        // skipped instead of failing when a frame or canvas is created.
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    /** Runs r on the event thread and waits. */
    static void edt(Runnable r) throws Exception {
        // Every caller is on the test thread, as invokeAndWait must not be called from the event
        // thread itself; anything thrown inside r, assertion errors included, comes back wrapped
        // and still fails the test.
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits until the background fetch has put documents into the visible cells. */
    static void waitForCells(ViewPanel vp, int n) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, before failing; the canvases are
        // read on the event thread because they are Swing components, and the count goes through a
        // one-element array because a lambda cannot assign a local.
        for (int t = 0; t < 100; ++t) {
            int[] have = new int[1];
            edt(() -> {
                for (int i = 0; i < n; ++i) {
                    if (vp.getViewHandler().getCanvas(i).getDocument() != null) {
                        have[0]++;
                    }
                }
            });
            if (have[0] == n) {
                return;
            }
            Thread.sleep(50);
        }
        fail("cells not filled");
    }

    static ViewPanel panel(int rows, int cols) {
        // The grid shape comes from the visibleRows and visibleCols properties; panel(2, 2), for
        // example, shows four cells, so a six-record file leaves two records off screen.
        ViewPanel vp = new ViewPanel(null, 2, null);
        Properties p = new Properties();
        p.put("visibleRows", "" + rows);
        p.put("visibleCols", "" + cols);
        vp.setProperties(p);
        return vp;
    }

    @Test
    void gridShowsMoleculesWithNamesAndFieldsThenSpreadsheet() throws Exception {
        // Six records in a 2 by 2 grid: four are visible at first and the last two only after
        // scrolling; the one-element arrays carry the panel and frame out of the event-thread
        // lambda.
        File sdf = MDocStorageTest.sdf(dir, 6);
        ViewPanel[] vp = new ViewPanel[1];
        JFrame[] f = new JFrame[1];
        edt(() -> {
            vp[0] = panel(2, 2);
            // Name, fields and the field selection are set before openFile, so the cells checked
            // below carry the name and the VAL field.
            CellFiller cf = vp[0].getViewHandler().getCellFiller();
            cf.setMolNameShown(true);
            cf.setFieldsShown(true);
            cf.setSelectedFields(new String[] {"VAL"});
            f[0] = new JFrame("view");
            f[0].add(vp[0]);
            f[0].setSize(500, 500);
            f[0].setVisible(true);
            try {
                // Checked exceptions cannot leave a Runnable, so they are rethrown unchecked and
                // surface through edt.
                vp[0].openFile(sdf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // Records arrive in the background, so the assertions wait until all four visible
            // canvases hold a document.
            waitForCells(vp[0], 4);
            GridViewHandler vh = (GridViewHandler) vp[0].getViewHandler();
            edt(() -> {
                assertEquals(4, vh.getCellCount());
                // The cell text is HTML, the field showing as a bold name followed by its value;
                // the text is also passed as the failure message.
                assertTrue(vh.getCellText(3).contains("mol 3"), vh.getCellText(3));
                assertTrue(vh.getCellText(3).contains("<b>VAL:</b> 3"), vh.getCellText(3));
                assertEquals(3, vp[0].getCanvas(2).getDocument().getPrimaryMolecule().getAtomCount());
            });
            // a screenshot of the grid
            BufferedImage img = new BufferedImage(500, 470, BufferedImage.TYPE_INT_RGB);
            edt(() -> {
                // Size and layout are forced by hand because paint is called directly rather than
                // by the frame, and the painted cells need their bounds.
                vp[0].setSize(new Dimension(500, 470));
                vp[0].doLayout();
                vp[0].validate();
                Graphics2D g = img.createGraphics();
                vp[0].paint(g);
                g.dispose();
            });
            // The file in the system temporary directory is only for a person to look at; the
            // check below uses the image in memory.
            ImageIO.write(img, "png", new File(System.getProperty("java.io.tmpdir"), "viewpanel-grid.png"));
            // More than 20 non-white pixels inside the first canvas means a molecule was drawn
            // there rather than an empty cell.
            assertTrue(inkIn(img, vp[0].getCanvas(0)) > 20);

            // scrolling shows the next rows, fetched in the background
            edt(() -> vh.setTopLeft(2));
            for (int t = 0; t < 100 && !textOf(vh, 3).contains("mol 5"); ++t) {
                Thread.sleep(50);
            }
            assertTrue(textOf(vh, 3).contains("mol 5"));

            // the spreadsheet layout: one record a row, the fields in columns
            edt(() -> {
                // The new layout takes effect through enqueueUpdate, and the view handler is
                // fetched again afterwards because the panel then holds a spreadsheet handler.
                vp[0].getTableSupport().getTableOptions().setViewHandlerType(ViewPanel.SPREADSHEET_VIEW);
                vp[0].getTableSupport().enqueueUpdate();
                vp[0].getViewHandler().setTopLeft(0);
            });
            SpreadsheetViewHandler sh = (SpreadsheetViewHandler) vp[0].getViewHandler();
            waitForCells(vp[0], 2);
            edt(() -> {
                // Only VAL is selected, so the spreadsheet shows a single field column.
                assertEquals(1, sh.getVisibleCols());
                assertArrayEquals(new String[] {"VAL"}, sh.getColumns());
                assertArrayEquals(new String[] {"2", "1"}, sh.getRowTexts(1));
                // and back to the grid with its columns
                vp[0].getTableSupport().getTableOptions().setViewHandlerType(ViewPanel.GRID_VIEW);
                vp[0].getTableSupport().enqueueUpdate();
                // Back in the grid the column count returns to the two set by the properties, so
                // the switch does not lose them.
                assertEquals(2, vp[0].getViewHandler().getVisibleCols());
            });
        } finally {
            // The frame is disposed even when an assertion fails, so windows do not pile up across
            // tests.
            edt(() -> f[0].dispose());
        }
    }

    /**
     * Reads the cell text on the event thread and hands it out through a one-element array, for
     * polling from the test thread.
     */
    private static String textOf(GridViewHandler vh, int v) throws Exception {
        String[] s = new String[1];
        edt(() -> s[0] = vh.getCellText(v));
        return s[0];
    }

    private static int inkIn(BufferedImage img, ViewCanvas c) {
        // Maps the canvas origin into the coordinates of its third ancestor and counts the pixels
        // of img inside the canvas bounds there that are not white, with the loops clamped to the
        // image edges.
        java.awt.Point p = SwingUtilities.convertPoint(c, 0, 0, c.getParent().getParent().getParent());
        int ink = 0;
        for (int x = Math.max(0, p.x); x < Math.min(img.getWidth(), p.x + c.getWidth()); ++x) {
            for (int y = Math.max(0, p.y); y < Math.min(img.getHeight(), p.y + c.getHeight()); ++y) {
                // The alpha byte is masked off on both sides, so only the RGB value decides
                // whether a pixel is white.
                if ((img.getRGB(x, y) & 0xffffff) != (Color.white.getRGB() & 0xffffff)) {
                    ink++;
                }
            }
        }
        return ink;
    }

    @Test
    void savesAllAndSelectedRecords() throws Exception {
        // Five records in a 1 by 3 grid; saving needs no frame, and saveRecords returns the number
        // of records written.
        File sdf = MDocStorageTest.sdf(dir, 5);
        ViewPanel[] vp = new ViewPanel[1];
        edt(() -> {
            vp[0] = panel(1, 3);
            try {
                vp[0].openFile(sdf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        File all = dir.resolve("all.sdf").toFile();
        assertEquals(5, vp[0].saveRecords(all, "sdf", false));
        MolImporter mi = new MolImporter(all.getPath());
        int n = 0;
        // Reading the file back until read returns null counts the records actually written, not
        // only what saveRecords reported.
        while (mi.read() != null) {
            ++n;
        }
        assertEquals(5, n);

        File one = dir.resolve("one.smi").toFile();
        // With the selected-only flag and nothing selected, nothing is written and the count is 0;
        // after cell 1 is selected one record is written, and its SMILES is CC.
        assertEquals(0, vp[0].saveRecords(one, "smiles", true));
        edt(() -> vp[0].setSelectedCellIndex(1));
        assertEquals(1, vp[0].saveRecords(one, "smiles", true));
        assertEquals("CC", new MolImporter(one.getPath()).read().toFormat("smiles"));
        // editing a record in the sketcher: SketchInViewTest
    }

    @Test
    void moleculesSetOneByOneLikeTheAlignmentDisplay() throws Exception {
        edt(() -> {
            ViewPanel vp = panel(1, 2);
            // The label for cell 1 is set before any molecule is there and survives the later
            // load; molLoaded puts the molecules at the given index, so an empty molecule fills
            // index 0 and ethanol index 1, two records in all.
            vp.setL(1, "second");
            vp.molLoaded(new Molecule[] {new Molecule()}, 0);
            try {
                vp.molLoaded(new Molecule[] {MolImporter.importMol("CCO")}, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            GridViewHandler vh = (GridViewHandler) vp.getViewHandler();
            assertEquals(2, vp.getMolCount());
            assertEquals("second", vh.getCellLabel(1));
            assertEquals(3, vp.getCanvas(1).getDocument().getPrimaryMolecule().getAtomCount());
        });
    }

    @Test
    void viewerWindowOpensFromTheSketcherWithItsDocument() throws Exception {
        Molecule two = MolImporter.importMol("CCO.c1ccccc1");
        edt(() -> {
            // The sketch holds ethanol and benzene as two fragments; setMarvinViewVisible opens a
            // viewer titled From sketch with the label frag, and the checks show each fragment
            // became its own record, the second with benzene's six atoms.
            beldetia.marvin.sketch.swing.SketchPanel sketch = new beldetia.marvin.sketch.swing.SketchPanel(null, null);
            sketch.setMol(two);
            sketch.setMarvinViewVisible(true, sketch.getDocument(0), "frag", "From sketch");
            JFrame w = null;
            // The window is found among all frames by title, keeping the last visible match.
            for (java.awt.Frame fr : java.awt.Frame.getFrames()) {
                if ("From sketch".equals(fr.getTitle()) && fr.isVisible()) {
                    w = (JFrame) fr;
                }
            }
            assertNotNull(w);
            ViewPanel vp = (ViewPanel) w.getContentPane().getComponent(0);
            assertEquals(2, vp.getMolCount());
            assertEquals(6, vp.getDocument(1).getPrimaryMolecule().getAtomCount());
            assertEquals("frag", vp.getL(0));
            assertEquals(4, w.getJMenuBar().getMenuCount());
            javax.swing.JMenu help = w.getJMenuBar().getMenu(3);
            assertEquals(4, help.getItemCount()); // contents, quick help, licenses, about
            assertEquals("Licenses...", help.getItem(2).getText());
            w.dispose();
        });
    }

    @Test
    void pastesTheClipboardIntoANewCellAndSavesTheSelectedCellAsImage() throws Exception {
        // Clipboard work is made synchronous, so the molecule is on the clipboard before doPaste
        // reads it and the copied SMILES is there before it is read back.
        beldetia.marvin.modules.datatransfer.ClipboardHandler.setWorkOnBackground(false);
        beldetia.marvin.modules.datatransfer.ClipboardHandler.putMoleculeToClipboard(
            MolImporter.importMol("CCO"), null);
        File png = dir.resolve("cell.png").toFile();
        Molecule benzene = MolImporter.importMol("c1ccccc1");
        JFrame[] f = new JFrame[1];
        try {
            edt(() -> {
                ViewPanel vp = panel(1, 2);
                vp.molLoaded(new Molecule[] {benzene}, 0);
                java.util.List<beldetia.struc.MDocument> pasted = new java.util.ArrayList<>();
                // The paste listener receives the pasted document, checked below to be the same
                // object as record 1.
                vp.addPasteListener(pasted::add);
                f[0] = new JFrame("paste");
                f[0].add(vp);
                f[0].setSize(400, 240);
                f[0].setVisible(true);
                vp.doPaste(); // nothing selected: a new cell after the last record
                assertEquals(2, vp.getMolCount());
                assertEquals(1, vp.getSelectedCellIndex());
                assertEquals(3, vp.getDocument(1).getPrimaryMolecule().getAtomCount());
                assertSame(vp.getDocument(1), pasted.get(0));
                vp.doCopySMILES(); // the selected record as SMILES text
                try {
                    assertEquals("CCO", java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(java.awt.datatransfer.DataFlavor.stringFlavor));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // validate lays the frame out before the image is saved, so the selected cell has
                // a size to render at.
                f[0].validate();
                vp.getSaveImageTool().setFormat("png");
                vp.getSaveImageTool().setImageFile(png);
                vp.saveImage();
            });
            // Counts non-white pixels over the whole saved image; a width under 300 from a
            // 400-wide frame of two columns shows only one cell was saved, and more than 20 such
            // pixels show it was drawn.
            BufferedImage img = ImageIO.read(png);
            int ink = 0;
            for (int x = 0; x < img.getWidth(); ++x) {
                for (int y = 0; y < img.getHeight(); ++y) {
                    ink += (img.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
                }
            }
            assertTrue(img.getWidth() < 300 && ink > 20, img.getWidth() + " " + ink);
        } finally {
            edt(() -> f[0].dispose());
        }
    }

    @Test
    void expandsAndContractsTheGroupsOfACell() throws Exception {
        // An MDL molfile of four atoms and three bonds whose superatom group, labelled COOH, holds
        // atoms 2 to 4; contracted, the group stands in for those three, so the record shows two
        // atoms.
        String mol = "\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0\n    1.5400    0.0000    0.0000 C   0  0\n"
            + "    2.3100    1.3300    0.0000 O   0  0\n    2.3100   -1.3300    0.0000 O   0  0\n"
            + "  1  2  1  0\n  2  3  2  0\n  2  4  1  0\nM  STY  1   1 SUP\nM  SAL   1  3   2   3   4\n"
            + "M  SBL   1  1   1\nM  SMT   1 COOH\nM  END\n";
        edt(() -> {
            ViewPanel vp = panel(1, 1);
            try {
                vp.molLoaded(new Molecule[] {MolImporter.importMol(mol)}, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            assertEquals(2, vp.getDocument(0).getPrimaryMolecule().getAtomCount()); // shown contracted
            // Expanding works through the canvas's document and opens the group to four atoms;
            // contracting by group index 0 brings the record back to two.
            vp.doExpandSgroup(vp.getCanvas(0));
            assertEquals(4, vp.getCanvas(0).getDocument().getPrimaryMolecule().getAtomCount());
            vp.doContractSgroup(Integer.valueOf(0));
            assertEquals(2, vp.getDocument(0).getPrimaryMolecule().getAtomCount());
        });
    }

    @Test
    void regeneratesBondsFromDistancesWithLimitsAndGuessedOrders() throws Exception {
        // Ethylene gets explicit hydrogens and 3D coordinates first, since regenBonds rebuilds
        // bonds from atom distances.
        Molecule m = MolImporter.importMol("C=C");
        m.hydrogenize(true);
        m.clean(3, null);
        // max is indexed by atomic number and caps the bonds an atom of that element may keep;
        // Integer.MAX_VALUE everywhere means no cap.
        int[] max = new int[120];
        java.util.Arrays.fill(max, Integer.MAX_VALUE);
        // Without caps every close enough pair is bonded: four C-H bonds plus C-C make five, all
        // single while order guessing is off.
        ViewPanel.regenBonds(m, 1.12, false, max);
        assertEquals(5, m.getBondCount());
        assertEquals(5, java.util.Arrays.stream(m.getBondArray()).filter(b -> b.getType() == 1).count());
        // With order guessing on, exactly one of the five bonds comes out double.
        ViewPanel.regenBonds(m, 1.12, true, max);
        assertEquals(1, java.util.Arrays.stream(m.getBondArray()).filter(b -> b.getType() == 2).count());
        max[6] = 2; // each carbon keeps its two shortest bonds: the C-H ones
        ViewPanel.regenBonds(m, 1.12, false, max);
        assertEquals(4, m.getBondCount());
        assertTrue(java.util.Arrays.stream(m.getBondArray()).allMatch(b -> b.getAtom2().getAtno() == 1 || b.getAtom1().getAtno() == 1));
    }

    @Test
    void playSpinsTheViewOfTheSelectedMoleculeAndRewindTurnsItBack() throws Exception {
        ViewPanel[] vp = new ViewPanel[1];
        Molecule m = MolImporter.importMol("CCO");
        // The event's source is the molecule itself; play acts on the selected cell, so cell 0 is
        // selected first.
        java.awt.event.ActionEvent ev = new java.awt.event.ActionEvent(m, 0, "");
        edt(() -> {
            vp[0] = panel(1, 1);
            vp[0].molLoaded(new Molecule[] {m}, 0);
            vp[0].setSelectedCellIndex(0);
            vp[0].getViewActions().getAnimPlay().actionPerformed(ev);
            assertTrue(vp[0].isAnimated());
        });
        double x0 = m.getAtom(0).getX();
        // Sleeping on the test thread leaves the event thread free to run the animation for about
        // 300 ms before the second press of play stops it.
        Thread.sleep(300);
        edt(() -> {
            vp[0].getViewActions().getAnimPlay().actionPerformed(ev);
            assertFalse(vp[0].isAnimated());
            // the view turned, the coordinates did not
            assertNotEquals(1.0, vp[0].getCanvas(0).getPainter().getRTransformRef().m00, 1e-3);
            assertEquals(x0, vp[0].getDocument(0).getPrimaryMolecule().getAtom(0).getX(), 0.0);
            // Rewind returns the matrix to identity, with m00 back at 1.0.
            vp[0].getViewActions().getAnimRewind().actionPerformed(ev);
            assertEquals(1.0, vp[0].getCanvas(0).getPainter().getRTransformRef().m00, 1e-9);
        });
    }

    @Test
    void conformerChosenInItsWindowReplacesTheRecord() throws Exception {
        Molecule m = MolImporter.importMol("CCCCO");
        edt(() -> {
            ViewPanel vp = panel(1, 1);
            vp.molLoaded(new Molecule[] {m}, 0);
            vp.showConformers(0, vp.getDocument(0).getPrimaryMolecule()); // licensed to the viewer
            JFrame w = null;
            for (java.awt.Frame fr : java.awt.Frame.getFrames()) {
                if ("Conformers of record 1".equals(fr.getTitle()) && fr.isVisible()) {
                    w = (JFrame) fr;
                }
            }
            assertNotNull(w);
            // Record index 0 is titled as record 1; the window's first component is the conformer
            // viewer and its second a button.
            ViewPanel cv = (ViewPanel) w.getContentPane().getComponent(0);
            assertTrue(cv.getMolCount() > 1);
            cv.setSelectedCellIndex(1);
            Molecule chosen = cv.getDocument(1).getPrimaryMolecule();
            ((javax.swing.JButton) w.getContentPane().getComponent(1)).doClick();
            // Clicking the button disposes the window and writes the chosen conformer into record
            // 0: it is now 3D and atom 4 has the chosen x coordinate.
            assertFalse(w.isDisplayable());
            Molecule now = vp.getDocument(0).getPrimaryMolecule();
            assertEquals(3, now.getDim());
            assertEquals(chosen.getAtom(4).getX(), now.getAtom(4).getX(), 1e-9);
        });
    }
}
