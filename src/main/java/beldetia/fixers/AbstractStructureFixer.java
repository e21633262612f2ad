package beldetia.fixers;

/**
 * Base class of the fixers: keeps the name and the description set by the
 * {@link StructureFixerFactory}.
 */
public abstract class AbstractStructureFixer implements StructureFixer {

    /**
     * Null until the factory sets it, so toString can return null for a fixer not built by the
     * factory.
     */
    private String name;
    private String description;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The name, as shown in lists of fixers.
     */
    @Override
    public String toString() {
        // Null when no name was set.
        return name;
    }
}
