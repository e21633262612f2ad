package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser of journal style files, driven by {@link LoadJournalStyleDialog} through
 * callbacks: "setSketchPanel", "setLoadJSDialog" (who is told "setFileFromUsr" when a
 * file is chosen), "setFile" (the directory or file to start from), "setCommand"
 * (<code>{"open"}</code> or <code>{"save"}</code>; shows the chooser) and "getFile".
 */
public class LoadSaveJSDialog implements CallbackIface {

    private SketchPanel sketchPanel;
    private CallbackIface loadJSDialog;
    private File file;

    public Object callback(String cmd, Object obj) {
	if ("setSketchPanel".equals(cmd)) {
	    sketchPanel = (SketchPanel) obj;
	} else if ("setLoadJSDialog".equals(cmd)) {
	    loadJSDialog = (CallbackIface) obj;
	} else if ("setFile".equals(cmd)) {
	    file = (File) obj;
	} else if ("getFile".equals(cmd)) {
	    return file;
	} else if ("setCommand".equals(cmd)) {
	    String[] c = (String[]) obj;
	    // Anything other than a first element "save", including null or an empty array, opens the
	    // Open dialog.
	    choose(c != null && c.length > 0 && "save".equals(c[0]));
	}
	return null;
    }

    private void choose(boolean save) {
	JFileChooser chooser = new JFileChooser();
	if (file != null) {
	    // A directory only sets where the chooser starts; a file is also preselected.
	    if (file.isDirectory()) {
		chooser.setCurrentDirectory(file);
	    } else {
		chooser.setSelectedFile(file);
	    }
	}
	chooser.setFileFilter(new PropertiesFileFilter());
	int r = save ? chooser.showSaveDialog(sketchPanel) : chooser.showOpenDialog(sketchPanel);
	if (r == JFileChooser.APPROVE_OPTION) {
	    // file changes only on approval; after a cancel, "getFile" still returns the previous
	    // value and no callback is sent.
	    file = chooser.getSelectedFile();
	    if (loadJSDialog != null) {
		loadJSDialog.callback("setFileFromUsr", null);
	    }
	}
    }
}
