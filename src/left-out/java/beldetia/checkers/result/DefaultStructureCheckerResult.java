/*
 * Holds the details of one structure-checker finding: the atoms and bonds involved, the molecule,
 * an error type, display texts and an icon. The constructor fills in defaults for missing lists
 * and type, and the getters hand each value back. equals and hashCode compare every field except
 * the icon, so two results that differ only by icon count as equal.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Description: 	This is an immutable class representing the details of a verifier failure
 *
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult{

	/**
	 * Never null after construction, because a null argument becomes a new empty list, so callers
	 * can iterate without a null check.
	 */
	private final List<MolAtom> atoms;
	private final List<MolBond> bonds;
	/**
	 * Never null after construction, because a null type becomes NO_ERROR.
	 */
	private final StructureCheckerErrorType errorType;
	private final Molecule molecule;
	private final String description;
	private final String name;
	private final String localMenuName;
	private final String helpText;
	private final Icon icon;

	public DefaultStructureCheckerResult(List<MolAtom> atoms, List<MolBond> bonds,
											StructureCheckerErrorType type, Molecule molecule,
											String description, String name, String localMenuName,
											String helpText, Icon icon){
		
		// The passed list itself is stored, not a copy.
		this.atoms = atoms==null ? new ArrayList<MolAtom>() : atoms;
		this.bonds = bonds==null ? new ArrayList<MolBond>() : bonds;
		this.errorType = type==null ? StructureCheckerErrorType.NO_ERROR : type;
		// Molecule, texts and icon are stored as given and may be null. equals and hashCode treat
		// a null in each of these as equal only to another null.
		this.molecule = molecule;
		this.description = description;
		this.name = name;
		this.localMenuName = localMenuName;
		this.helpText = helpText;
		this.icon = icon;
	}
	
	public String getHelpText() {
		return helpText;
	}
	
	public String getLocalMenuName() {
		return localMenuName;
	}
	
	public List<MolAtom> getAtoms(){
		return atoms;
	}

	public List<MolBond> getBonds(){
		return bonds;
	}

	public String getDescription() {
		return description;
	}

	public Molecule getMolecule(){
		return molecule;
	}

	public StructureCheckerErrorType getErrorType() {
		return errorType;
	}

	public String getName() {
		return name;
	}
	
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Folds each field in as 31 times the running value plus the field's hash, in a fixed order,
	 * with null counting as 0. The icon is left out to stay consistent with equals. Example:
	 * starting from 1, an empty atom list (hash 1) gives 31*1+1 = 32.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((atoms == null) ? 0 : atoms.hashCode());
		result = prime * result + ((bonds == null) ? 0 : bonds.hashCode());
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((helpText == null) ? 0 : helpText.hashCode());
		result = prime * result
				+ ((localMenuName == null) ? 0 : localMenuName.hashCode());
		result = prime * result
				+ ((molecule == null) ? 0 : molecule.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((errorType == null) ? 0 : errorType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so a subclass instance never equals a plain
		// instance.
		if (getClass() != obj.getClass())
			return false;
		DefaultStructureCheckerResult other = (DefaultStructureCheckerResult) obj;
		if (atoms == null) {
			if (other.atoms != null)
				return false;
		} else if (!atoms.equals(other.atoms))
			return false;
		if (bonds == null) {
			if (other.bonds != null)
				return false;
		} else if (!bonds.equals(other.bonds))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (helpText == null) {
			if (other.helpText != null)
				return false;
		} else if (!helpText.equals(other.helpText))
			return false;
		if (localMenuName == null) {
			if (other.localMenuName != null)
				return false;
		} else if (!localMenuName.equals(other.localMenuName))
			return false;
		if (molecule == null) {
			if (other.molecule != null)
				return false;
		} else if (!molecule.equals(other.molecule))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (errorType == null) {
			if (other.errorType != null)
				return false;
		} else if (!errorType.equals(other.errorType))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The error type appears under the label type, and the icon is not printed.
		return "DefaultStructureCheckerResult [atoms=" + atoms + ", bonds="
				+ bonds + ", description=" + description + ", helpText="
				+ helpText + ", localMenuName=" + localMenuName
				+ ", molecule=" + molecule + ", name=" + name + ", type="
				+ errorType + "]";
	}

}
