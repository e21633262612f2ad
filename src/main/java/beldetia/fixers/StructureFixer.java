package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Interface for a class that fixes the problem a {@link beldetia.checkers.StructureChecker}
 * reported. The error types a fixer handles are declared with the {@link Fixes} annotation.
 */
public interface StructureFixer {

    /**
     * Fixes the error described by the result; the molecule of the result is edited in place.
     * @param result the result of a checker
     * @return true if the fix succeeded
     */
    public boolean fix(StructureCheckerResult result);

    /**
     * @return the name of the fixer
     */
    public String getName();

    /**
     * Sets the name of the fixer.
     * @param name the name shown to the user
     */
    public void setName(String name);

    /**
     * @return the description of the fixer
     */
    public String getDescription();

    /**
     * Sets the description of the fixer.
     * @param description the text shown to the user
     */
    public void setDescription(String description);
}
