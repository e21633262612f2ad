/*
 * Tests that build a GUIModule from a module configuration XML. The actions it declares are
 * created from their class names, given values by configurers, and placed in menus and toolbars.
 * The tests check the built components, hidden and added items, saving and loading customizations,
 * and the dialog models that edit the configuration. Clicked actions record themselves in the
 * static RUN list, so a test that asserts on RUN clears it first. Tests that build Swing
 * components are skipped without a display.
 */
package beldetia.marvin.uif.module;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

import beldetia.marvin.uif.builder.DefaultModuleConfiguration;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.support.DefaultItem;

/** A module configuration XML builds a menu bar and toolbar whose actions run. */
class GUIModuleTest {

	/**
	 * Shared by every test in the class. Hello and Toggle append a line each time they run.
	 */
	static final List<String> RUN = new ArrayList<String>();

	/**
	 * Records the "app" value that the configurer added in load() puts on each action, so it
	 * yields "hello:me".
	 */
	public static class Hello extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			RUN.add("hello:" + getValue("app"));
		}
	}

	/**
	 * Its "Selected" value starts false. The module makes a check box menu item for it, and after
	 * one click the action records "toggle:true".
	 */
	public static class Toggle extends AbstractAction {
		public Toggle() {
			putValue("Selected", Boolean.FALSE);
		}
		public void actionPerformed(ActionEvent e) {
			RUN.add("toggle:" + getValue("Selected"));
		}
	}

	/**
	 * Three actions, one of them naming a class that does not exist. A '&' (written &amp;) marks
	 * the mnemonic letter, as 'F' in &File shows. The File menu holds hello, a separator and
	 * toggle, so toggle is menu component 2.
	 */
	private static final String XML =
		"<module><actions>"
		+ "<action id='hello' class='beldetia.marvin.uif.module.GUIModuleTest$Hello' name='&amp;Hello' accelerator='ctrl H'/>"
		+ "<action id='toggle' class='beldetia.marvin.uif.module.GUIModuleTest$Toggle' name='Toggle'/>"
		+ "<action id='broken' class='no.such.Action' name='Broken'/>"
		+ "</actions>"
		+ "<configuration id='default' name='Default'>"
		+ "<menubar><menu id='file' name='&amp;File'><item id='hello'/><separator/><item id='toggle'/></menu></menubar>"
		+ "<toolbar id='general' name='General' style='text'><item id='hello'/><item id='toggle'/></toolbar>"
		+ "</configuration></module>";

	/**
	 * Each module action gets "app" set to "me" from the configurer.
	 */
	private static GUIModule load() throws Exception {
		GUIModule m = new GUIModule(new DefaultModuleConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
		m.addConfigurer(a -> ((javax.swing.Action)a).putValue("app", "me"));
		return m;
	}

	/** The action buttons of the toolbar (without its overflow button). */
	private static List<AbstractButton> buttons(JToolBar tb) {
		List<AbstractButton> r = new ArrayList<AbstractButton>();
		// The overflow button is also an AbstractButton, so it is left out by identity.
		java.awt.Component more = ((beldetia.marvin.uif.util.swing.ExtendedToolBar)tb).getMoreComponent();
		for (java.awt.Component c : tb.getComponents()) {
			if (c instanceof AbstractButton && c != more) {
				r.add((AbstractButton)c);
			}
		}
		return r;
	}

	@Test
	void menuBarAndToolBarRunTheirActions() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		RUN.clear();
		GUIModule m = load();
		JMenuBar bar = m.getMenuBar();
		assertEquals(1, bar.getMenuCount());
		JMenu file = bar.getMenu(0);
		assertEquals("File", file.getText());
		assertEquals('F', file.getMnemonic());
		file.setSelected(true);   // lazy menus fill on selection
		JMenuItem hello = file.getItem(0);
		assertEquals("Hello", hello.getText());
		assertEquals(KeyStroke.getKeyStroke("ctrl H"), hello.getAccelerator());
		hello.doClick();
		// Index 2, because the separator takes index 1.
		JMenuItem toggle = (JMenuItem)file.getMenuComponent(2);
		assertTrue(toggle instanceof JCheckBoxMenuItem);
		toggle.doClick();
		assertEquals(List.of("hello:me", "toggle:true"), RUN);

		JToolBar tb = m.getToolBar("general");
		assertEquals("General", tb.getName());
		List<AbstractButton> buttons = buttons(tb);
		assertEquals(2, buttons.size());
		AbstractButton b = buttons.get(0);
		assertEquals("Hello", b.getText());
		b.doClick();
		// The toolbar button shows the state the menu click left, since both use the same Toggle
		// action.
		assertTrue(buttons.get(1).isSelected(), "toggle state shared with menu");
		// The third entry, after the two menu clicks.
		assertEquals("hello:me", RUN.get(2));
		assertNull(m.getToolBar("none"));
	}

	@Test
	void hiddenItemsAndCustomizationRoundTrip() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DefaultModuleConfiguration conf = new DefaultModuleConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		GUIModule m = new GUIModule(conf);
		GUIRegistry reg = m.getGUIRegistry();
		// Changing the registry updates the live toolbar. Hello is hidden and the item for the
		// class that does not exist is added.
		reg.getToolBar("general").getItem("hello").setVisible(false);
		reg.getToolBar("general").add(new DefaultItem("broken"));
		JToolBar tb = m.getToolBar("general");
		// Toggle plus the item for the missing class; hello is hidden.
		assertEquals(2, buttons(tb).size(), "hidden item left out, unknown class gives an inert item");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		conf.saveConfiguration(out);
		DefaultModuleConfiguration fresh = new DefaultModuleConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		// The saved customization is loaded into a fresh configuration built from the same XML.
		// There it gives three items (hidden hello, toggle and the added item).
		fresh.loadConfiguration(new ByteArrayInputStream(out.toByteArray()));
		GUIRegistry reloaded = fresh.getActiveRegistry();
		assertFalse(reloaded.getToolBar("general").getItem("hello").isVisible());
		assertEquals(3, reloaded.getToolBar("general").getItemCount());
	}

	@Test
	void serializedConfigurationReadsBackAndOtherObjectsAreRefused() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DefaultModuleConfiguration conf = new DefaultModuleConfiguration(
				new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
		GUIModule m = new GUIModule(conf);
		m.getGUIRegistry().getToolBar("general").getItem("hello").setVisible(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The active registry with hello hidden is exported and imported again under a new id. It
		// has two items because nothing was added in this test.
		conf.exportConfiguration(out, "default", true);
		String id = conf.importConfiguration(new ByteArrayInputStream(out.toByteArray()), true);
		GUIRegistry imported = conf.getRegistry(id);
		assertEquals(2, imported.getToolBar("general").getItemCount());
		assertFalse(imported.getToolBar("general").getItem("hello").isVisible());
		assertEquals("file", imported.getMenuBar().getItem(0).getID());

		ByteArrayOutputStream date = new ByteArrayOutputStream();
		try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(date)) {
			// A serialized Date stands for an object of another class. Importing it throws
			// InvalidClassException instead of reading it.
			oos.writeObject(new java.util.Date(0));
		}
		assertThrows(java.io.InvalidClassException.class,
				() -> conf.importConfiguration(new ByteArrayInputStream(date.toByteArray()), true));
	}

	@Test
	void dialogModelsEditTheLiveToolBarAndConfigurations() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		GUIModule m = load();
		JToolBar tb = m.getToolBar("general");
		beldetia.marvin.uif.dialog.model.ItemGroupModel items =
				new beldetia.marvin.uif.dialog.model.ItemGroupModel(m.getGUIRegistry().getToolBar("general"), m.getActions());
		// Selecting row 0 (hello) and moving it down one place puts Toggle first on the live
		// toolbar.
		items.getSelection().setSelectionInterval(0, 0);
		items.move(1);
		assertEquals("Toggle", buttons(tb).get(0).getText());
		assertNotNull(beldetia.marvin.uif.dialog.CustomizeDialog.create(null, m).getContentPane());

		beldetia.marvin.uif.dialog.model.ConfigurationModel conf =
				new beldetia.marvin.uif.dialog.model.ConfigurationModel(m, null);
		// copy() selects the new configuration's id, activate() makes it the module's active one,
		// and its label is "Default (copy) *".
		conf.copy();
		String copy = conf.getSelectedID();
		assertNotEquals("default", copy);
		conf.activate();
		assertEquals(copy, m.getConfiguration().getActive());
		assertEquals("Default (copy) *", conf.getLabel(copy));
	}

	@Test
	void namePatternWithAnEscapedReferenceNamesTheButton() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// In the XML the pattern reads \${app} is ${app}. The escaped reference stays literal and
		// the other becomes "me", giving "${app} is me".
		GUIModule m = new GUIModule(new DefaultModuleConfiguration(new ByteArrayInputStream((
				"<module><actions><action id='hello' class='beldetia.marvin.uif.module.GUIModuleTest$Hello'"
				+ " name='Hello' namePattern='\\${app} is ${app}'/></actions>"
				+ "<configuration id='default' name='Default'><toolbar id='general' name='General' style='text'>"
				+ "<item id='hello'/></toolbar></configuration></module>").getBytes(StandardCharsets.UTF_8))));
		m.addConfigurer(a -> ((javax.swing.Action)a).putValue("app", "me"));
		assertEquals("${app} is me", buttons(m.getToolBar("general")).get(0).getText());
	}

	@Test
	void moreButtonPopupKeepsTheFrameFocusable() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		javax.swing.JFrame frame = new javax.swing.JFrame();
		try {
			javax.swing.SwingUtilities.invokeAndWait(() -> {
				beldetia.marvin.uif.util.swing.ExtendedToolBar tb = new beldetia.marvin.uif.util.swing.ExtendedToolBar();
				// Eight buttons in a 150-pixel-wide column do not all fit, so the toolbar's
				// overflow button has items to show.
				for (int i = 0; i < 8; i++) {
					tb.add(new javax.swing.JButton("B" + i));
				}
				javax.swing.JPanel side = new javax.swing.JPanel(new java.awt.BorderLayout());
				side.setPreferredSize(new java.awt.Dimension(150, 300));
				side.add(tb, java.awt.BorderLayout.NORTH);
				frame.getContentPane().add(side, java.awt.BorderLayout.WEST);
				frame.setSize(600, 400);
				frame.setVisible(true);
				frame.validate();
				((AbstractButton)tb.getMoreComponent()).doClick();  // the popup fits in the frame
			});
			// Checked after invokeAndWait returns, once the popup has opened from the overflow
			// button.
			assertTrue(frame.getFocusableWindowState());
		} finally {
			frame.dispose();
		}
	}

	@Test
	void malformedConfigurationIsReported() {
		// The unknown element is rejected while the XML is read, so the constructor throws. No
		// display is needed, which is why there is no headless check.
		assertThrows(ConfigurationException.class, () -> new DefaultModuleConfiguration(
				new ByteArrayInputStream("<module><configuration><menubar><bogus/></menubar></configuration></module>"
						.getBytes(StandardCharsets.UTF_8))));
	}
}
