/*
 * Holds the outcome of one structure check: the atoms and bonds where the problem lies, its error
 * type, a molecule, and the text and icon used to show it. Every value is set once in the
 * constructor and only read back through the getters. Subclasses add their own fields and extend
 * equals and hashCode by calling these first. Equality and hashing cover every field except the
 * icon.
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
 * Base result of an <code>StructureChecker</code>.
 * It has an list of target atoms. The atoms are the described problem (was sucessfully filtered out)
 * Has a string description of the found problem.
 * It has new molecule which is the result of the success check.
 *
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult {

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show
     * through getAtoms. The bond list follows the same rule.
     */
    private final List<MolAtom> atoms;
    private final List<MolBond> bonds;
    private final StructureCheckerErrorType errorType;
    /**
     * Stored as given and may be null; no default replaces it.
     */
    private final Molecule molecule;
    private final String description;
    private final String name;
    private final String localMenuName;
    private final String helpText;
    /**
     * Kept for display only; equals, hashCode and toString leave it out.
     */
    private final Icon icon;

    /**
     *
     * @param atoms the atoms that has been filtered, optional field.
     * @param bonds the bond that has been filtered, optional field.
     * @param type the type of the error
     * @param molecule the new molecule, that is the result of the success check.
     * @param description the description the error report.
     * @param helpText help text to describe the error and the possible fixer actions.
     * @param icon optional icon representing the error.
     */
    public DefaultStructureCheckerResult(List<MolAtom> atoms, List<MolBond> bonds,
                                         StructureCheckerErrorType type, Molecule molecule,
                                         String description, String name, String localMenuName,
                                         String helpText, Icon icon) {
        // These defaults mean getAtoms, getBonds and getErrorType never return null. For example,
        // passing null atoms and a null type gives an empty atom list and NO_ERROR.
        this.atoms = atoms == null ? new ArrayList<MolAtom>() : atoms;
        this.bonds = bonds == null ? new ArrayList<MolBond>() : bonds;
        this.errorType = type == null ? StructureCheckerErrorType.NO_ERROR : type;
        this.molecule = molecule;
        this.description = description;
        this.name = name;
        this.localMenuName = localMenuName;
        this.helpText = helpText;
        this.icon = icon;
    }

    @Override
    public String getHelpText() {
        return helpText;
    }

    @Override
    public String getLocalMenuName() {
        return localMenuName;
    }

    @Override
    public List<MolAtom> getAtoms() {
        return atoms;
    }

    @Override
    public List<MolBond> getBonds() {
        return bonds;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public int hashCode() {
        // Accumulates with multiplier 31 over the same eight fields that equals compares, so equal
        // results get equal hashes. Example: empty lists, null strings and molecule, and NO_ERROR.
        // Start at 1; atoms give 31 + 1 = 32 (an empty list hashes to 1); bonds give 32 * 31 + 1 =
        // 993; each null field then only multiplies by 31, until the error type's hash is added.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((atoms == null) ? 0 : atoms.hashCode());
        result = prime * result + ((bonds == null) ? 0 : bonds.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
        result = prime * result + ((localMenuName == null) ? 0 : localMenuName.hashCode());
        result = prime * result + ((molecule == null) ? 0 : molecule.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // This needs an exact class match, not instanceof, so a base result never equals a
        // subclass result. Subclasses rely on this to cast safely after super.equals returns true.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DefaultStructureCheckerResult other = (DefaultStructureCheckerResult)obj;
        // Each field is compared in a null-aware way, so two nulls count as equal. Lists compare
        // element by element, in order.
        if (atoms == null) {
            if (other.atoms != null) {
                return false;
            }
        } else if (!atoms.equals(other.atoms)) {
            return false;
        }
        if (bonds == null) {
            if (other.bonds != null) {
                return false;
            }
        } else if (!bonds.equals(other.bonds)) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (helpText == null) {
            if (other.helpText != null) {
                return false;
            }
        } else if (!helpText.equals(other.helpText)) {
            return false;
        }
        if (localMenuName == null) {
            if (other.localMenuName != null) {
                return false;
            }
        } else if (!localMenuName.equals(other.localMenuName)) {
            return false;
        }
        if (molecule == null) {
            if (other.molecule != null) {
                return false;
            }
        } else if (!molecule.equals(other.molecule)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (errorType == null) {
            if (other.errorType != null) {
                return false;
            }
        } else if (!errorType.equals(other.errorType)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The error type is printed under the label type, and the icon is not printed.
        return "DefaultStructureCheckerResult [atoms=" + atoms + ", bonds=" + bonds + ", description=" + description
          + ", helpText=" + helpText + ", localMenuName=" + localMenuName
          + ", molecule=" + molecule + ", name=" + name
          + ", type=" + errorType + "]";
    }

}
