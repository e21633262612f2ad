/*
 * Shows a MoleculeViewer preview next to a JFileChooser. It loads the selected file whenever its
 * path changes and relays the viewer's "molPosition" changes to this panel's own listeners.
 */
package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Accessory component for JFileChooser
 */
public class MoleculeViewAccessory extends JPanel implements PropertyChangeListener {
    
	private static final long serialVersionUID = -5123713451624419144L;
	private MoleculeViewer molViewer;
	/**
	 * Path of the last loaded file. An empty string means no file has been loaded or a reload has
	 * been forced.
	 */
	private String lastFileName = new String("");
	
	public MoleculeViewAccessory(JFileChooser jfc) {
		jfc.addPropertyChangeListener(this);
		molViewer = new MoleculeViewer();
		molViewer.setChkPreview(true);
		molViewer.addPropertyChangeListener("molPosition", this);
		initialize();
	}
	
	private void initialize() {
        setLayout(new BorderLayout());
		add(molViewer, java.awt.BorderLayout.CENTER);
	}

	public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            File file = (File)e.getNewValue();
            if (file != null) {
                String fileName = file.getAbsolutePath();
                // The comparison ignores case, so selecting a path that differs only in letter
                // case does not reload.
                if (!fileName.equalsIgnoreCase(lastFileName)) {
                	lastFileName = fileName;
                	molViewer.setMoleculeFilePath(fileName,0);
                }
            }
        }
       	// Old and new values are turned into ints through toString. Equal values fire no event, as
       	// with Component.firePropertyChange.
       	if (prop.equals("molPosition")) {
       		firePropertyChange("molPosition",Integer.parseInt(e.getOldValue().toString()),Integer.parseInt(e.getNewValue().toString()));
       	}
	}

   /**
    * Clears lastFileName so that selecting the same file again reloads it.
    */
   public void forceMoleculeReload() {
			lastFileName = "";
	}
}
