package beldetia.checkers.registry.configuration.reader;

import beldetia.fixers.StructureFixer;
import beldetia.fixers.StructureFixerFactory;

import java.util.List;

/**
 * Supplies the fixers of the registry: those of the default fixer configuration
 * (<code>/beldetia/fixers/resource/defaultfixerfactoryconfig.xml</code> and the user's
 * <code>fixerfactoryconfig.xml</code> dotfile), or those of a given configuration file.
 */
public class DefaultConfigurationReader {

    /**
     * All fixer reading is delegated to this factory; the reader keeps no list of its own.
     */
    private final StructureFixerFactory factory;

    /**
     * Reads the default fixer configuration.
     */
    public DefaultConfigurationReader() {
        factory = new StructureFixerFactory();
    }

    /**
     * Reads the fixer configuration file at the given path instead of the default one.
     * @param fixerConfigurationPath path of a fixer factory configuration XML
     */
    public DefaultConfigurationReader(String fixerConfigurationPath) {
        factory = new StructureFixerFactory(fixerConfigurationPath);
    }

    /**
     * @return the configured fixers, named and described by the configuration
     */
    public List<StructureFixer> getFixerList() {
        // The factory is asked again on every call.
        return factory.getFixers();
    }
}
