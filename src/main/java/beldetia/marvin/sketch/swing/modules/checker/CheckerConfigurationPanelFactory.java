package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.marvin.sketch.swing.checker.provider.CheckerItemProvider;
import beldetia.marvin.sketch.swing.checker.reader.CheckerConfigurationReader;
import beldetia.marvin.sketch.swing.checker.writer.CheckerConfigurationWriter;
import beldetia.marvin.sketch.swing.modules.checker.provider.XMLBasedCheckerItemProvider;
import beldetia.marvin.sketch.swing.modules.checker.reader.XMLBasedCheckerConfigurationReader;
import beldetia.marvin.sketch.swing.modules.checker.writer.XMLBasedCheckerConfigurationWriter;

/**
 * Creates a {@link CheckerConfigurationPanel} with checker items provided by
 * the given {@link CheckerItemProvider}
 * 
 */
public class CheckerConfigurationPanelFactory {
	
	
	/**
	 * Creates a CheckerConfigurationPanel using the default checker config XML
	 * 
	 * @return default checker config panel
	 */
	public static CheckerConfigurationPanel createDefaultCheckerConfigPanel() {
		// The first argument is a classpath resource path and the second a file name; both are
		// handed unchanged to XMLBasedCheckerItemProvider.
		return createCheckerConfigPanel("/beldetia/checkers/resource/defaultcheckerconfig.xml", "checkerconfig.xml");
	}		
	
	/**
	 * Creates a CheckerConfigurationPanel using the given files for checker
	 * items
	 * 
	 * @return checker config panel
	 */
	public static CheckerConfigurationPanel createCheckerConfigPanel(String src,String configFile) {
		XMLBasedCheckerItemProvider provider = new XMLBasedCheckerItemProvider(src,configFile);
		// The reader gets the same provider instance used for the Add menu.
		return createCheckerConfigPanel(provider, new XMLBasedCheckerConfigurationReader(provider), new XMLBasedCheckerConfigurationWriter());
	}		
	
	/**
	 * Creates an CheckerConfigurationPanel with the given provider
	 * 
	 * @return created panel
	 */
	public static CheckerConfigurationPanel createCheckerConfigPanel(CheckerItemProvider provider, CheckerConfigurationReader reader, CheckerConfigurationWriter writer) {
		// Reader and writer are set right after construction; until then the panel cannot import
		// or export.
		CheckerConfigurationPanel panel = new CheckerConfigurationPanel(provider);
		panel.setReader(reader);
		panel.setWriter(writer);
		return panel;
	}	
}
