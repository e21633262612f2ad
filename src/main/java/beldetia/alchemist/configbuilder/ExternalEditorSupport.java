package beldetia.alchemist.configbuilder;

/**
 * A config element whose value can be edited in an external editor (e.g. a sketcher). Setting
 * the mode to "external" asks the builder to open the external editor; the element fires an
 * "Editormode" property change, and the mode returns to "default" when the editing ends.
 */
public interface ExternalEditorSupport {

	/** The mode while no external editor is open. */
	String MODE_DEFAULT = "default";

	/** The mode while the external editor is open. */
	String MODE_EXTERNAL = "external";

	/** The name of the property change fired when the mode changes. */
	String PROPERTY_EDITOR_MODE = "Editormode";

	/**
	 * @param mode "external" or "default"
	 */
	void setEditorMode(String mode);

	/**
	 * Returns MODE_EXTERNAL while the external editor is open and MODE_DEFAULT otherwise.
	 */
	String getEditorMode();
}
