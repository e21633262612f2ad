/*
 * Carries a checker result whose error type is EXTERNAL, plus an error code that the runner uses
 * to look up fixers for results the built-in error types do not cover. Equality and hashing start
 * from the base result and add the error code.
 */
package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

public class DefaultExternalStructureCheckerResult extends DefaultStructureCheckerResult implements ExternalStructureCheckerResult {

    private final String errorCode;

    public DefaultExternalStructureCheckerResult(List<MolAtom> atoms,
                                                 List<MolBond> bonds,
                                                 Molecule molecule,
                                                 String description,
                                                 String name,
                                                 String localMenuName,
                                                 String helpText,
                                                 String errorCode,
                                                 Icon icon) {
        super(atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name, localMenuName, helpText, icon);
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast cannot fail here, because the base equals has already returned false unless
        // both objects are of the same class.
        DefaultExternalStructureCheckerResult other = (DefaultExternalStructureCheckerResult)obj;
        if (errorCode == null) {
            if (other.errorCode != null) {
                return false;
            }
        } else if (!errorCode.equals(other.errorCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Adds 31 times the code's hash to the base hash. A null code adds 0, so the hash then
        // equals the base hash.
        return super.hashCode() + prime * (errorCode == null ? 0 : errorCode.hashCode());
    }

}
