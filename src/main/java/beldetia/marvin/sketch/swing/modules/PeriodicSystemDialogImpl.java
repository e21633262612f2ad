/*
 * Builds a non-modal dialog with a single close button and two tabs, a periodic-table panel and an
 * advanced panel, both tied to the same sketch panel. Each panel is registered as the other's
 * ToggleListener, so a toggle in one can reset the other. The panels are created only in
 * buildContentPanel, so releaseAll and setMolecule need that to have run first; releaseAll
 * notifies both panels and setMolecule forwards the molecule to the periodic panel only.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.AdvancedPanel;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class PeriodicSystemDialogImpl extends AbstractDialog implements PeriodicSystemDialog {
    private static final long serialVersionUID = -4816630285156046350L;
    
    /**
     * Resource keys looked up in this class's bundle for the title and the two tab captions.
     */
    private static final String TITLE_KEY = "Title";
    private static final String PERIODIC_TAB_KEY = "PeriodicTabTitle";
    private static final String ADVANCED_TAB_KEY = "AdvancedTabTitle";

    /* Subpanels */
    private SketchPanel sketchPanel;
    private PeriodicSystemPanel periodicPanel;
    private AdvancedPanel advancedPanel;

    public PeriodicSystemDialogImpl(Dialog owner, SketchPanel sketchPanel) {
        super(owner, "", false);
        this.sketchPanel = sketchPanel;        
    }

    public PeriodicSystemDialogImpl(Frame owner, SketchPanel sketchPanel) {
        super(owner, "", false);
        this.sketchPanel = sketchPanel;        
    }
    
    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildButtonBar()
     */
    @Override
    protected JComponent buildButtonBar() {
        // Close-only bar; selections are applied through the panels, not an OK action.
        return buildCloseButtonBar();
    }
    
    /**
     * @see beldetia.marvin.uif.util.swing.AbstractDialog#buildContentPanel()
     */
    @Override
    protected JComponent buildContentPanel() {
        ResourceBundle bundle = MolPanel.getResourceBundle(this.getClass().getName());
        
        setTitle(bundle.getString(TITLE_KEY));

        /* Call constructors */
        periodicPanel = new PeriodicSystemPanel(sketchPanel);
        advancedPanel = new AdvancedPanel(sketchPanel);

        // Cross-registration means each panel calls the other's toggleActionPerformed, not its
        // own.
        periodicPanel.setToggleListener(advancedPanel);
        advancedPanel.setToggleListener(periodicPanel);

        JTabbedPane tabpanel = new JTabbedPane();
        tabpanel.addTab(bundle.getString(PERIODIC_TAB_KEY), periodicPanel);
        tabpanel.addTab(bundle.getString(ADVANCED_TAB_KEY), advancedPanel);
        
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(tabpanel, BorderLayout.CENTER);
        
        return mainPanel;
    }
    
    /**
     * Calls the toggle callback on both panels, so neither keeps an active toggle.
     */
    public void releaseAll() {
        periodicPanel.toggleActionPerformed();
        advancedPanel.toggleActionPerformed();
    }
    
    public void setMolecule(Molecule mol) {
        periodicPanel.setMolecule(mol);
    }
    
    /* Interfaces */
    public interface ToggleListener {
        /**
         * Single callback through which one panel tells the other that a toggle happened.
         */
        public void toggleActionPerformed();
    }
}
