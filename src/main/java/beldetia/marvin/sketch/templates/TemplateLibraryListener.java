package beldetia.marvin.sketch.templates;

/**
 * Notified by {@link TemplateLibrary} when a template set or the list of sets changes.
 */
public interface TemplateLibraryListener {

    /**
     * The contents of one set changed.
     * @param index index of the set in the library
     */
    void templateSetChanged(int index);

    /**
     * Sets were added, removed or reordered.
     */
    void templateSetStructureChanged();
}
