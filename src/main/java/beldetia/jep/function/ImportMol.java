/*
 * Parses a molecule from a string parameter with MolImporter and pushes it.
 */
package beldetia.jep.function;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jep.ChemFunction;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Imports a molecule from string.
 * 
 */
public class ImportMol extends ChemFunction {

	public ImportMol() {
        super(-1);
	}

	public void run(Stack inStack) throws ParseException {
        String source = null;
        Molecule mol = null;
        // Non-string parameters are rejected; with several strings the first one is imported,
        // since it is popped last.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object o = inStack.pop();
            if (o instanceof String) {
                source = (String)o;
            } else {
                throw new ParseException("Illegal argument: " + o);
            }
        }
        try {
            mol = MolImporter.importMol(source);
        } catch (MolFormatException e) {
            throw new ParseException(
                    "Cannot import molecule from string: " + source);
        }
        inStack.push(mol);
	}	
}
