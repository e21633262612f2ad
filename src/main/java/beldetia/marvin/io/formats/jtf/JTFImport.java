/*
 * Reads molecules one record at a time from a JTF input stream. initMolImport must run first,
 * because it builds the record reader that readMol pulls from. Each readMol call takes the next
 * record and imports its structure string into the given molecule. It then copies every property
 * of that record onto both the molecule and its simplified molecule.
 */
package beldetia.marvin.io.formats.jtf;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;

public class JTFImport extends MolImportModule  {
	private String options = null;
    private MRecordReader reader = null;

    public void initMolImport(MolInputStream in) 
        throws MolFormatException, IOException
    {
        new RuntimeException().printStackTrace();
        reader = MFileFormatUtil.createRecordReader(in, null);
    }

    
    public boolean readMol(Molecule mol) 
        throws MolFormatException, IOException
    { 
        MRecord rec = null;
        try {
            rec = reader.nextRecord();
        } catch (MRecordParseException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        // A null record means the input is used up. Returning false tells the caller that mol was
        // not filled.
        if(rec == null) {
            return false;
        }
        String struct = rec.getString();
        System.err.println("SSS " + struct);
        MolImporter.importMol(struct, mol);
        
        MPropertyContainer pc = rec.getPropertyContainer();
        String[] keys = pc.getKeys();
        // Each key is written to mol and also to its simplified molecule, so both carry the row's
        // fields.
        for (int i = 0; i < keys.length; i++) {
            mol.setPropertyObject(keys[i], pc.getObject(keys[i]));
            mol.getSimplifiedMolecule().setPropertyObject(keys[i], pc.getObject(keys[i]));
        }
        return true;
	}


    /**
     * Molecules handed to readMol are R-group molecules, whose root is the row's molecule or reaction.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }

}
