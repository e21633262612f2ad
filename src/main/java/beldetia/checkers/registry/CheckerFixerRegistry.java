package beldetia.checkers.registry;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.fixers.Fixes;
import beldetia.fixers.StructureFixer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pairs the configured fixers with the error types they fix. The error types of a fixer are read
 * from the {@link Fixes} annotation of its class; a fixer class without the annotation fixes
 * nothing.
 */
public class CheckerFixerRegistry {

    /**
     * Built-in error types are kept apart from the string codes of external results, which go into
     * externalFixerMap.
     */
    private final Map<StructureCheckerErrorType, List<StructureFixer>> fixerMap =
            new EnumMap<StructureCheckerErrorType, List<StructureFixer>>(StructureCheckerErrorType.class);
    private final Map<String, List<StructureFixer>> externalFixerMap =
            new HashMap<String, List<StructureFixer>>();

    /**
     * Creates the registry of the fixers the reader supplies.
     * @param reader the fixer configuration
     */
    public CheckerFixerRegistry(DefaultConfigurationReader reader) {
        // Fixers are registered in configuration order, so this order decides which fixer comes
        // first for a type.
        for (StructureFixer fixer : reader.getFixerList()) {
            register(fixer);
        }
    }

    /**
     * Registers a fixer for each error type and external error code its {@link Fixes} names.
     * @param fixer the fixer to add
     */
    public void register(StructureFixer fixer) {
        // getAnnotation sees only annotations retained at runtime, and reads the fixer's runtime
        // class.
        Fixes fixes = fixer.getClass().getAnnotation(Fixes.class);
        if (fixes == null) {
            return;
        }
        for (StructureCheckerErrorType type : fixes.value()) {
            add(fixerMap, type, fixer);
        }
        for (String code : fixes.errorCodes()) {
            add(externalFixerMap, code, fixer);
        }
    }

    /**
     * Creates the list on the first use of a key. A fixer already present by equals is not added
     * again, so registering twice keeps one entry in its first position.
     */
    private static <K> void add(Map<K, List<StructureFixer>> map, K key, StructureFixer fixer) {
        List<StructureFixer> list = map.get(key);
        if (list == null) {
            list = new ArrayList<StructureFixer>();
            map.put(key, list);
        }
        if (!list.contains(fixer)) {
            list.add(fixer);
        }
    }

    /**
     * @param errorType an error type
     * @return the fixers of the error type, empty if there is none
     */
    public List<StructureFixer> getFixer(StructureCheckerErrorType errorType) {
        List<StructureFixer> list = fixerMap.get(errorType);
        // The returned list is a read-only view, so later register calls show through it.
        return list == null ? Collections.<StructureFixer>emptyList() : Collections.unmodifiableList(list);
    }

    /**
     * @param errorCode the error code of an external checker result
     * @return the fixers declaring the code in {@link Fixes#errorCodes()}, empty if there is none
     */
    public List<StructureFixer> getExtarnalFixer(String errorCode) {
        List<StructureFixer> list = externalFixerMap.get(errorCode);
        return list == null ? Collections.<StructureFixer>emptyList() : Collections.unmodifiableList(list);
    }
}
