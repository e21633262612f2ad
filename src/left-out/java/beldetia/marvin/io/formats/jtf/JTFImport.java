/*
 * Reads molecules one record at a time. initMolImport builds a record reader over the input, and
 * readMol depends on that reader, so it must be called first. Each readMol call takes the next
 * record, parses the record's string into the caller's Molecule, and copies the record's
 * properties onto it.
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
import beldetia.struc.RxnMolecule;

import java.io.IOException;

public class JTFImport extends MolImportModule {

    private String options = null;
    
    private MRecordReader reader = null;
    
    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
    	new RuntimeException().printStackTrace();
        reader = MFileFormatUtil.createRecordReader(in, null);
    }
    
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        MRecord record = null;
        try {
            record = reader.nextRecord();
        } catch (MRecordParseException ex) {
            ex.printStackTrace();
            throw new IOException(ex.getMessage());
        }
        // A null record means the input is used up, and returning false tells the caller to stop
        // reading.
        if (record == null) {
        	return false;
        }
        String smiles = record.getString();
        System.err.println("SSS "  + smiles);
        MolImporter.importMol(smiles, mol);
    	MPropertyContainer props = record.getPropertyContainer();
    	String[] keys = props.getKeys();
    	// Each record property is set on the molecule under the same key, with the same object
    	// value.
    	for(int i = 0;  i < keys.length;  i++) {
    		mol.setPropertyObject(keys[i], props.getObject(keys[i]));
    	}
        return true;
    }
    
    public Molecule createMol() {
        // Molecules are created as reaction molecules, so reaction input has a holder.
        return new RxnMolecule();
    }
}
