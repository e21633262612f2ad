/*
 * Pops arguments in any order and sorts them by type into a format, one molecule, a molecule
 * array, a clean mode and an atom subset. It pushes a string of the molecule or molecules written
 * in that format after cleaning. A single molecule is cleaned as a clone or as a copy of the
 * chosen atoms rather than the argument itself. An array goes through exportMolecules, which
 * writes every molecule into one string. With no molecule argument, the "mol" callback is used.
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
 * This class implements a function
 * that generates a cleaned, formatted string for a molecule
 * or molecules.
 */
public class MolString extends ChemFunction {


    public MolString() {
        super(-1);
    }


    /** Inherited from PostfixMathCommand class. */
    public void run(Stack stack)
        throws ParseException {

        Molecule mol = null;
        Molecule[] mols = null;
        String format = null;
        int[] atoms = null;
        int cleanMode = 0;

        // For repeated argument types, the earlier argument overwrites the later one, because
        // arguments are popped from last to first.
        for (int i = curNumberOfParameters - 1;i >= 0;i--) {
            Object param = stack.pop();
            if (param instanceof String) {
                format = (String)param;
            } else if (param instanceof Molecule) {
                mol = (Molecule)param;
            } else if (param instanceof Molecule[]) {
                mols = (Molecule[])param;
            } else if (param instanceof Integer) {
                cleanMode = ((Integer)param).intValue();
            } else if (param instanceof Double) {
                // A Double is truncated, so 2.7 gives clean mode 2.
                cleanMode = ((Double)param).intValue();
            } else if (param instanceof int[]) {
                atoms = (int[])param;
            } else {
                throw new ParseException("Illegal argument: " + param);
            }
        }

        if (format == null) {
            throw new ParseException("Format parameter is not set.");
        }
        
        // Formats that cannot be cleaned always get clean mode 0.
        if (!MFileFormatUtil.isOutputCleanable(format)) {
            cleanMode = 0;
        }
                
        if (mol == null && mols == null) {
            mol = (Molecule)callback("mol", null);
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
        }

        // When both a molecule and an array are given, only the single molecule is written.
        if (mol != null) {
            if (atoms == null || atoms.length == 0) {
                mol = mol.cloneMolecule();
                mol.clean(cleanMode, null);
                stack.push(mol.toFormat(format));
            } else {
                // Only the listed atoms are copied into the new molecule before cleaning, so a
                // fragment is written.
                Molecule m = new Molecule();
                mol.clonecopy(atoms, m);
                m.clean(cleanMode, null);
                stack.push(m.toFormat(format));
            }
        } else if (mols != null) {
            StringBuffer sb = null;
            try {
                sb = exportMolecules(mols, format, cleanMode);
            } catch (IOException ex) {
                throw new ParseException(ex);
            }
            stack.push(sb.toString());
        } else {
            throw new ParseException("No input molecule(s).");
        }
    }


    private static StringBuffer exportMolecules(Molecule[] mols,
                                                String format, int cleanMode)
        throws MolExportException, IllegalArgumentException, IOException {
    
        // Collects the whole export in memory; ByteArrayOutputStream.toString decodes it with the
        // platform default charset.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MolExporter me = new MolExporter(os, format);
        me.setClean(cleanMode, null);
        for (Molecule mol : mols) {
            me.write(mol);
        }
        // Closed before reading os so that any buffered output is in the byte stream.
        me.close();
        return new StringBuffer(os.toString());
    }
}
