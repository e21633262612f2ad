package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Utility class for building a comboBox for changing the 
 * zoom level of a <a href="SketchPanel.html">SketchPanel</a> instance.
 */
public class ZoomTool implements java.io.Serializable {
    
    /** The tooltip for the combo box. */
    private static final String TOOLTIP = "Zoom Level";
    
    /** The prototype value to determine the preferred size. */
    private static final String PROTOTYPE_VALUE = "9999%";

    /** The panel where the Zoom Tool is used. */
    private SketchPanel panel;
    
    /** The model generator for the zoom levels. */
    private ZoomModel zoomModel;
    
    /** The combo box. */
    private JComboBox comboBox;
    
    /** The combo box model. */
    private Model comboBoxModel;
    
    /**
     * Creates new instance of ZoomTool.
     * 
     * @param panel the sketch panel to be zoomed by this tool.
     */
    public ZoomTool(final SketchPanel panel) {
        this.panel = panel;
        this.zoomModel = new ZoomModel(panel);
        this.comboBoxModel = new Model(zoomModel);
    }
    
    /**
     * Returns the ready-made combo box widget.
     * 
     * @return the combo box component
     */
    public JComponent getTool() {
        if (this.comboBox == null) {
            // The combo box and its listener are created lazily and only once; later calls return
            // the same instance.
            comboBox = createTool();
            this.panel.addPropertyChangeListener(new ScaleHandler(this, panel));
            // Syncs the displayed value with the panel's current scale right away, rather than
            // waiting for the first scale event.
            scaleChanged();
        }
        
        return comboBox;
    }
    
