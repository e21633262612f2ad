package beldetia.marvin.uif.shortcut;

/**
 * Base interface of all Shortcut objects. You can use this interface to put objects that represent
 * various types of interactions into ShortcutSchemes. `Interactions` here means that the
 * Shortcut should somehow describe what user interactions should be connected to actions (e.g.
 * keyboard shortcut or mouse button and keyboard modifier combination, etc.).
 */
public interface Shortcut {
    /**
     * Gets a short name describing this Shortcut. To be safe, don't make assumptions
     * whether it should be presented to users as a sole textual label or meant to be used as a
     * technical key of a dictionary internally.
     */
    public String getName();
}
