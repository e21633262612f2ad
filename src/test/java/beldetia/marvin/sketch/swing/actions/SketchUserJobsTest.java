/*
 * Drives a sketcher bean hosted in a JFrame the way a user would: it sends synthetic mouse and key
 * events to the canvas, clicks menu and popup items found by action command or text, and answers
 * the dialogs those items open. Each test gets a fresh frame and pane from open(), and close()
 * ends it by disposing every other showing window before exiting the pane. Swing work runs on the
 * event thread through edt(). Items that may open a modal dialog are clicked with invokeLater, so
 * the test thread stays free to poll with await() and until() and then work the dialog. Printing
 * is checked through a PrintService registered with the lookup, which renders the first page into
 * an image.
 */
package beldetia.marvin.sketch.swing.actions;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.CheckerConfigurationPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerTable;
import beldetia.marvin.sketch.swing.templates.TemplateAction;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MNameTextBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sketcher as its user works it: a sketcher bean inside a frame of its own, its menus,
 * toolbars and popups clicked, the mouse and the keys on the canvas (needs a display; CI runs it
 * under Xvfb). Dialogs, modal ones too, are
 * answered and closed from the test thread.
 */
@Timeout(60)
class SketchUserJobsTest {

    /**
     * Set by open() on the event thread for each test and read by every helper; pane stays null
     * when the headless assumption stops open() early, which is what close() checks for.
     */
    private JFrame frame;
    private MSketchPane pane;
    private SketchPanel panel;

