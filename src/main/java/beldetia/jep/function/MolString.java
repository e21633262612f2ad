/*
 * Converts one molecule, or an array of molecules, into a text string in the requested format and
 * pushes that string. Arguments are sorted by runtime type and may come in any order: a String is
 * the required format, an Integer or Double sets the clean level, and an int[] selects atoms. A
 * single molecule is cleaned and converted through cloneMolecule, or through clonecopy onto the
 * selected atoms. An array is written through MolExporter into an in-memory buffer.
 */
package beldetia.jep.function;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.jep.ChemFunction;
import beldetia.marvin.io.MolExportException;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Stack;

/**
 * &quot;MolString&quot; command for jep.
 * Creates a text representation of the molecule. Valid arguments are molecule, atoms and 
 * a string representing the desired format. If all of them are given, conversion to format happens only on the atoms.
 * Wrapper function for the Molecule.toFormat(String) method.
 */
public class MolString extends ChemFunction {

    
    public MolString() {
        super(-1); 
    }

    
    /**
     * Evaluates the function.
     */
    public void run(Stack inStack) throws ParseException {
        Molecule mol = null;
        Molecule[] mols = null;
        String format = null;
        String result = null;
        int[] indices = null;
        int level = 0;

        // getting molecule and format string from input stack
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object obj = inStack.pop();
            if (obj instanceof String) {
                format = (String) obj;
            } else if (obj instanceof Molecule) {
                mol = (Molecule) obj;
            } else if (obj instanceof Molecule[]) {
                mols = (Molecule[]) obj;
            } else if (obj instanceof Integer) {
                // A Double is truncated by intValue, so 1.9 gives clean level 1.
                level = ((Integer) obj).intValue();
            } else if (obj instanceof Double) {
                level = ((Double) obj).intValue();
            } else if (obj instanceof int[]) {
                indices = (int[]) obj;
            } else {
                throw new ParseException("Illegal argument: " + obj);
            }
        }

        if (format == null) {
            throw new ParseException("Format parameter is not set.");
        }
        
        // Formats for which MFileFormatUtil reports no cleanable output are written with clean
        // level 0, whatever level was passed.
        if (!MFileFormatUtil.isOutputCleanable(format)) {
            level = 0;
        }
        
        // The context molecule is used only when neither a single molecule nor an array was
        // passed.
        if (mol == null && mols == null) {
            // called without argument
            mol = (Molecule) callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        if (mol != null) {
            // An empty index array counts as no selection, so the whole molecule is converted.
            if (indices == null || indices.length == 0) {
                mol = mol.cloneMolecule();
                mol.clean(level, null);
                result = mol.toFormat(format);
            } else {
                Molecule mol1 = new Molecule();
                mol.clonecopy(indices, mol1);
                mol1.clean(level, null);
                result = mol1.toFormat(format);
            }
        } else {
            if (mols == null) {
                throw new ParseException("No input molecule(s).");
            }
            try {
                result = exportMolecules(mols, format, level);
            } catch (IOException ioe) {
                throw new ParseException(ioe);
            }
        }

        inStack.push(result);
    }

    
    /**
     * Writes the molecules one after another to a single exporter over a shared buffer. The buffer
     * is read only after close, so output the exporter holds back until closing is included.
     * ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
     */
    private static String exportMolecules(Molecule[] mols, String format, int cleanLevel) throws MolExportException, IllegalArgumentException, IOException {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        MolExporter exporter = new MolExporter(outputBuffer, format);
        exporter.setClean(cleanLevel, null);
        for (Molecule mol : mols) {
            exporter.write(mol);
        }
        exporter.close();
        return outputBuffer.toString();
    }   
    
    
}
