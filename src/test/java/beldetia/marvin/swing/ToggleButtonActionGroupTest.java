/*
 * Checks ToggleButtonActionGroup, which ties each toggle action to a string value and adds the
 * actions to a menu as radio items. A user click selects one action and notifies listeners with
 * the value as the action command. setValue and setSelectedIndex select without notifying and
 * reject unknown values and indexes. A second test adds the group to a submenu of a popup menu.
 */
package beldetia.marvin.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

/** Radio groups of toggle actions as the display option menus use them. */
class ToggleButtonActionGroupTest {

	@Test
	void menuChoiceSelectsOneValueAndNotifies() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// The quoted character in "'W'Wireframe" becomes the mnemonic, as the check on the first
		// menu item shows.
		ToggleButtonAction wire = new ToggleButtonAction("wireframe", "'W'Wireframe");
		ToggleButtonAction stick = new ToggleButtonAction("sticks", "Sticks");
		ToggleButtonActionGroup g = new ToggleButtonActionGroup(
				new ToggleButtonAction[] {wire, stick}, new String[] {"wireframe", "sticks"});
		List<String> chosen = new ArrayList<String>();
		g.addActionListener(e -> chosen.add(e.getActionCommand()));

		JMenu menu = new JMenu("Rendering");
		g.addTo(menu, 0, 0);
		assertEquals('W', ((JRadioButtonMenuItem)menu.getItem(0)).getMnemonic());
		((JRadioButtonMenuItem)menu.getItem(1)).doClick();
		assertEquals(List.of("sticks"), chosen);
		assertTrue(stick.isSelected());
		assertFalse(wire.isSelected());
		assertFalse(menu.getItem(0).isSelected(), "items follow the actions");

		g.setValue("wireframe");   // programmatic: no notification
		// "wireframe" is the first value, so the selected index is 0; the listener list stays at
		// one entry.
		assertEquals(0, g.getSelectedIndex());
		assertEquals(1, chosen.size());
		// Only the two given values and indexes 0 and 1 are accepted; anything else throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> g.setValue("spacefill"));
		assertThrows(IllegalArgumentException.class, () -> g.setSelectedIndex(2));

		wire.setNameAndMnemonic("Wire");   // no mnemonic any more
		// Renaming the action updates the menu item already built from it.
		assertEquals("Wire", menu.getItem(0).getText());
	}

	@Test
	void groupInSubmenuOfPanelPopupIsAdded() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ToggleButtonAction wire = new ToggleButtonAction("wireframe", "Wireframe");
		ToggleButtonAction stick = new ToggleButtonAction("sticks", "Sticks");
		ToggleButtonActionGroup g = new ToggleButtonActionGroup(
				new ToggleButtonAction[] {wire, stick}, new String[] {"wireframe", "sticks"});
		JPopupMenu popup = new JPopupMenu();
		JMenu menu = new JMenu("Rendering");
		popup.add(menu);
		// The popup gets a JPanel invoker before the group is added with AUTORM; the preemptive
		// 10-second timeout makes a hang in addTo fail instead of blocking the run.
		popup.setInvoker(new JPanel());
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> g.addTo(menu, 0, MAction.AUTORM));
		assertEquals(2, menu.getItemCount());
		g.setValue("sticks");
		assertTrue(menu.getItem(1).isSelected());
	}
}
