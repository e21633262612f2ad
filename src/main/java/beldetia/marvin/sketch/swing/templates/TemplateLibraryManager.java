package beldetia.marvin.sketch.swing.templates;

/**
 * The template library manager dialog, as the template handler drives it.
 */
public interface TemplateLibraryManager {

    /**
     * Sets the size of the template icons of the dialog, in pixels.
     */
    void setTemplateLabelSize(int size);
}