    /**
     * Creates the ComboBox used to dynamically set the zoom
     * ratio.
     * 
     * @return the new combo box.
     */
    private JComboBox createTool() {        
        JComboBox comboBox = new JComboBox(comboBoxModel) {

            /**
             * Limit the maximum size to keep BoxLayout
             * happy. 
             */
            @Override
            public Dimension getMaximumSize() {
                // Capping the maximum at the preferred size keeps BoxLayout from stretching the
                // combo box.
                return super.getPreferredSize();
            }
            
            /**
             * Refills the model with the latest zoom levels before
             * the item count is returned.
             */
            @Override
            public int getItemCount() {
                if (dataModel instanceof Model) {
                    Model zoomModel = (Model)dataModel;
                    
                    // This guard stops recursion: update() itself triggers model events that can
                    // call getItemCount again.
                    if (!zoomModel.isUpdating()) {
                        zoomModel.update();
                    }
                }
                
                // The items are rebuilt on every call so the list reflects the zoom levels current
                // at that moment.
                return super.getItemCount();
            }
            
        };
        
        comboBox.setToolTipText(TOOLTIP);
        comboBox.setAlignmentX(0);
        comboBox.setAlignmentY(0.5f);
        // The prototype "9999%" fixes the width, so the box does not resize with each selection.
        comboBox.setPrototypeDisplayValue(PROTOTYPE_VALUE);

        //Reconfigure the editor whenever it is replaced.
        comboBox.addPropertyChangeListener("editor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                configureEditor((JComboBox)evt.getSource());
            }
        });

        comboBox.setEditable(true);
        comboBox.addItemListener(new ItemHandler());
        // The client property keyed by this tool lets the tool be found from the component.
        comboBox.putClientProperty(this, this);

        configureEditor(comboBox);
        
        return comboBox;
    }
    
    /**
     * Called when the scale property of the sketch panel changes.
     */
    private void scaleChanged() {
        // This guard prevents re-entry while the model is being rebuilt or the selection is being
        // set programmatically.
        if (comboBoxModel.isUpdating()) {
            return;
        }
        
        // The updating flag suppresses selectedItemChanged, so setting the item from the panel's
        // scale does not feed back into a zoom change.
        comboBoxModel.setUpdating(true);
        try {
            comboBox.setSelectedItem(zoomModel.getSelectedItem());
        } finally {
            comboBoxModel.setUpdating(false);
        }
    }

    /**
     * Called when the selected item of the combo box changes.
     */
    private void selectedItemChanged() {
        if (comboBoxModel.isUpdating()) {
            return;
        }
        
        // A null selection, such as a cleared editor, restores the current scale instead of
        // zooming.
        if (comboBox.getSelectedItem() == null) {
            scaleChanged();
            return;
        }
        
        // Typed or chosen text is passed to the ZoomModel as a string; parsing it is left to the
        // ZoomModel.
        zoomModel.setSelectedItem(comboBox.getSelectedItem().toString());
    }

    /**
     * Configures the editor of the combo box.
     * @param comboBox the comboBox with the editor.
     */
    private static void configureEditor(final JComboBox comboBox) {
        if (comboBox.getEditor() != null && 
            comboBox.getEditor().getEditorComponent() instanceof JTextField) {
            JTextField tf = (JTextField)comboBox.getEditor().getEditorComponent();
            // Matches the editor width to the prototype: 5 columns for "9999%".
            tf.setColumns(PROTOTYPE_VALUE.length());
            tf.setToolTipText(TOOLTIP);
        }
    }
    
    /**
     * Performs zoom operation specified by an item 
     * selection action.
     */
    private class ItemHandler implements ItemListener {
        
        /** {@inheritDoc} */
        public void itemStateChanged(final ItemEvent event) {
            // Only SELECTED is handled, because a selection change also fires a DESELECTED event
            // for the old item.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                selectedItemChanged();
            }
        }
    }
    
    /**
     * Updates the combo box when the scale
     * property of the panel changes.
     */
    private static class ScaleHandler extends WeakPropertyChangeListener {

        /**
         * Creates a ScaleHandler for a {@code referer}
         * with a {@code panel}.
         * 
         * @param referer the object that will be referered.
         * @param panel   the sketch panel the {@code referer} listens.
         */
        @SuppressWarnings("unchecked")
        public ScaleHandler(final ZoomTool referer, final SketchPanel panel) {
            super(referer, panel);
        }

        /**
         * Notifies the {@code referer} when the 
         * scale property of the panel changes.
         * 
         * @param referer the referer of the <code>PropertyChangedEvent</code>.
         * @param source the source of the <code>PropertyChangedEvent</code>.
         * @param event the <code>PropertyChangedEvent</code>.
         */
        @Override
        protected void propertyChanged(final Object referer, 
                                       final Object source, 
                                       final PropertyChangeEvent event) {
            // A null property name is treated as a possible scale change.
            if (event.getPropertyName() == null || 
                    "scale".equals(event.getPropertyName())) {
                ((ZoomTool)referer).scaleChanged();
            }
        }
    }
    
    /**
     * Creates a <a href="ComboBoxModel.html">ComboBoxModel</a>
     * instance containing the zoom levels provided by a
     * <tt>ZoomModel</tt>.
     */
    private static class Model extends DefaultComboBoxModel {
        
        /** True if the model is being updated. */
        private boolean updating;
        
        /** A ZoomModel to generate values. */
        private ZoomModel zoomModel;
        
        /**
         * Creates a <tt>Model</tt> instance associated with the given <tt>
         * ZoomModel</tt>.
         *
         * @param zoomModel a <tt>ZoomModel</tt> instance providing the values
         * for this model.
         */
        public Model(final ZoomModel zoomModel) {
            this.zoomModel = zoomModel;
        }
        
        /** @return true if the model is being updated. */
        public boolean isUpdating() {
            return updating;
        }
        
        /**
         * Sets the {@code updating} flag.
         * 
         * @param updating the new value of the flag.
         */
        public void setUpdating(final boolean updating) {
            this.updating = updating;
        }
        
        /**
         * Updates the values, cleaning old values and replacing them 
         * with the new ones.
         * 
         */
        public void update() {
            updating = true;
            try {
                // The selection is saved before the list is cleared; removeAllElements would
                // otherwise drop it.
                Object selectedItem = getSelectedItem();
        
                removeAllElements();
        
                String[] values = zoomModel.getItems();
        
                for (int i = 0; i < values.length; i++) {
                    addElement(values[i]);
                }
        
                // This restores the previous selection even if it is no longer among the new
                // items, such as a custom typed zoom.
                setSelectedItem(selectedItem);
            } finally {
                // The finally block clears the flag even if getItems throws, so later updates are
                // not blocked forever.
                updating = false;
            }
        }
    }
}
