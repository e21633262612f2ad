package beldetia.jchem.cartridge.install;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * One parameter the installer asks for: its name, prompt, description, default value,
 * allowed values, whether it is a password, and the value the user gave.
 * <p>
 * Parameter definitions are read from a properties resource of this package with the keys
 * {@code <name>.prompt}, {@code <name>.description}, {@code <name>.default},
 * {@code <name>.allowed} (comma separated) and {@code <name>.password} (true/false); the
 * parameters keep the order of their prompt keys in the file.
 */
public class ParamProperties {

    private final String name;
    private final String promptMessage;
    private final String description;
    private String defaultValue;
    private final String[] allowedValues;
    private final boolean password;
    private String userInput;

    public ParamProperties(String name, String promptMessage, String description,
            String defaultValue, String[] allowedValues, boolean password) {
        this.name = name;
        this.promptMessage = promptMessage;
        this.description = description;
        this.defaultValue = defaultValue;
        this.allowedValues = allowedValues;
        this.password = password;
    }

    /**
     * A y/n question.
     */
    public static ParamProperties createYesNo(String message, boolean def) {
        // The message serves as both name and prompt.
        return new ParamProperties(message, message, "Answer y (yes) or n (no).", def ? "y" : "n",
            new String[] { "y", "n" }, false);
    }

    /**
     * Reads parameter definitions from a resource of this package.
     * @return the parameters by name, in the order of the file
     * @throws IOException if the resource is missing or cannot be read
     */
    public static Map<String, ParamProperties> loadFromResource(String resource) throws IOException {
        // The name is resolved relative to this class's package.
        InputStream in = ParamProperties.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Missing resource " + resource);
        }
        final java.util.List<String> order = new java.util.ArrayList<String>();
        // Properties keeps no order, and load() calls put for each key in file order, so the order
        // is recorded here.
        Properties p = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Object put(Object key, Object value) {
                String k = key.toString();
                if (k.endsWith(".prompt")) {
                    // Only names with a ".prompt" key become parameters.
                    order.add(k.substring(0, k.length() - ".prompt".length()));
                }
                return super.put(key, value);
            }
        };
        try {
            p.load(in);
        } finally {
            in.close();
        }
        Map<String, ParamProperties> result = new LinkedHashMap<String, ParamProperties>();
        for (String n : order) {
            String allowed = p.getProperty(n + ".allowed");
            String[] av = null;
            if (allowed != null) {
                // Spaces around the commas are dropped, so "y , n" gives "y" and "n".
                av = allowed.split("\\s*,\\s*");
            }
            result.put(n, new ParamProperties(n, p.getProperty(n + ".prompt"),
                p.getProperty(n + ".description", p.getProperty(n + ".prompt")),
                p.getProperty(n + ".default"), av,
                Boolean.parseBoolean(p.getProperty(n + ".password", "false"))));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getPromptMessage() {
        return promptMessage;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean hasDefaultValue() {
        return defaultValue != null;
    }

    /**
     * @return the allowed values, or null if any value is allowed
     */
    public String[] getAllowedValues() {
        // A copy is returned, so callers cannot change the allowed values.
        return allowedValues == null ? null : allowedValues.clone();
    }

    public boolean isPassword() {
        return password;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    /**
     * @return whether a non-empty value was given
     */
    public boolean hasUserInput() {
        // Whitespace alone counts as no input, though getUserInput still returns it as given.
        return userInput != null && userInput.trim().length() > 0;
    }

    /**
     * Takes the default value as the user's input.
     */
    public void useDefault() {
        // A parameter with no default ends up with no input.
        userInput = defaultValue;
    }

    @Override
    public String toString() {
        // Password values are masked, so this output may be logged.
        return name + "=" + (password ? "***" : userInput);
    }
}
