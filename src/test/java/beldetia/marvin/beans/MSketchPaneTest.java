/*
 * Builds a sketcher pane on the event thread before each test and drives it through its menus,
 * toolbar and listeners. The tests check undo after a menu delete, Java serialization round trips,
 * the structure checker in the status bar, the arrow tool's sketch mode, close events and the bean
 * info. The pane is made with settings saving and exit confirmation switched off, so the exit in
 * cleanup neither writes settings nor prompts. The bean info test needs no pane and does not touch
 * it.
 */
package beldetia.marvin.beans;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;

/** The sketcher bean: its GUI module menus, actions on the panel, the structure in and out. */
class MSketchPaneTest {

	/**
	 * A fresh pane for each test; it stays null when the display check skips the setup.
	 */
	private MSketchPane pane;

	@BeforeEach
	void create() throws Exception {
		// The pane is a Swing component, so tests are skipped on a headless system.
		assumeFalse(GraphicsEnvironment.isHeadless());
		SwingUtilities.invokeAndWait(() -> {
			pane = new MSketchPane(new UserSettings());
			pane.setSaveIniEnabled(false);
			pane.setConfirmExit(false);
		});
	}

	@AfterEach
	void dispose() throws Exception {
		if (pane != null) {
			// Exits the pane on the event thread; the null check covers tests whose setup was
			// skipped.
			SwingUtilities.invokeAndWait(() -> pane.exit());
		}
	}

	/**
	 * Finds a menu item by the menu's visible text and the item's action command. It returns null
	 * when none matches.
	 */
	private static JMenuItem item(JMenuBar mb, String menu, String command) {
		for (int i = 0; i < mb.getMenuCount(); i++) {
			JMenu m = mb.getMenu(i);
			if (menu.equals(m.getText())) {
				// the items are made when the menu is first selected
				m.setSelected(true);
				// Deselecting again right away keeps the menu from staying open after the items
				// are built.
				m.setSelected(false);
				for (int j = 0; j < m.getItemCount(); j++) {
					if (m.getItem(j) != null && command.equals(m.getItem(j).getActionCommand())) {
						return m.getItem(j);
					}
				}
			}
		}
		return null;
	}

	@Test
	void menuDeleteClearsTheStructureAndUndoBringsItBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				pane.setMol(MolImporter.importMol("c1ccccc1O"));
			} catch (Exception e) {
				// The Runnable cannot throw checked exceptions, so import errors are rethrown
				// unchecked and fail the test.
				throw new RuntimeException(e);
			}
			assertSame(SketchPanel.class, pane.getMolPanel().getClass());
			assertEquals(7, pane.getMol().getAtomCount());
			String smiles = pane.getMol("smiles");
			assertTrue(smiles.contains("O"), smiles);

			JMenuBar mb = pane.getJMenuBar();
			List<String> menus = new ArrayList<String>();
			for (int i = 0; i < mb.getMenuCount(); i++) {
				menus.add(mb.getMenu(i).getText());
			}
			assertEquals(List.of("File", "Edit", "View", "Structure", "Tools", "Help"), menus);
			JMenuItem undo = item(mb, "Edit", "undo");
			// Nothing has been edited yet, so undo starts out disabled.
			assertFalse(undo.isEnabled());
			// Delete works on the selection, so everything is selected first to make delete
			// enabled.
			item(mb, "Edit", "selectAll").doClick();
			JMenuItem delete = item(mb, "Edit", "delete");
			assertTrue(delete.isEnabled());
			delete.doClick();
			assertTrue(pane.getMol().isEmpty());
			assertTrue(undo.isEnabled());
			// Undo brings back all 7 atoms of phenol.
			undo.doClick();
			assertEquals(7, pane.getMol().getAtomCount());
		});
	}

	@Test
	void serializedPaneIsReadBackWithItsStructureAndStillEdits() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				pane.setMol(MolImporter.importMol("c1ccccc1O"));
				// as Sketch --serialize / --deserialize write and read MarvinSketch.ser
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					// The pane is serialized inside an MSketch wrapper; reading it back gives a
					// separate pane with its own menus.
					out.writeObject(new MSketch(pane));
				}
				MSketchPane read = ((MSketch) new ObjectInputStream(
						new ByteArrayInputStream(bytes.toByteArray())).readObject()).getMSketchPane();
				try {
					assertEquals(pane.getMol("smiles"), read.getMol("smiles"));
					item(read.getJMenuBar(), "Edit", "selectAll").doClick();
					// the read pane made its menus and actions again, and they act on its panel
					JMenuItem delete = item(read.getJMenuBar(), "Edit", "delete");
					assertTrue(delete.isEnabled());
					delete.doClick();
					assertTrue(read.getMol().isEmpty());
				} finally {
					// The copy is a second live pane, so it is exited in finally, even when an
					// assertion fails.
					read.exit();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void statusBarHoldsTheStructureChecker() throws Exception {
		// The checker component for this panel must sit somewhere inside the pane's component
		// tree.
		SwingUtilities.invokeAndWait(() -> assertTrue(SwingUtilities.isDescendingFrom(
				CheckerStatusbarComponent.getInstance((SketchPanel) pane.getMolPanel()), pane)));
	}

	@Test
	void arrowToolOfTheToolbarDrawsArrows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			SketchPanel panel = (SketchPanel) pane.getMolPanel();
			javax.swing.AbstractButton arrow = null;
			// Scans the tools toolbar for the button whose action command is draw.arrow; when
			// several match, the last one is kept.
			for (java.awt.Component c : panel.getGUIModule().getToolBar("tools").getComponents()) {
				if (c instanceof javax.swing.AbstractButton
						&& "draw.arrow".equals(((javax.swing.AbstractButton) c).getActionCommand())) {
					arrow = (javax.swing.AbstractButton) c;
				}
			}
			arrow.doClick();
			// Clicking the arrow button switches the editor to the regular arrow sketch mode.
			assertSame(beldetia.marvin.sketch.modules.ArrowSM.Regular.class,
					panel.getEditor().getSketchMode().getClass());
		});
	}

	@Test
	void closeMenuItemTellsTheListeners() throws Exception {
		List<String> got = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// The listener collects the action command of every event the pane sends.
			pane.addActionListener((ActionEvent e) -> got.add(e.getActionCommand()));
			item(pane.getJMenuBar(), "File", "close").doClick();
		});
		// The close item sends exactly one event, with the command close.
		assertEquals(List.of("close"), got);
	}

	@Test
	void beanInfoDescribesEveryPaneProperty() {
		PropertyDescriptor[] pd = new MSketchPaneBeanInfo().getPropertyDescriptors();
		// 4 common pane properties and 9 sketcher ones; a missing accessor would cut the list short
		assertEquals(13, pd.length);
		// The last descriptor has a setter, so that property can be written.
		assertNotNull(pd[12].getWriteMethod());
	}
}
