package beldetia.config.struct;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter of XML configuration files (*.xml).
 */
public class XMLFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		// Directories pass so the chooser can still open them; the extension test ignores case.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
	}

	@Override
	public String getDescription() {
		return "XML files (*.xml)";
	}
}
