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
        assumeFalse(GraphicsEnvironment.isHeadless());
    }

    /** Runs r on the event thread and waits. */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits until the background fetch has put documents into the visible cells. */
    static void waitForCells(ViewPanel vp, int n) throws Exception {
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
        ViewPanel vp = new ViewPanel(null, 2, null);
        Properties p = new Properties();
        p.put("visibleRows", "" + rows);
        p.put("visibleCols", "" + cols);
        vp.setProperties(p);
        return vp;
    }

    @Test
    void gridShowsMoleculesWithNamesAndFieldsThenSpreadsheet() throws Exception {
        File sdf = MDocStorageTest.sdf(dir, 6);
        ViewPanel[] vp = new ViewPanel[1];
        JFrame[] f = new JFrame[1];
        edt(() -> {
            vp[0] = panel(2, 2);
            CellFiller cf = vp[0].getViewHandler().getCellFiller();
            cf.setMolNameShown(true);
            cf.setFieldsShown(true);
            cf.setSelectedFields(new String[] {"VAL"});
            f[0] = new JFrame("view");
            f[0].add(vp[0]);
            f[0].setSize(500, 500);
            f[0].setVisible(true);
            try {
                vp[0].openFile(sdf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            waitForCells(vp[0], 4);
            GridViewHandler vh = (GridViewHandler) vp[0].getViewHandler();
            edt(() -> {
                assertEquals(4, vh.getCellCount());
                assertTrue(vh.getCellText(3).contains("mol 3"), vh.getCellText(3));
                assertTrue(vh.getCellText(3).contains("<b>VAL:</b> 3"), vh.getCellText(3));
                assertEquals(3, vp[0].getCanvas(2).getDocument().getPrimaryMolecule().getAtomCount());
            });
            // a screenshot of the grid
            BufferedImage img = new BufferedImage(500, 470, BufferedImage.TYPE_INT_RGB);
            edt(() -> {
                vp[0].setSize(new Dimension(500, 470));
                vp[0].doLayout();
                vp[0].validate();
                Graphics2D g = img.createGraphics();
                vp[0].paint(g);
                g.dispose();
            });
            ImageIO.write(img, "png", new File(System.getProperty("java.io.tmpdir"), "viewpanel-grid.png"));
            assertTrue(inkIn(img, vp[0].getCanvas(0)) > 20);

            // scrolling shows the next rows, fetched in the background
            edt(() -> vh.setTopLeft(2));
            for (int t = 0; t < 100 && !textOf(vh, 3).contains("mol 5"); ++t) {
                Thread.sleep(50);
            }
            assertTrue(textOf(vh, 3).contains("mol 5"));

            // the spreadsheet layout: one record a row, the fields in columns
            edt(() -> {
                vp[0].getTableSupport().getTableOptions().setViewHandlerType(ViewPanel.SPREADSHEET_VIEW);
                vp[0].getTableSupport().enqueueUpdate();
                vp[0].getViewHandler().setTopLeft(0);
            });
            SpreadsheetViewHandler sh = (SpreadsheetViewHandler) vp[0].getViewHandler();
            waitForCells(vp[0], 2);
            edt(() -> {
                assertEquals(1, sh.getVisibleCols());
                assertArrayEquals(new String[] {"VAL"}, sh.getColumns());
                assertArrayEquals(new String[] {"2", "1"}, sh.getRowTexts(1));
            });
        } finally {
            edt(() -> f[0].dispose());
        }
    }

    private static String textOf(GridViewHandler vh, int v) throws Exception {
        String[] s = new String[1];
        edt(() -> s[0] = vh.getCellText(v));
        return s[0];
    }

    private static int inkIn(BufferedImage img, ViewCanvas c) {
        java.awt.Point p = SwingUtilities.convertPoint(c, 0, 0, c.getParent().getParent().getParent());
        int ink = 0;
        for (int x = Math.max(0, p.x); x < Math.min(img.getWidth(), p.x + c.getWidth()); ++x) {
            for (int y = Math.max(0, p.y); y < Math.min(img.getHeight(), p.y + c.getHeight()); ++y) {
                if ((img.getRGB(x, y) & 0xffffff) != (Color.white.getRGB() & 0xffffff)) {
                    ink++;
                }
            }
        }
        return ink;
    }

    @Test
    void savesAllAndSelectedRecordsAndTakesBackAnEditedMolecule() throws Exception {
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
        while (mi.read() != null) {
            ++n;
        }
        assertEquals(5, n);

        File one = dir.resolve("one.smi").toFile();
        assertEquals(0, vp[0].saveRecords(one, "smiles", true));
        edt(() -> vp[0].setSelectedCellIndex(1));
        assertEquals(1, vp[0].saveRecords(one, "smiles", true));
        assertEquals("CC", new MolImporter(one.getPath()).read().toFormat("smiles"));

        // the sketcher hands an edited molecule back
        Molecule m = MolImporter.importMol("c1ccccc1");
        edt(() -> vp[0].callback("setSketchMol", new Object[] {new beldetia.struc.MDocument(m), 1, false}));
        edt(() -> assertEquals(6, vp[0].getCanvas(1).getDocument().getPrimaryMolecule().getAtomCount()));
        assertEquals(6, vp[0].getDocument(1).getPrimaryMolecule().getAtomCount());
    }

    @Test
    void moleculesSetOneByOneLikeTheAlignmentDisplay() throws Exception {
        edt(() -> {
            ViewPanel vp = panel(1, 2);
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
    void viewerWindowOpensFromAPanelWithItsDocument() throws Exception {
        Molecule two = MolImporter.importMol("CCO.c1ccccc1");
        edt(() -> {
            ViewPanel sketch = panel(1, 1);
            sketch.setMarvinViewVisible(true, new beldetia.struc.MDocument(two), "frag", "From sketch");
            JFrame w = null;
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
            assertEquals(3, w.getJMenuBar().getMenuCount());
            w.dispose();
        });
    }
}
