package beldetia.marvin.uif.builder.impl.action;

import java.io.Serializable;

/**
 * One <code>&lt;action&gt;</code> of a module configuration: the action's ID, class, category,
 * whether it is shared by all users of the module or made for each, whether it is created
 * only when first used, and its default appearance.
 */
public class ActionDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String className;
    private String category;
    /**
     * Decides whether installSharedActions or installActions registers this definition.
     */
    private boolean shared;
    /**
     * Only takes effect together with a class name. The action is then registered as a stub and
     * configured when the manager initializes it.
     */
    private boolean lazy;
    /**
     * -1 means no preselected value. Any other value must be a valid index into the enumerated
     * action's values.
     */
    private int index = -1;
    private String name;
    private String namePattern;
    private String icon;
    private String largeIcon;
    private String tooltip;
    private String description;
    /**
     * Text in KeyStroke.getKeyStroke form, such as "control S". Text it cannot parse yields no
     * shortcut.
     */
    private String accelerator;
    private String helpID;

    /**
     * The ID is required because it is the key in every map of ActionSet. A null class name makes
     * ActionSet register a NullAction.
     */
    public ActionDefinition(String id, String className) {
        if (id == null) {
            throw new NullPointerException("Action id cannot be null!");
        }
        this.id = id;
        this.className = className;
    }

    public String getID() { return id; }
    public String getClassName() { return className; }
    public String getCategory() { return category; }
    public void setCategory(String s) { category = s; }
    public boolean isShared() { return shared; }
    public void setShared(boolean b) { shared = b; }
    public boolean isLazy() { return lazy; }
    public void setLazy(boolean b) { lazy = b; }
    /** For an enumerated action, the value index preselected; -1 if none. */
    public int getIndex() { return index; }
    public void setIndex(int i) { index = i; }
    public String getName() { return name; }
    public void setName(String s) { name = s; }
    public String getNamePattern() { return namePattern; }
    public void setNamePattern(String s) { namePattern = s; }
    public String getIcon() { return icon; }
    public void setIcon(String s) { icon = s; }
    public String getLargeIcon() { return largeIcon; }
    public void setLargeIcon(String s) { largeIcon = s; }
    public String getTooltip() { return tooltip; }
    public void setTooltip(String s) { tooltip = s; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public String getAccelerator() { return accelerator; }
    public void setAccelerator(String s) { accelerator = s; }
    public String getHelpID() { return helpID; }
    public void setHelpID(String s) { helpID = s; }
}
