package beldetia.marvin.sketch.swing.checker.reader;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.util.DotfileUtil;

import java.io.InputStream;
import java.util.List;

/**
 * Represents the reader of the configuration
 */
public interface CheckerConfigurationReader {
	
	/**
	 * Reads the item configuration from InputStream
	 */
	List<CheckerConfigurationItem> readConfiguration(InputStream input);

	String DEFAULT_CHECKERS_CONFIG_PATH = "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml";
	/**
	 * Resolved once, when the interface is first initialised, from the user's dot-file directory.
	 */
	String USER_CHECKERS_CONFIG_PATH = DotfileUtil.getDotFile("/checkers.xml").getAbsolutePath();
}
