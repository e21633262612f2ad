/*
 * Shows the presentation model's toolbar template actions as a row of toggle buttons that display
 * only icons. It listens for property changes. A useLargeIcons change switches icons between 24
 * and 16 pixels and rebuilds from the model's current actions, while a toolbar-actions change
 * rebuilds from the list carried in the event. Rebuilds are merged into one and run on the Swing
 * event thread, and every action shares one display options object so all buttons render alike.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.support.ToggleButtonBinding;
import beldetia.marvin.uif.util.swing.ExtendedToolBar;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ToolBarUI;

public class TemplateToolBar extends ExtendedToolBar implements PropertyChangeListener {
    private SketchPanel sketchPanel;
    private TemplateDisplayOption displayOptions;
    private boolean needsUpdate = false;
    private ArrayList<TemplateAction> latestActions;

    public TemplateToolBar(SketchPanel sketchPanel) {
        super();
        this.sketchPanel = sketchPanel;
        // Starts with 24-pixel icons, mode 0 (Sgroup state left as it is), the toolbar's
        // background, atom size 0.6 and scale 15 for a single atom or bond.
        displayOptions = new TemplateDisplayOption(24);
        displayOptions.setDisplayMode(0);
        displayOptions.setBackground(getBackground());
        displayOptions.setAtomSize(0.6);
        displayOptions.setSimpleMoleculeScale(15.0);
        setMargin(new Insets(0, 0, 0, 0));
        setRollover(true);
    }

    @Override
    public void setUI(ToolBarUI ui) {
        super.setUI(ui);
    }

    public TemplateDisplayOption getDisplayOptions() {
        return displayOptions;
    }

    /**
     * Only the first runnable queued after needsUpdate is set rebuilds, using the most recent list
     * passed to this method. Runnables queued before it runs find the flag cleared and return.
     */
    private synchronized void templateToolBarActionsChanged(final ArrayList<TemplateAction> actions) {
        needsUpdate = true;
        latestActions = actions;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ArrayList<TemplateAction> current;
                synchronized (TemplateToolBar.this) {
                    if (!needsUpdate) {
                        return;
                    }
                    current = latestActions;
                    needsUpdate = false;
                }
                // Buttons are rebuilt from scratch each time, so the popup listeners on the
                // removed buttons go with them.
                removeAll();
                JToggleButton btn;
                TemplateAction tact;
                for (int i = 0; i < current.size(); i++) {
                    tact = current.get(i);
                    // Because the display options are shared, a later size change affects the icon
                    // of every action.
                    tact.setDisplayOptions(displayOptions);
                    btn = new JToggleButton(tact);
                    btn.setFocusable(false);
                    ToggleButtonBinding.bind(btn, tact);
                    // Only templates that are editable get the Properties and Remove popup.
                    if (tact.getTemplate().isEditable()) {
                        sketchPanel.getTemplatePresentationModel().addPopupMenu(btn, tact);
                    }
                    add(btn);
                    // The text is cleared after the button is created from the action, so the
                    // button shows only the action's icon.
                    btn.setText(null);
                }
            }
        });
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("useLargeIcons")) {
            // Expects a Boolean new value: 24 pixels when true, 16 otherwise.
            boolean largeIcons = (Boolean) evt.getNewValue();
            displayOptions.setSize(largeIcons ? 24 : 16);
            // Only the icon size changed, so the rebuild uses the model's current copy of the
            // actions rather than an event list.
            templateToolBarActionsChanged(
                    sketchPanel.getTemplatePresentationModel().getToolbarTemplateActions());
            repaint();
        } else if (TemplatePresentationModel.TEMPLATE_TOOLBAR_ACTIONS_CHANGED.equals(evt.getPropertyName())) {
            try {
                templateToolBarActionsChanged((ArrayList<TemplateAction>) evt.getNewValue());
            } catch (ClassCastException e) {
            }
        }
    }
}
