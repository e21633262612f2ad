/*
 * Checks that a menu item whose action implements DynamicMenuProvider is replaced by the actions
 * the provider returns. The GUIModule is built from an inline XML module configuration, and the
 * menu is filled each time it is opened with setSelected(true). The static fields value and
 * Values.count are shared by the provider, its item actions and the test, and are not reset
 * between runs in the same JVM.
 */
package beldetia.marvin.uif.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import beldetia.marvin.uif.action.DynamicMenuProvider;
import beldetia.marvin.uif.builder.DefaultModuleConfiguration;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

/** An action that lists its own entries (a value list) fills its menu with them on each opening. */
class DynamicMenuTest {

    /**
     * The current choice, starting at 1; the item actions write it and getMenuItems reads it to
     * mark the selected item.
     */
    static int value = 1;

    /** Offers the values 0..count-1 as radio items; the current one is selected. */
    public static class Values extends AbstractAction implements DynamicMenuProvider {
        /**
         * Read on every getMenuItems call, so raising it between openings changes how many items
         * appear.
         */
        static int count = 3;

        /**
         * Builds new actions named "v0".."v(count-1)"; each is marked as a radio item and is
         * selected only when its value equals the current one.
         */
        public Action[] getMenuItems() {
            Action[] items = new Action[count];
            for (int i = 0; i < count; i++) {
                // A final copy per iteration, so each anonymous action sets its own number and not
                // the loop's last one.
                final int v = i;
                items[i] = new AbstractAction("v" + i) {
                    public void actionPerformed(ActionEvent e) {
                        value = v;
                    }
                };
                items[i].putValue("Radio", Boolean.TRUE);
                items[i].putValue("Selected", Boolean.valueOf(v == value));
            }
            return items;
        }

        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * The action class is named by its binary name with '$', and Values is public static so it can
     * be created without an outer instance.
     */
    private static final String XML = "<module><actions>"
            + "<action id='values' class='beldetia.marvin.uif.module.DynamicMenuTest$Values' name='Values'/>"
            + "</actions><configuration id='default' name='Default'>"
            + "<menubar><menu id='m' name='M'><item id='values'/></menu></menubar>"
            + "</configuration></module>";

    @Test
    void valueListFillsTheMenuAndFollowsChanges() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        GUIModule m = new GUIModule(new DefaultModuleConfiguration(
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
        JMenu menu = m.getMenuBar().getMenu(0);
        // Opening the menu fills it from the provider: with count 3 and value 1 the items are
        // v0..v2, and v1 is selected.
        menu.setSelected(true);
        assertEquals(3, menu.getItemCount());
        JRadioButtonMenuItem v1 = (JRadioButtonMenuItem) menu.getItem(1);
        assertEquals("v1", v1.getText());
        assertTrue(v1.isSelected());
        // Clicking v2 runs its action and sets value to 2.
        menu.getItem(2).doClick();
        assertEquals(2, value);
        // Close the menu and reopen it with count 4: the menu is rebuilt with 4 items, and item 2
        // is selected because value is now 2.
        menu.setSelected(false);
        Values.count = 4;
        menu.setSelected(true);
        assertEquals(4, menu.getItemCount());
        assertTrue(menu.getItem(2).isSelected());
    }
}
