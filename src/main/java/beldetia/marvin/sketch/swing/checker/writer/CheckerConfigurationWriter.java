package beldetia.marvin.sketch.swing.checker.writer;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import java.io.OutputStream;
import java.util.List;

/**
 * Represents the writer of the configuration
 */
public interface CheckerConfigurationWriter {

	/**
	 * Writes the item configuration to OutputStream
	 */
	void writeConfiguration(List<CheckerConfigurationItem> items, OutputStream output);
	
}
