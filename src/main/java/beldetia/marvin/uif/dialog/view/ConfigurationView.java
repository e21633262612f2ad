/*
 * Shows the model's configuration list with five action buttons to its right, and hands the
 * finished panel to the model.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.dialog.model.ConfigurationModel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/** The GUI configurations of a module with buttons to activate, copy, remove, reset, customize. */
public class ConfigurationView {

    private final ConfigurationModel model;

    public ConfigurationView(ConfigurationModel model) {
        this.model = model;
    }

    public JComponent getComponent() {
        // The list elements are strings, and each is drawn using the label the model gives for it
        // rather than the raw string.
        JList list = ViewUtil.list(model.getConfigurations(), model.getSelection(), new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                return super.getListCellRendererComponent(l, model.getLabel((String)value), index, selected, focus);
            }
        });
        JPanel p = new JPanel(new BorderLayout(8, 0));
        p.add(ViewUtil.scroll(list, null), BorderLayout.CENTER);
        p.add(ViewUtil.buttons(new Action[] {model.getActivateAction(), model.getCopyAction(),
                model.getRemoveAction(), model.getResetAction(), model.getCustomizeAction()}),
                BorderLayout.EAST);
        // The model receives the built panel before it is returned.
        model.setComponent(p);
        return p;
    }
}
