/*
 * Copies a block of SDF records from a fixed input file to a new output file. It skips the first
 * 200 records, reads and writes the next 200, and then closes the exporter so its buffered output
 * reaches the file.
 */
package beldetia.marvin.modelling.forcefield;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ConvertMolecules {

    public static void main(String args[]) throws MolFormatException, IOException {

        new Molecule();

        MolImporter mi = new MolImporter(new File("/home/someuser/workspace/test/MMFF94_dative_OK.sdf"), "sdf");
        MolExporter me = new MolExporter(new BufferedOutputStream(new FileOutputStream("/home/someuser/workspace/test/MMFF94_dative_OK_1.sdf")), "sdf");

        // skip the first 200 molecules, copy the next 200:

        for (int i = 0; i < 200; i ++) {
            mi.skipRecord();
        }

        for (int i = 0; i < 200; i ++) {
            me.write(mi.read());
        }

        me.close();
    }
}
