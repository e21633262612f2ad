/*
 * Defines an abstract accessor for reading, writing and checking the editability of named
 * properties on a molecule, which is identified by a document index and the molecule itself.
 * Single-field writes are routed into the batch setFields method.
 */
package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Custom field accessor.
 */
public abstract class MFieldAccessor {
    public abstract Molecule getMainMolecule(int docIdx, Molecule molMol);
    public abstract String[] getKeys(int docIdx, Molecule molMol);
    public abstract void getFields(int docIdx, Molecule molMol, String[] fieldNames, MProp[] result);
    public abstract void setFields(int docIdx, Molecule molMol, String[] fieldNames, MProp[] newFields);
    public abstract boolean isEditable(int docIdx, Molecule molMol, String fieldName);
    public final void setField(int docIdx, Molecule molMol, String fieldName, MProp newField) {
        // Wraps the one name and value in one-element arrays so that subclasses only need to
        // implement the batch write.
        setFields(docIdx, molMol, new String[] {fieldName}, new MProp[] {newField});
    }
    
    protected String propToString(MProp prop) {
        try {
            // Keeps only the first converted string; any Throwable during conversion makes this
            // return null instead.
            return MFileFormatUtil.convertToSmilingFormat(prop)[0];
        } catch (Throwable th) {
            return null;
        }
    }
}
