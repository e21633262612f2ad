package beldetia.marvin.uif.builder;

import beldetia.marvin.uif.builder.impl.action.Module;
import beldetia.marvin.uif.builder.impl.config.Configuration;
import beldetia.marvin.uif.builder.parser.ObjectParser;
import beldetia.marvin.uif.module.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads included GUI configuration resources (the <code>include</code> path of a
 * configuration) and keeps them, so each resource is parsed once.
 */
public final class ConfigurationRegistry {

    /**
     * One cache is shared by all callers and is keyed by the resource string alone. The class
     * argument only matters the first time a resource is loaded.
     */
    private static final ConfigurationRegistry INSTANCE = new ConfigurationRegistry();

    private final Map cache = new HashMap();

    private ConfigurationRegistry() {
    }

    public static ConfigurationRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a copy of the configuration read from the resource (found through the class'
     * loader). The resource holds a &lt;configuration&gt;, or a &lt;module&gt; whose first
     * configuration is taken.
     */
    public synchronized Configuration getActionUI(Class clazz, String resource) throws ConfigurationException {
        // The method is synchronized, so concurrent first requests for the same resource parse it
        // only once.
        Configuration c = (Configuration)cache.get(resource);
        if (c == null) {
            InputStream in = clazz.getResourceAsStream(resource);
            if (in == null) {
                throw new ConfigurationException("Configuration resource not found: " + resource);
            }
            try {
                Object o = ObjectParser.parse(new BufferedInputStream(in), null);
                if (o instanceof Module) {
                    List<String> ids = ((Module)o).getConfigurationIDs();
                    if (ids.isEmpty()) {
                        throw new ConfigurationException("No configuration in " + resource);
                    }
                    c = ((Module)o).getConfiguration(ids.get(0));
                } else if (o instanceof Configuration) {
                    c = (Configuration)o;
                } else {
                    throw new ConfigurationException("Not a configuration: " + resource);
                }
            } catch (ConfigurationException ex) {
                // The exception is rethrown as it is, so the generic catch below does not wrap it
                // a second time.
                throw ex;
            } catch (Exception ex) {
                throw new ConfigurationException(ex);
            } finally {
                // A failure to close the stream is ignored. It does not hide the result or an
                // earlier exception.
                try {
                    in.close();
                } catch (java.io.IOException ex) {
                }
            }
            // Only successful loads are cached. A failed resource is read again on the next call.
            cache.put(resource, c);
        }
        // Callers get the result of clone() instead of the cached instance. The caller below adds
        // the result into its own configuration.
        return (Configuration)c.clone();
    }
}
