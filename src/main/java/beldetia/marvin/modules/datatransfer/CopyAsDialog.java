package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * CopyAsDialog is a dialog for selecting the format in which molecule data is supposed
 * to be transferred to system clipboard (by "Copy As ..." functions).
 *
 */
public class CopyAsDialog extends AbstractDialog implements CallbackIface {

    
    
    private static final long serialVersionUID = -4564761584830399025L;

    public static final String COPYASDIALOGSEPARATORCLASS = "nonexistent.SEPARATOR";
    
    /**
     * Resource key of the dialog title.
     */
    private static final String TITLE_KEY = "copyasdialog.title";

    /**
     * Resource key of the list label.
     */
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";

    /**
     * Resource bundle object for string localization.
     */
    private java.util.ResourceBundle bundle;
    
    private List<String> formats;
    
    /**
     * The format selected before the creation of the dialog.
     */
    private String defaultFormat;
    
    /**
     * A list that contains all the selectable formats.
     */
    private JList selectorList;
    
    private int prevSelectedIdx = 0;
    
    /**
     * Creates a format selector dialog.
     * @param defaultFormat the format name selected initially
     */
    public CopyAsDialog(Dialog dialog, String defaultFormat) {
        super(dialog);
        init(defaultFormat);
    }

    /**
     * Creates a format selector dialog.
     * @param defaultFormat the format name selected initially
     */
    public CopyAsDialog(Frame frame, String defaultFormat) {
    	super(frame);
        init(defaultFormat);
    }  
    
    private void init(String format) {

        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        formats = ClipboardHandler.getCopyAsTransferableNames();
        this.defaultFormat = format;

    }
    
    /**
     * Builds up the component hierarchy.
     */
    
    private void initComponents() {
                
        selectorList = new JList(new Vector<String>(formats));
        selectorList.setAlignmentX(0.0f);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // A null or empty default skips the lookup, and setSelectedValue also scrolls the list to
        // the matching entry.
        if (null != defaultFormat && !"".equals(defaultFormat)) {
            selectorList.setSelectedValue(defaultFormat, true);
        } 
        
        // When the default format is missing from the list, the first entry is selected so that OK
        // never returns null while the list has entries.
        if (-1 == selectorList.getSelectedIndex() && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        
        // This is the fallback index that the selection handler restores when a separator entry is
        // chosen.
        prevSelectedIdx = selectorList.getSelectedIndex();
    }


    private void initEventHandling() {
        SelectionHandler sh = new SelectionHandler();
        selectorList.addListSelectionListener(sh);
    }
    
    /**
     * Scrolls the list so that the selected format is visible.
     */
    private void updateView() {        
        if (-1 != selectorList.getSelectedIndex()) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());            
        }
    }

    /**
     * Builds the button bar for the normal dialog.
     */
    protected JComponent buildButtonBar() {
        JButton okButton = new JButton(getOKAction());
        JButton cancelButton = new JButton(getCancelAction());
        getRootPane().setDefaultButton(okButton);
        return ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
    }

    /**
     * Builds the dialog content: a label and the list of formats.
     */
    protected JComponent buildContentPanel() {
        // These calls must come before the layout code, which wraps selectorList in a scroll pane
        // and needs it built.
        initComponents();
        initEventHandling();
        
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 0);
        contentPanel.add(new JLabel(bundle.getString(LISTLABEL_KEY)), c);
        c.gridy = 1;
        c.insets = new Insets(10, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        contentPanel.add(new JScrollPane(selectorList), c);

        // This runs after the list is placed in its scroll pane, so ensureIndexIsVisible has a
        // viewport to scroll.
        updateView();
                
        return contentPanel;
    }

	/**
	 * Stores the currently selected format as the default format.
	 */
    public void apply() {
    	// This replaces the initial format, so the "getFormat" callback returns the user's choice
    	// after OK.
    	defaultFormat =  getSelectedFormat();
    }
    
    /**
     * Returns null only when nothing is selected, for example when the format list is empty.
     */
    public String getSelectedFormat() {
        if (-1 != selectorList.getSelectedIndex()) {
            return (String)selectorList.getSelectedValue();
        }
        return null;    	
    }
    
    /**
     * Unknown ids return null, and "canceled" answers with the string "true" or "false" rather
     * than a Boolean.
     */
    public Object callback(String id, Object param) {
        
        if (id.equals("open")) {
            open();
            return null;
        }   
        
        if (id.equals("getFormat")) {
            return defaultFormat;
        }    
        
        if (id.equals("canceled")) {
            return Boolean.toString(canceled());
        }  
        
        return null;
    }

	
    private class SelectionHandler implements ListSelectionListener, ItemListener {
        
        /**
         * ListSelectionListener implementation.
         * Keeps separator entries from being selected and refreshes the view.
         */
        public void valueChanged(ListSelectionEvent evt) {
            //while adjusting, step back from separator entries
            if (evt.getValueIsAdjusting()) {
                // During a drag, any entry whose text contains "---" is a separator and is
                // replaced by the last accepted index. This assumes a selection exists; index -1
                // here would make getElementAt fail.
                if (selectorList.getModel().getElementAt(selectorList.getSelectedIndex())
                        .toString().contains("---")) {
                    selectorList.setSelectedIndex(prevSelectedIdx);
                }
                return;
            }            
            // prevSelectedIdx is updated only when the selection settles, so it never points at a
            // separator entry reached mid-drag.
            prevSelectedIdx = selectorList.getSelectedIndex();
            //update the view according to the new selection
            updateView();
        }

        /**
         * ItemListener implementation.
         */
        public void itemStateChanged(ItemEvent evt) {            
            updateView();
        }
    }
    
}