    /**
     * Blocks until r has run on the event thread, so values a lambda writes into the one-element
     * arrays the tests pass are visible afterwards. invokeAndWait must not be called from the
     * event thread itself, and an exception in r reaches the caller wrapped.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    @BeforeEach
    void open() throws Exception {
        // With no display the frame cannot be shown, so the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        edt(() -> {
            pane = new MSketchPane(new UserSettings());
            pane.setSaveIniEnabled(false);
            pane.setConfirmExit(false);
            // The cast relies on getMolPanel returning a SketchPanel; every helper reaches the
            // canvas, editor, molecule and scale through this field.
            panel = (SketchPanel) pane.getMolPanel();
            // the bean in a frame of the host program, next to the host's own parts
            frame = new JFrame("host");
            frame.getContentPane().add(new JLabel("host program"), BorderLayout.NORTH);
            frame.getContentPane().add(pane, BorderLayout.CENTER);
            // Disposing the frame when the pane reports the "close" command is what
            // beanInAHostFrameIsDrivenAndClosed observes through isDisplayable.
            pane.addActionListener(e -> {
                if ("close".equals(e.getActionCommand())) {
                    frame.dispose();
                }
            });
            frame.setSize(800, 650);
            frame.setVisible(true);
        });
    }

    @AfterEach
    void close() throws Exception {
        if (pane != null) {
            edt(() -> {
                // Any dialog or popup a test leaves showing is disposed here, so a later test's
                // await() cannot match it. The host frame is skipped in the loop and disposed
                // last, after exit().
                for (Window w : Window.getWindows()) {
                    if (w != frame && w.isShowing()) {
                        w.dispose();
                    }
                }
                pane.exit();
                frame.dispose();
            });
        }
    }

    /**
     * Depth first, each component before its children. A JMenu keeps its items in its popup menu
     * rather than among its own components, so the walk switches to that popup, but only after the
     * JMenu itself has been tested against type.
     */
    static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof JMenu) {
            c = ((JMenu) c).getPopupMenu();
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                found.addAll(find(k, type));
            }
        }
        return found;
    }

    /** The menu item of the command, opening the menus on the way (their items are made then). */
    static JMenuItem item(MenuElement menu, String command) {
        // Depth-first search in menu order, returning the first match or null. Selecting and then
        // deselecting each JMenu gives its menu listeners a chance to run while leaving it closed.
        // Because JMenu extends JMenuItem, a submenu whose own command matches is returned as
        // well.
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenu) {
                ((JMenu) e).setSelected(true);
                ((JMenu) e).setSelected(false);
            }
            if (e instanceof JMenuItem && command.equals(((JMenuItem) e).getActionCommand())) {
                return (JMenuItem) e;
            }
            JMenuItem found = item(e, command);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the menu item of the command in the pane's menu bar. */
    void menu(String command) {
        // doClick on a disabled item does nothing, so the enabled check turns a silent no-op into
        // a failure named after the command.
        JMenuItem it = item(pane.getJMenuBar(), command);
        assertNotNull(it, command);
        assertTrue(it.isEnabled(), command + " enabled");
        it.doClick();
    }

    /** The pointer position in canvas pixels of a point in molecule coordinates. */
    private Point gp(double x, double y) {
        // Clicks aimed at atoms and bonds start from positions read off the molecule, so they go
        // through the editor's painter to get pixels; the third argument is 0 in every call here.
        return panel.getEditor().getPainter().calcGP(x, y, 0);
    }

    private void mouse(int id, Point p, int mods, boolean popup) {
        SketchCanvas c = panel.getCanvas();
        // dispatchEvent hands the event straight to the canvas listeners on the calling thread,
        // which is the event thread in every caller, and the real pointer never moves. A popup
        // trigger is sent as BUTTON3 and anything else as BUTTON1, always with a click count of 1.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, popup,
                popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
    }

    /** A left button drag from a to b, through a few steps. */
    private void drag(Point a, Point b) {
        mouse(MouseEvent.MOUSE_MOVED, a, 0, false);
        mouse(MouseEvent.MOUSE_PRESSED, a, InputEvent.BUTTON1_DOWN_MASK, false);
        for (int i = 1; i <= 5; i++) {
            // Five evenly spaced steps in integer arithmetic: a drag from (200,250) to (260,250)
            // passes x = 212, 224, 236, 248, 260 with y fixed at 250.
            mouse(MouseEvent.MOUSE_DRAGGED, new Point(a.x + (b.x - a.x) * i / 5, a.y + (b.y - a.y) * i / 5),
                    InputEvent.BUTTON1_DOWN_MASK, false);
        }
        mouse(MouseEvent.MOUSE_RELEASED, b, InputEvent.BUTTON1_DOWN_MASK, false);
    }

    private void click(Point p) {
        // The move comes before the press, so the canvas learns the pointer position before the
        // button goes down, as with a real mouse.
        mouse(MouseEvent.MOUSE_MOVED, p, 0, false);
        mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, false);
        mouse(MouseEvent.MOUSE_RELEASED, p, InputEvent.BUTTON1_DOWN_MASK, false);
    }

    private void type(char ch) {
        // Calls the panel's key handler directly instead of dispatching. The keyCode is
        // VK_UNDEFINED because AWT requires it for KEY_TYPED events, so the character alone
        // carries the key.
        panel.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    /** Right click on the point: the popup the canvas shows there. */
    private JPopupMenu popup(Point p) {
        mouse(MouseEvent.MOUSE_MOVED, p, 0, false);
        // Only the press carries the popup-trigger flag, so the canvas sees one trigger per right
        // click.
        mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON3_DOWN_MASK, true);
        mouse(MouseEvent.MOUSE_RELEASED, p, InputEvent.BUTTON3_DOWN_MASK, false);
        // The canvas does not hand back its popup, so every window's tree is searched and the
        // first visible JPopupMenu is returned, or null if none is showing. Searching all windows
        // covers a popup drawn inside the frame as well as one in a window of its own.
        for (Window w : Window.getWindows()) {
            for (JPopupMenu m : find(w, JPopupMenu.class)) {
                if (m.isVisible()) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Bonds, a double bond and a ring drawn with the mouse and the keys; undo and redo. */
    @Test
    void drawWithMouseAndKeysThenUndoRedo() throws Exception {
        // One-element arrays carry results out of the lambdas, whose captured locals must be
        // effectively final, so the asserts can run on the test thread.
        Molecule[] m = new Molecule[1];
        edt(() -> {
            // '1' picks the single bond: a drag on the empty desk draws one
            type('1');
            drag(new Point(200, 250), new Point(260, 250));
            // This same Molecule instance is read again after the later edits. The counts 3, then
            // 9 atoms show the editor changing it in place rather than replacing it.
            m[0] = panel.getEditor().getMol();
        });
        assertEquals(2, m[0].getAtomCount(), "a drag on the empty desk draws a bond");
        assertEquals(1, m[0].getBondCount());
        edt(() -> {
            // '2' picks the double bond: a click on the end atom adds one
            MolAtom end = m[0].getAtom(1);
            type('2');
            click(gp(end.getX(), end.getY()));
        });
        assertEquals(3, m[0].getAtomCount());
        assertEquals(2, m[0].getBond(1).getType());
        edt(() -> {
            // '6' picks the six ring: a click on the empty desk puts it down
            type('6');
            // The point is far from the chain, so the ring lands free of it: 3 + 6 = 9 atoms and 2
            // + 6 = 8 bonds.
            click(new Point(500, 400));
        });
        assertEquals(9, m[0].getAtomCount());
        assertEquals(8, m[0].getBondCount());
        int[] n = new int[4];
        edt(() -> {
            // Trace: undoing the ring leaves 3 atoms, a second undo removes the double bond for 2,
            // and redo restores it for 3.
            menu("undo");
            n[0] = panel.getMol().getAtomCount();
            menu("undo");
            n[1] = panel.getMol().getAtomCount();
            menu("redo");
            n[2] = panel.getMol().getAtomCount();
        });
        assertArrayEquals(new int[] {3, 2, 3, 0}, n);
    }

    /** The item with the text under the menu element, opening the menus on the way. */
    static JMenuItem byText(MenuElement menu, String text) {
        // Same walk as item() but matched on visible text. JMenus are excluded from matching, so a
        // submenu labelled with the text is searched into rather than returned.
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JMenu) {
                ((JMenu) e).setSelected(true);
                ((JMenu) e).setSelected(false);
            }
            if (e instanceof JMenuItem && !(e instanceof JMenu) && text.equals(((JMenuItem) e).getText())) {
                return (JMenuItem) e;
            }
            JMenuItem found = byText(e, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Right clicks the atom and picks the item of the popup. */
    private void atomPopup(MolAtom a, String text) {
        popupItem(gp(a.getX(), a.getY()), text);
    }

    /** Right clicks the point and picks the item of the popup. */
    private void popupItem(Point p, String text) {
        JPopupMenu menu = popup(p);
        JMenuItem it = byText(menu, text);
        assertNotNull(it, text);
        it.doClick();
        // The menu is hidden explicitly so the next popup() call, which takes the first visible
        // JPopupMenu, cannot find this one again.
        menu.setVisible(false);
    }

    /** Atom and bond properties from the popups of the canvas. */
    @Test
    void popupsSetAtomAndBondProperties() throws Exception {
        edt(() -> {
            // The atoms are indexed in the order the SMILES writes them: 0 and 1 are the carbons
            // and 2 is the oxygen.
            panel.setMol("CC=O");
            Molecule m = panel.getEditor().getMol();
            MolAtom c0 = m.getAtom(0);
            // A fresh popup is opened for each setting. c0 and c1 are the same objects the asserts
            // read, so mass 13, map 1 and the radical must all land on that one atom.
            atomPopup(c0, "C-13");
            atomPopup(c0, "M1");
            atomPopup(c0, "Monovalent");
            atomPopup(m.getAtom(2), "R1");
            MolAtom c1 = m.getAtom(1);
            atomPopup(c1, "L1-3"); // link node: repeated 1 to 3 times
            assertEquals(13, c0.getMassno());
            assertEquals(1, c0.getAtomMap());
            assertEquals(MolAtom.RAD1, c0.getRadical());
            MolAtom r = m.getAtom(2);
            assertEquals(MolAtom.RGROUP, r.getAtno());
            assertEquals(1, r.getRgroup());
            assertEquals(3, c1.getMaxRepetitions());

            // a right click on the C-C bond, 40% of the way along it
            MolBond b = m.getBond(0);
            // Weighting 0.6 and 0.4 puts the click on the bond but away from both end atoms, so
            // the bond popup opens instead of an atom's. For example, atoms at x 0 and 1.5 give x
            // 0.6. The point stays valid after the bond is replaced because the atoms do not move.
            Point beside = gp(0.6 * b.getAtom1().getX() + 0.4 * b.getAtom2().getX(),
                    0.6 * b.getAtom1().getY() + 0.4 * b.getAtom2().getY());
            popupItem(beside, "Double");
            // the editor puts a new bond in place of the changed one
            assertEquals(2, m.getBond(0).getType());
            popupItem(beside, "Single Up");
            popupItem(beside, "In Ring");
            // Bond 0 is fetched afresh for each assert because each popup change puts a new bond
            // object in place; a reference kept from before would still show the old one.
            assertEquals(1, m.getBond(0).getType());
            assertEquals(MolBond.UP, m.getBond(0).getFlags() & MolBond.STEREO1_MASK);
            assertEquals(1024, m.getBond(0).getFlags() & 0xc00, "ring topology");
        });
    }

    /** Polls the windows from the test thread until one the test accepts is showing. */
    static Window await(Predicate<Window> accept) throws Exception {
        // Up to 200 passes of 50 ms, about 10 s. Each pass sleeps first, giving a window opened by
        // an invokeLater click time to appear, then scans on the event thread. If several windows
        // match, the last one in getWindows order is kept.
        Window[] found = new Window[1];
        for (int i = 0; i < 200 && found[0] == null; i++) {
            Thread.sleep(50);
            edt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && accept.test(w)) {
                        found[0] = w;
                    }
                }
            });
        }
        assertNotNull(found[0], "the window did not open");
        return found[0];
    }

    /** Waits until the condition (read on the event thread) holds. */
    static void until(BooleanSupplier cond) throws Exception {
        boolean[] ok = new boolean[1];
        // Same 10 s budget as await, but the condition is read before sleeping, so a condition
        // that already holds returns without any delay.
        for (int i = 0; i < 200 && !ok[0]; i++) {
            edt(() -> ok[0] = cond.getAsBoolean());
            if (!ok[0]) {
                Thread.sleep(50);
            }
        }
        assertTrue(ok[0], "timed out");
    }

    /** Clicks the menu item later: the dialog it opens may be modal. */
    void menuLater(String command) {
        // invokeLater returns at once. A modal dialog opened by the click blocks inside this
        // queued task, not the test thread, which goes on to find the dialog with await.
        SwingUtilities.invokeLater(() -> menu(command));
    }

    /**
     * Returns the first JFileChooser in the window or null; the null test doubles as the predicate
     * that recognizes the chooser dialog whatever its title.
     */
    static JFileChooser chooser(Window w) {
        List<JFileChooser> fc = find(w, JFileChooser.class);
        return fc.isEmpty() ? null : fc.get(0);
    }

    /** Answers the file chooser the menu item opens with the file. */
    void chooseFile(String command, File f) throws Exception {
        menuLater(command);
        // approveSelection closes the chooser as its approve button would, letting the pending
        // open or save carry on with f on the event thread.
        Window w = await(x -> chooser(x) != null);
        edt(() -> {
            chooser(w).setSelectedFile(f);
            chooser(w).approveSelection();
        });
    }

    /** A molfile opened and saved as MRV and SMILES through the file dialogs of the menu. */
    @Test
    void fileMenuOpensAndSaves(@TempDir Path dir) throws Exception {
        // The input is a molfile exported from acetic acid's four heavy atoms, so the open can be
        // confirmed by atom count alone.
        File in = dir.resolve("acid.mol").toFile();
        Files.writeString(in.toPath(),
                MolExporter.exportToFormat(MolImporter.importMol("CC(=O)O"), "mol"));
        chooseFile("open", in);
        // The open finishes after chooseFile returns, so the atom count is polled instead of
        // asserted at once.
        until(() -> panel.getMol().getAtomCount() == 4);
        edt(() -> assertEquals(in, panel.getFile()));

        File mrv = dir.resolve("acid.mrv").toFile();
        chooseFile("saveAs", mrv);
        until(() -> mrv.length() > 0 && !panel.isLoadedMolModified());
        assertTrue(Files.readString(mrv.toPath()).contains("<cml"));
        // The format follows the extension: .mrv gives a document containing "<cml" and .smi a
        // SMILES line; trim removes any surrounding whitespace such as a line end.
        File smi = dir.resolve("acid.smi").toFile();
        chooseFile("saveAs", smi);
        until(() -> smi.length() > 0);
        assertEquals("CC(O)=O", Files.readString(smi.toPath()).trim());
        // Reading the MRV back and counting 4 atoms checks that the saved file round-trips, not
        // only that it has the tag.
        assertEquals(4, MolImporter.importMol(Files.readString(mrv.toPath())).getAtomCount());
    }

    /** The Structure menu cleans in 2D and 3D, aromatizes and adds and removes hydrogens; zoom to fit. */
    @Test
    void structureMenuCleansAromatizesAndHydrogenizes() throws Exception {
        edt(() -> {
            // Phenol has seven heavy atoms, and bond 2 is a ring bond. addH gives 7 + 6 = 13 atoms
            // (five ring hydrogens and the hydroxyl one), and removeH goes back to 7.
            panel.setMol("OC1=CC=CC=C1");
            Molecule m = panel.getEditor().getMol();
            menu("aromatize");
            assertEquals(4, m.getBond(2).getType());
            // Dearomatizing may pick either alternating form, so bond 2 is accepted as single or
            // double.
            menu("dearomatize");
            assertTrue(m.getBond(2).getType() == 1 || m.getBond(2).getType() == 2);
            menu("addH");
            assertEquals(13, panel.getEditor().getMol().getAtomCount());
            menu("removeH");
            assertEquals(7, panel.getEditor().getMol().getAtomCount());
            menu("clean3d");
        });
        // The 3D and 2D cleans finish after the menu call returns, so the dimension is polled from
        // the test thread between the two.
        until(() -> panel.getEditor().getMol().getDim() == 3);
        edt(() -> {
            menu("clean2d");
        });
        until(() -> panel.getEditor().getMol().getDim() == 2);
        double[] sc = new double[2];
        edt(() -> {
            // Both scales are read within one event-thread task, so the comparison reflects
            // zoomToFit alone.
            sc[0] = panel.getScale();
            menu("zoomToFit");
            sc[1] = panel.getScale();
        });
        assertTrue(sc[1] > sc[0], sc[0] + " -> " + sc[1]);
    }

    /** A template of the template toolbar is put down with a click. */
    @Test
    void templateFromTheToolbarIsPlacedByAClick() throws Exception {
        AbstractButton[] b = new AbstractButton[1];
        // Up to 100 polls 100 ms apart for a showing button bound to a TemplateAction; the b[0] ==
        // null test keeps the first one found.
        for (int i = 0; i < 100 && b[0] == null; i++) {
            Thread.sleep(100);
            edt(() -> {
                for (AbstractButton k : find(pane, AbstractButton.class)) {
                    if (k.isShowing() && k.getAction() instanceof TemplateAction
                            && b[0] == null) {
                        b[0] = k;
                    }
                }
            });
        }
        assertNotNull(b[0], "no template button on the pane");
        int[] n = new int[2];
        edt(() -> {
            // The button makes the template the sketch mode, whose molecule holds the template's
            // n[0] atoms. A click on the empty canvas then places it into an editor molecule that
            // is expected to hold exactly those n[0] atoms.
            b[0].doClick();
            n[0] = panel.getEditor().getSketchMode().getMol().getAtomCount();
            click(new Point(300, 300));
            n[1] = panel.getEditor().getMol().getAtomCount();
        });
        assertTrue(n[0] > 0);
        assertEquals(n[0], n[1]);
    }

    /**
     * Only Dialog and Frame carry a title; any other window gives null and never matches.
     */
    static boolean titled(Window w, String start) {
        String t = w instanceof Dialog ? ((Dialog) w).getTitle()
                : w instanceof Frame ? ((Frame) w).getTitle() : null;
        return t != null && t.startsWith(start);
    }

    /** About, Licenses, Edit Source and Help Contents open from the menus and close. */
    @Test
    void helpAboutAndSourceOpenFromTheMenus() throws Exception {
        // A structure with nitrogen makes "N" something the source dialog's text can be checked
        // for.
        edt(() -> panel.setMol("CCN"));
        menuLater("about");
        Window about = await(w -> titled(w, "About"));
        edt(() -> about.dispose());

        menuLater("source");
        Window source = await(w -> titled(w, "Edit Source"));
        edt(() -> {
            String text = "";
            // The text of every text component in the dialog is concatenated, so the check does
            // not depend on which component holds the source.
            for (JTextComponent t : find(source, JTextComponent.class)) {
                text += t.getText();
            }
            assertTrue(text.contains("N"), text);
            source.dispose();
        });

        menuLater("licenses");
        // The licenses dialog is matched as any JDialog other than the frame. This works only
        // because About and Edit Source were disposed before.
        Window licenses = await(w -> w != frame && w instanceof JDialog);
        edt(() -> licenses.dispose());

        // with a help page set, Help Contents shows it
        edt(() -> {
            // The help page is given through the sketchHelp property, and updateControls runs
            // before Help Contents is clicked.
            Properties p = new Properties();
            p.setProperty("sketchHelp", "/beldetia/marvin/beans/resources/sketch-gui.xml");
            panel.setProperties(p);
            panel.updateControls();
        });
        menuLater("helpContents");
        // The help window is recognized by holding a JEditorPane, not by its title.
        Window help = await(w -> !find(w, JEditorPane.class).isEmpty());
        edt(() -> help.dispose());
    }

    /**
     * Preferences opens from the menu; a checker removed in its Checkers tab is saved and comes
     * back so when Preferences opens again. Carbon labels "Always" is drawn at once and again by a
     * sketcher started afterwards.
     */
    @Test
    void preferencesCheckersTabSavesWhatItLoads() throws Exception {
        File user = new File(
                CheckerConfigurationReader.USER_CHECKERS_CONFIG_PATH);
        // Any existing user checker file is read aside and deleted, so the dialog starts without
        // it. The finally block deletes what the test saved and writes the kept bytes back,
        // leaving no file if there was none before.
        byte[] kept = user.isFile() ? Files.readAllBytes(user.toPath()) : null;
        user.delete();
        try {
            menuLater("preferences");
            Window prefs = await(w -> titled(w, "Preferences"));
            int[] n = new int[2];
            edt(() -> {
                CheckerConfigurationPanel checkers =
                        find(prefs, CheckerConfigurationPanel.class).get(0);
                CheckerTable table = find(checkers, CheckerTable.class).get(0);
                n[0] = table.getRowCount();
                // n[0] counts the rows before row 0 is removed through the button found by its
                // tooltip. The asserts below expect 9 here and 8 in the reopened dialog.
                table.setSelectedRow(0);
                for (AbstractButton b : find(checkers, AbstractButton.class)) {
                    if ("Remove selected Checker".equals(b.getToolTipText())) {
                        b.doClick();
                    }
                }
                // Always is clicked before OK, so the carbon choice is in place when OK applies
                // and saves. Any button with those texts is clicked.
                for (AbstractButton b : find(prefs, AbstractButton.class)) {
                    if ("Always".equals(b.getText())) {
                        b.doClick();
                    }
                }
                for (AbstractButton b : find(prefs, AbstractButton.class)) {
                    if ("OK".equals(b.getText())) {
                        b.doClick();
                    }
                }
            });
            // The dialog closes asynchronously. Once it is hidden, OK is expected to have written
            // the user checker file.
            until(() -> !prefs.isShowing());
            assertTrue(user.isFile());
            String[] cv = new String[3];
            edt(() -> {
                // cv reads carbon visibility three ways: from the running panel's painter, from a
                // new pane built on the same UserSettings, and from that new panel's getter. All
                // three must read "on".
                cv[0] = panel.painterCommon.getCarbonVisibility();
                MSketchPane restarted = new MSketchPane(panel.getUserSettings());
                cv[1] = restarted.getMolPanel().painterCommon.getCarbonVisibility();
                cv[2] = restarted.getMolPanel().getCarbonVisibility(); // what Preferences shows
            });
            assertArrayEquals(new String[] {"on", "on", "on"}, cv);
            menuLater("preferences");
            // A showing Preferences dialog other than the first must open, and its table shows the
            // checkers read back from the saved file.
            Window again = await(w -> w != prefs && titled(w, "Preferences"));
            edt(() -> {
                n[1] = find(again, CheckerTable.class).get(0).getRowCount();
                again.dispose();
            });
            assertEquals(9, n[0]);
            assertEquals(8, n[1]);
        } finally {
            user.delete();
            if (kept != null) {
                Files.write(user.toPath(), kept);
            }
        }
    }

    /**
     * A chemical name pasted into the sketcher becomes its structure, and
     * Insert Name shows the name of the drawn structure.
     */
    @Test
    void pastedNameBecomesTheStructure() throws Exception {
        String[] smiles = new String[1];
        edt(() -> {
            // The system clipboard is overwritten, so whatever it held before the test is lost.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection("2-methylpropan-1-ol"), null);
            menu("paste");
            // The pasted name is expected to have become a structure, checked through its SMILES
            // export.
            smiles[0] = panel.getMol("smiles");
        });
        assertEquals("CC(C)CO", smiles[0]);
        // Insert Name puts a box with the name generated for the structure under it
        MNameTextBox[] box = new MNameTextBox[1];
        edt(() -> {
            menu("insertName");
            MDocument doc = panel.getEditor().getDocument();
            // Every document object is scanned; if there are several name boxes, the last one is
            // kept.
            for (int i = 0; i < doc.getObjectCount(); i++) {
                if (doc.getObject(i) instanceof MNameTextBox) {
                    box[0] = (MNameTextBox) doc.getObject(i);
                }
            }
            // The canvas is painted at once on the event thread, so the new box is drawn at least
            // once before the asserts.
            panel.getCanvas().paintImmediately(panel.getCanvas().getVisibleRect());
        });
        assertNotNull(box[0]);
        assertEquals("2-methylpropan-1-ol", box[0].getText());
    }

    /** File > Print prints the structure on the printer the user picks (a stand-in printing to an image). */
    @Test
    void printMenuPrintsTheStructure() throws Exception {
        ImagePrinter printer = new ImagePrinter();
        // registerService adds the printer to the services the lookup returns. The test relies on
        // it being the printer used when Print is clicked in the dialog.
        PrintServiceLookup.registerService(printer);
        edt(() -> panel.setMol("c1ccccc1CCO"));
        menuLater("print");
        // Requiring a JDialog keeps a frame whose title starts with "Print" from matching.
        Window dialog = await(w -> titled(w, "Print") && w instanceof JDialog);
        edt(() -> {
            for (AbstractButton b : find(dialog, AbstractButton.class)) {
                if ("Print".equals(b.getText())) {
                    b.doClick();
                }
            }
        });
        until(() -> printer.page != null);
        int dark = 0;
        // Samples every second pixel in x and y and counts those whose low byte of getRGB, the
        // blue channel, is below 128. The page was filled white first, so only drawn content is
        // dark, and more than 20 dark samples shows the structure was printed.
        for (int x = 0; x < printer.page.getWidth(); x += 2) {
            for (int y = 0; y < printer.page.getHeight(); y += 2) {
                dark += (printer.page.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 20, "the bonds are on the page: " + dark);
    }

    /**
     * The host frame drives the bean through its API (structure in and out, scale) and
     * closes when the user picks File > Close.
     */
    @Test
    void beanInAHostFrameIsDrivenAndClosed() throws Exception {
        edt(() -> {
            // The scale assert holds only if the pane started at DEFAULT_SCALE, since setScale
            // doubles whatever getScale returned.
            pane.setMol("C1CCNCC1");
            pane.setScale(2 * pane.getScale());
            assertEquals(2 * SketchPanel.DEFAULT_SCALE, panel.getScale(), 1e-9);
            String mrv = pane.getMol("mrv");
            assertTrue(mrv.contains("<cml"), mrv);
            assertEquals(6, pane.getMol().getAtomCount());
            assertTrue(frame.isDisplayable());
            // The close item fires the listener from open(), which disposes the frame before
            // doClick returns, so isDisplayable is false on the next line.
            menu("close");
            assertFalse(frame.isDisplayable());
        });
    }

    /** A printer that draws the first page of what it is sent (a Pageable: as a printer job sends) on an image. */
    static class ImagePrinter implements PrintService {
        /**
         * volatile because print may run on a thread other than the one polling through until();
         * it stays null until a page has been fully drawn.
         */
        volatile BufferedImage page;

        public String getName() {
            return "image";
        }

        public DocPrintJob createPrintJob() {
            return new DocPrintJob() {
                public PrintService getPrintService() {
                    return ImagePrinter.this;
                }

                public PrintJobAttributeSet getAttributes() {
                    return new HashPrintJobAttributeSet();
                }

                public void addPrintJobListener(PrintJobListener l) {
                }

                public void removePrintJobListener(PrintJobListener l) {
                }

                public void addPrintJobAttributeListener(PrintJobAttributeListener l,
                        PrintJobAttributeSet a) {
                }

                public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
                }

                public void print(Doc doc, PrintRequestAttributeSet a)
                        throws PrintException {
                    try {
                        Pageable p = (Pageable) doc.getPrintData();
                        PageFormat pf = p.getPageFormat(0);
                        // The image takes the page size in points, truncated to int, and is filled
                        // white before page 0 is printed on it. page is assigned only after
                        // painting, so a poller never sees a half-drawn image. Any failure is
                        // rethrown as the PrintException print is declared to throw.
                        BufferedImage img = new BufferedImage((int) pf.getWidth(),
                                (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = img.createGraphics();
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, img.getWidth(), img.getHeight());
                        p.getPrintable(0).print(g, pf, 0);
                        g.dispose();
                        page = img;
                    } catch (Exception e) {
                        throw new PrintException(e);
                    }
                }
            };
        }

        public DocFlavor[] getSupportedDocFlavors() {
            // PrinterJob only offers services that support these service-formatted flavors, and
            // the print data is read as a Pageable.
            return new DocFlavor[] {DocFlavor.SERVICE_FORMATTED.PAGEABLE,
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE};
        }

        public boolean isDocFlavorSupported(DocFlavor f) {
            return Arrays.asList(getSupportedDocFlavors()).contains(f);
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener l) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener l) {
        }

        public PrintServiceAttributeSet getAttributes() {
            return new HashPrintServiceAttributeSet();
        }

        /**
         * No attribute is supported: getAttribute and the value lookups return null, the support
         * checks return false, and the category list is empty.
         */
        public <T extends PrintServiceAttribute> T getAttribute(Class<T> c) {
            return null;
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[0];
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> c) {
            return false;
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> c) {
            return null;
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> c,
                DocFlavor f, AttributeSet a) {
            return null;
        }

        public boolean isAttributeValueSupported(Attribute a, DocFlavor f,
                AttributeSet s) {
            return false;
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor f,
                AttributeSet a) {
            return null;
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }
}
