package beldetia.alchemist.configbuilder.standardizer.configelements;

import beldetia.alchemist.configbuilder.ConfigElement;
import beldetia.alchemist.configbuilder.ExternalEditorSupport;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

/**
 * The transform task of a Standardizer configuration: a named reaction (kept as CXSMARTS text,
 * and as a molecule while it is edited) with the search options of its matching.
 * {@link #toXML()} gives the task as an element of the Standardizer's XML configuration.
 */
public class TransformElement extends ConfigElement implements ExternalEditorSupport {

	private String name = "Transform";

	/**
	 * Never null: setStructure turns null into "". Callers therefore test for "" rather than null.
	 */
	private String structure = "";

	private Molecule molecule;

	private MolSearchOptions searchOptions = new MolSearchOptions();

	private String editorMode = MODE_DEFAULT;

	public TransformElement() {
		super("Transform: a reaction applied at each of its hits");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		// PropertyChangeSupport sends no event when the old and new values are equal and not null.
		firePropertyChange("Name", old, name);
	}

	/**
	 * @return the reaction as CXSMARTS, "" if none is set
	 */
	public String getStructure() {
		return structure;
	}

	public void setStructure(String structure) {
		String old = this.structure;
		this.structure = structure == null ? "" : structure;
		firePropertyChange("Structure", old, this.structure);
	}

	/**
	 * @return the molecule handed to the external editor, or null
	 */
	public Molecule getMolecule() {
		return molecule;
	}

	public void setMolecule(Molecule molecule) {
		Molecule old = this.molecule;
		this.molecule = molecule;
		firePropertyChange("Molecule", old, molecule);
	}

	public MolSearchOptions getSearchOptions() {
		return searchOptions;
	}

	public void setSearchOptions(MolSearchOptions searchOptions) {
		MolSearchOptions old = this.searchOptions;
		this.searchOptions = searchOptions;
		// Editors change the same options object in place and pass it back. Old and new are then
		// one object, so no "SearchOptions" event reaches listeners.
		firePropertyChange("SearchOptions", old, searchOptions);
	}

	public String getEditorMode() {
		return editorMode;
	}

	public void setEditorMode(String mode) {
		String old = this.editorMode;
		this.editorMode = mode;
		firePropertyChange(PROPERTY_EDITOR_MODE, old, mode);
	}

	@Override
	protected void copyValues(ConfigElement copy) {
		TransformElement c = (TransformElement) copy;
		// The copy gets its own options and molecule, so editing it leaves the original untouched.
		// Name and structure are immutable strings and stay shared.
		c.searchOptions = (MolSearchOptions) searchOptions.clone();
		c.molecule = molecule == null ? null : molecule.cloneMolecule();
	}

	/**
	 * @return the task as a <code>Transformation</code> element of the Standardizer's XML
	 *         configuration, identified by the name
	 */
	public String toXML() {
		// Both values sit inside double-quoted attributes. For example, the name a & "b" is
		// written as a &amp; &quot;b&quot;.
		return "<Transformation ID=\"" + escape(name) + "\" Structure=\"" + escape(structure) + "\"/>";
	}

	private static String escape(String s) {
		// & is replaced first. Otherwise the & of an inserted "&quot;" would become "&amp;quot;".
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
