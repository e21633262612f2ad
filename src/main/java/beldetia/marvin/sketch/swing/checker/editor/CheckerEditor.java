package beldetia.marvin.sketch.swing.checker.editor;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.JComponent;

/**
 * Represents the editor of a Checker
 */
public interface CheckerEditor {
	
	/**
	 * Returns the editor component of a Checker.
	 */
	JComponent getEditorComponent(CheckerConfigurationItem item);

}
