package beldetia.jep;

/**
 * What the evaluator's configuration tells about one function: its kind,
 * description, parameters, return type, categories and examples. Code assist
 * lists it.
 */
public class CTFunctionData {

    /** A function given by a function class. */
    public static final int FUNCTION = 0;
    /** A function that runs a calculator plugin. */
    public static final int PLUGIN_FUNCTION = 1;
    /** A function defined by an expression (a macro of the configuration). */
    public static final int MACRO = 2;

    private final String name;
    /**
     * One of FUNCTION, PLUGIN_FUNCTION or MACRO. Like the name, it is fixed at construction.
     */
    private final int functionType;
    /**
     * Text fields stay null when the configuration gives no such entry, so readers must check for
     * null.
     */
    private String description = null;
    private String parameters = null;
    private String returnType = null;
    private String generalExample = null;
    private String moleculeContextExample = null;
    private String reactionContextExample = null;
    /**
     * These start as empty arrays and the setters keep them non-null, so callers can iterate them
     * without checks.
     */
    private String[] categories = new String[0];
    private UserParam[] userParams = new UserParam[0];

    public CTFunctionData(String name, int functionType) {
        this.name = name;
        this.functionType = functionType;
    }

    public String getName() {
        return name;
    }

    /**
     * @return {@link #FUNCTION}, {@link #PLUGIN_FUNCTION} or {@link #MACRO}
     */
    public int getFunctionType() {
        return functionType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the free text describing the parameters
     */
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public String getGeneralExample() {
        return generalExample;
    }

    public void setGeneralExample(String example) {
        generalExample = example;
    }

    public String getMoleculeContextExample() {
        return moleculeContextExample;
    }

    public void setMoleculeContextExample(String example) {
        moleculeContextExample = example;
    }

    public String getReactionContextExample() {
        return reactionContextExample;
    }

    public void setReactionContextExample(String example) {
        reactionContextExample = example;
    }

    /**
     * @return the categories, never null
     */
    public String[] getCategories() {
        // The array itself is returned, not a copy, so changes made by a caller show in this
        // object.
        return categories;
    }

    public void setCategories(String[] categories) {
        // A null argument becomes an empty array, which keeps the getter's never-null rule.
        this.categories = categories == null ? new String[0] : categories;
    }

    /**
     * @return the parameters one by one, never null
     */
    public UserParam[] getUserParams() {
        return userParams;
    }

    public void setUserParams(UserParam[] params) {
        userParams = params == null ? new UserParam[0] : params;
    }

    /**
     * Only the name, so lists of functions show just the name.
     */
    public String toString() {
        return name;
    }
}
